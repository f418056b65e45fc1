/*
 * Drives the offline map features through a real MainActivity under Robolectric. Each test starts
 * from a set-up activity, a fake filesystem reporting ample free space, and a WorkManager that
 * runs work synchronously, so download jobs finish while the test polls. Download tests open the
 * dialogs through the PrivaRelNative bridge, pick Moscow, set spinners and then read the stored
 * pack rows. Cache tests call the WebViewClient's interceptor directly with hand-built requests
 * and switch the stub server and the device's internet capability between online and offline.
 */
package ru.privarel.map

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import ru.privarel.map.cache.DownloadAvailability
import ru.privarel.map.cache.DownloadedWebResource
import ru.privarel.map.cache.OfflineMapSource
import ru.privarel.map.cache.OfflineRegionDownloadScheduler
import ru.privarel.map.cache.RegionDownloadConfig
import ru.privarel.map.cache.RegionTilePlanner
import ru.privarel.map.cache.WebAppCacheManager
import ru.privarel.map.host.StubServer

@RunWith(RobolectricTestRunner::class)
class MapCacheTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowStatFs.registerStats(activity.filesDir, 1_000_000, 500_000, 500_000) // about 2 GB free
        // SynchronousExecutor runs workers on the enqueuing thread, so runDownloads only has to
        // poll for finished states.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** The device's network: with or without internet. */
    private fun setInternet(available: Boolean) {
        val manager = activity.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // An empty capability set stands for a connected network that has no internet.
        if (available) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first with the root first, so views come in layout order; the spinner destructuring
     * below relies on that order.
     */
    private fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

    /**
     * Matches a button by its visible text, so the string resource must equal the button label
     * exactly.
     */
    private fun click(dialog: AlertDialog, label: Int) =
        views<Button>(dialog.window!!.decorView).first { it.text == activity.getString(label) }.performClick()

    /**
     * Opens a layer's settings through the bridge, taps an entry, picks the first list item, and
     * waits for the form; the spinner count tells the city form (4) apart from the region form
     * (3).
     */
    private fun openDownloadDialog(source: String, entry: Int, spinners: Int): AlertDialog {
        (shadowOf(activity.webView).getJavascriptInterface("PrivaRelNative") as PrivaRelNativeInterface)
            .openMapCacheSettingsForLayer(source)
        // The bridge call returns before the dialog exists, so the test polls for it.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val settings = latestDialog()
        click(settings, entry)
        // Identity check: the next dialog must be a different instance from the settings dialog.
        waitUntil { latestDialog() !== settings }
        latestDialog().listView.performItemClick(null, 0, 0) // Москва
        waitUntil { views<Spinner>(latestDialog().window!!.decorView).size == spinners }
        return latestDialog()
    }

    private fun runDownloads() {
        val workManager = WorkManager.getInstance(activity)
        // Finished covers succeeded, failed and cancelled alike, and pack state is checked
        // afterwards; an empty list keeps the wait going, so at least one job must have been
        // queued within 30 s.
        waitUntil(30_000) {
            workManager.getWorkInfosByTag(OfflineRegionDownloadScheduler.TAG).get().let { work ->
                work.isNotEmpty() && work.all { it.state.isFinished }
            }
        }
    }

    @Test
    fun cityEstimateGivesEachVerdictAndADebugPackDownloadsAndSurvivesClear() {
        val dialog = openDownloadDialog("osm", R.string.download_city, 4)
        // Spinners in layout order are radius, source, an unnamed third, and max zoom.
        val (radius, source, _, maxZoom) = views<Spinner>(dialog.window!!.decorView)
        val form = maxZoom.parent as ViewGroup
        // The estimate text is the view right after the max-zoom spinner in the same parent.
        val estimate = form.getChildAt(form.indexOfChild(maxZoom) + 1) as TextView
        val download = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // With OSM selected, the estimate ends with the provider-policy explanation and download
        // stays disabled.
        waitUntil { estimate.text.endsWith(DownloadAvailability.explanation("provider_policy", OfflineMapSource.OSM.displayName)) }
        assertFalse(download.isEnabled)

        source.setSelection(OfflineMapSource.entries.indexOf(OfflineMapSource.DEBUG_LOCAL))
        maxZoom.setSelection(2) // z14
        // The debug source allows only z12–13, so z14 keeps download disabled.
        waitUntil { estimate.text.contains("Тестовый источник: только z12–13") }
        assertFalse(download.isEnabled)

        maxZoom.setSelection(1) // z13
        radius.setSelection(1) // 5 km
        // Within both limits the verdict explanation is the "none" one and download is enabled.
        waitUntil { estimate.text.contains("Радиус: 5 км") && estimate.text.contains(DownloadAvailability.explanation("none", "")) }
        assertTrue(download.isEnabled)
        download.performClick()
        runDownloads()

        val (pack, bytes) = runBlocking { activity.loadDownloadedRows() }.single()
        // The chosen form values land in the pack config: moscow, the debug source, z12–13 and
        // radius 5.
        assertEquals(RegionDownloadConfig("moscow", OfflineMapSource.DEBUG_LOCAL, 12, 13, 5), pack.config)
        assertTrue(pack.completed)
        // A completed pack holds every tile it expected.
        assertEquals(pack.expectedTileCount, pack.storedTileCount)
        assertTrue(bytes > 0)

        // Clearing the map cache leaves downloaded tiles alone: the downloaded tile count and byte
        // total still match the pack.
        runBlocking { clearMapCache(activity) }
        val stats = activity.app.tileCacheManager.storageStats()
        assertEquals(pack.storedTileCount.toInt(), stats.downloaded.tileCount)
        assertEquals(bytes, stats.downloaded.totalBytes)
    }

    @Test
    fun regionPackEstimatesFromItsOutlineAndDownloads() {
        val dialog = openDownloadDialog("debug_local", R.string.download_region, 3)
        val download = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val maxZoom = views<Spinner>(dialog.window!!.decorView).last()
        maxZoom.setSelection(0) // z12 alone keeps the run short
        // Waits for both the selection and the recomputed estimate that enables download.
        waitUntil { maxZoom.selectedItemPosition == 0 && download.isEnabled }
        download.performClick()
        runDownloads()
        val pack = runBlocking { activity.loadDownloadedRows() }.single().first
        // Region packs carry no radius.
        assertEquals(RegionDownloadConfig("moscow", OfflineMapSource.DEBUG_LOCAL, 12, 12, null), pack.config)
        val region = activity.app.offlineRegionCatalog.require("moscow")
        // The stored count equals the planner's count over the Moscow region outline at z12 alone.
        assertEquals(RegionTilePlanner.count(region, 12, 12), pack.storedTileCount)
        assertTrue(pack.completed)
    }

    @Test
    fun deletingAPackKeepsTilesAnotherPackUses() {
        val small = RegionDownloadConfig("moscow", OfflineMapSource.DEBUG_LOCAL, 12, 12, 5)
        val large = RegionDownloadConfig("moscow", OfflineMapSource.DEBUG_LOCAL, 12, 12, 10)
        val catalog = activity.app.offlineCityCatalog
        listOf(small, large).forEach { config ->
            val count = RegionTilePlanner.count(catalog.coverage(catalog.require("moscow"), config.radiusKm!!), 12, 12)
            // Queued straight through the scheduler, without the dialog.
            OfflineRegionDownloadScheduler.enqueue(activity, config, count, false)
        }
        runDownloads()
        val store = activity.app.offlineRegionStore
        val shared = store.membership(small.packId)
        assertTrue(store.membership(large.packId).containsAll(shared))

        val cache = activity.app.tileCacheManager
        val sharedBytes = cache.bytesForTiles(OfflineMapSource.DEBUG_LOCAL, shared)
        assertTrue(sharedBytes > 0)

        // Deleting the smaller pack removes its record, but the shared tiles keep their bytes
        // because the larger pack still uses them.
        runBlocking { ConfirmDeleteMapAction(activity, store.get(small.packId)!!)() }
        assertNull(store.get(small.packId))
        assertEquals(sharedBytes, cache.bytesForTiles(OfflineMapSource.DEBUG_LOCAL, shared))
    }

    /**
     * A minimal GET request with one User-Agent header, not a redirect, and a subframe request
     * unless mainFrame is set.
     */
    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("User-Agent" to "PrivaRel test")
    }

    @Test
    fun tileAndShellSeenOnlineAreServedOffline() {
        // Online pass: the stub server answers and the capability reports internet.
        StubServer.start()
        setInternet(true)
        val client = shadowOf(activity.webView).webViewClient
        val tile = "https://tile.openstreetmap.org/12/2476/1280.png"
        val urls = listOf(tile, UrlPolicy.START_URL, "${UrlPolicy.START_URL}static/app.js")
        // Each response is read in full so it can be compared byte for byte later.
        val online = urls.map { client.shouldInterceptRequest(activity.webView, request(it))!!.data.readBytes() }
        assertEquals(0x89.toByte(), online[0][0]) // PNG

        StubServer.stop()
        setInternet(false)
        // Offline, the same URLs must be answered from the cache with identical bytes.
        val offline = urls.map { client.shouldInterceptRequest(activity.webView, request(it))!!.data.readBytes() }
        urls.indices.forEach { assertTrue(online[it].contentEquals(offline[it])) }
        // A tile never fetched online has no cached copy, so the interceptor returns null and
        // leaves the request to the WebView.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://tile.openstreetmap.org/12/1/1.png")))

        // With the shell cached, a failed page load opens it instead of the error overlay, once.
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        val overlay = activity.findViewById<View>(R.id.error_overlay)
        client.onReceivedError(activity.webView, request(UrlPolicy.START_URL, mainFrame = true), error)
        assertEquals(View.GONE, overlay.visibility)
        client.onReceivedError(activity.webView, request(UrlPolicy.START_URL, mainFrame = true), error)
        assertEquals(View.VISIBLE, overlay.visibility)
    }

    @Test
    fun shellCacheServesItsExpiredCopyWhenTheNewOneCannotBeWritten() {
        val directory = File(activity.filesDir, "shell-write-test")
        // The clock and downloader lambdas capture now and version, so the test controls cache age
        // and each download's content: v1, v2 and so on.
        var now = 0L
        var version = 0
        val cache = WebAppCacheManager(
            activity, directory, downloader = { _, _ -> DownloadedWebResource("v${++version}".toByteArray(), "text/html") },
            clock = { now }, networkAvailable = { true },
        )
        // The first request downloads and stores v1.
        assertEquals("v1", cache.intercept(UrlPolicy.START_URL)!!.data.readBytes().decodeToString())

        // One millisecond past the maximum age makes the next request try to refresh.
        now += WebAppCacheManager.MAX_AGE_MS + 1
        // The disk refuses the next write: a folder stands where its temporary file would go.
        directory.listFiles { file -> file.name.endsWith(".resource") }!!.single().let { File("${it.path}.tmp").mkdir() }
        // The expired v1 is still served when the newer copy cannot be stored.
        assertEquals("v1", cache.intercept(UrlPolicy.START_URL)!!.data.readBytes().decodeToString())
    }
}
