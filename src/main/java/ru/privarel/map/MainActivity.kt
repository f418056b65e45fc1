/*
 * Hosts the web map in a WebView and lays native session and track-recording controls over it.
 * onCreate finds the views, sets up the WebView, its JavaScript interface and clients, then
 * collects the session-state and GPS-waiting flows and loads the start URL. Recording commands go
 * to TrackRecordingService as foreground-service intents naming the owner and the track's client
 * id. The active track is observed from the repository for the bound owner and shown natively, and
 * on internal pages also inside the page through WebTrackBridge. Requests are answered from the
 * tile cache, then the web-app cache; a main-frame error falls back once to a cached shell before
 * the error overlay appears.
 */
package ru.privarel.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.privarel.map.cache.DownloadAvailability
import ru.privarel.map.cache.MapCacheStorageStats
import ru.privarel.map.cache.OfflineCityDefinition
import ru.privarel.map.cache.OfflineMapSource
import ru.privarel.map.cache.RegionTileEstimate
import ru.privarel.map.data.RecordingState
import ru.privarel.map.data.TrackEntity
import ru.privarel.map.network.ServerStatus
import ru.privarel.map.recording.GpsFixState
import ru.privarel.map.recording.TrackRecordingService
import ru.privarel.map.session.SessionSnapshot
import ru.privarel.map.sync.SyncScheduler
import ru.privarel.map.web.WebTrackBridge

class MainActivity : AppCompatActivity() {
    internal val app: PrivaRelApplication
        get() = application as PrivaRelApplication

    internal lateinit var webView: WebView
    /**
     * Read when the recording status is rendered and pushed to the page after each internal page
     * load.
     */
    internal var waitingForGps = false
    /**
     * Latest track for the bound owner. renderActiveTrack and isRecording treat a FINISHED track
     * as no active track.
     */
    internal var activeTrack: TrackEntity? = null
    /**
     * Owner whose active track is currently observed. It is also passed to SyncScheduler, and
     * startRecording compares against it to avoid rebinding the same owner.
     */
    internal var boundOwnerUserId: Long? = null
    /**
     * Set to the client id of the track that startRecording is about to start, before the start
     * command is sent.
     */
    internal var ensuredServiceClientId: String? = null
    internal var pointObserverJob: Job? = null
    /**
     * Collector of the repository's active-track flow. bindOwner cancels and replaces it each time
     * it runs, so at most one owner is observed.
     */
    private var activeTrackJob: Job? = null
    /**
     * The single window opened by page script. A new window request destroys the previous one
     * first.
     */
    private var popup: WebView? = null
    /**
     * Limits the cached-shell fallback to one attempt. Nothing in this class resets it, so a
     * cached load that also fails ends at the error overlay instead of looping.
     */
    private var offlineShellTried = false
    /**
     * Last reachability result from refreshSession; it stays CHECKING until the first check
     * completes.
     */
    private var lastServerStatus: ServerStatus = ServerStatus.CHECKING

    private lateinit var container: FrameLayout
    private lateinit var loadingIndicator: View
    private lateinit var errorOverlay: View
    private lateinit var errorMessage: TextView
    private lateinit var sessionStatus: TextView
    private lateinit var idleControls: View
    private lateinit var recordingPanel: View
    private lateinit var recordingStatus: TextView
    private lateinit var recordingMetrics: TextView
    private lateinit var pauseResumeButton: Button

    /**
     * Registered as a field because the result API needs registration before the activity starts.
     * Recording starts if either fine or coarse location was granted, so approximate location
     * alone is enough.
     */
    private val locationPermissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.any { it }) startRecording() else toast(R.string.location_permission_required)
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        container = findViewById(R.id.main)
        webView = findViewById(R.id.web_view)
        loadingIndicator = findViewById(R.id.loading_indicator)
        errorOverlay = findViewById(R.id.error_overlay)
        errorMessage = findViewById(R.id.error_message)
        sessionStatus = findViewById(R.id.native_session_status)
        idleControls = findViewById(R.id.native_idle_controls)
        recordingPanel = findViewById(R.id.recording_panel)
        recordingStatus = findViewById(R.id.recording_status)
        recordingMetrics = findViewById(R.id.recording_metrics)
        pauseResumeButton = findViewById(R.id.pause_resume_button)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // With multiple windows supported, window.open from the page reaches
        // PopupChromeClient.onCreateWindow instead of replacing the current page.
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // Page script reaches native code through the global object PrivaRelNative; the interface
        // object holds this activity.
        webView.addJavascriptInterface(PrivaRelNativeInterface(this), "PrivaRelNative")
        webView.webViewClient = MainWebViewClient()
        webView.webChromeClient = PopupChromeClient()
        // Installed once, before the first load, unlike the per-page scripts that
        // installPageScripts adds after every internal page finishes.
        WebTrackBridge.installMapCapture(webView)

        // Retry hides the overlay and reloads the current URL.
        findViewById<View>(R.id.retry_button).setOnClickListener {
            errorOverlay.visibility = View.GONE
            webView.reload()
        }
        findViewById<View>(R.id.record_button).setOnClickListener { requestStartTrack() }
        pauseResumeButton.setOnClickListener {
            // Chooses by the current state: a paused track gets RESUME and any other state gets
            // PAUSE. Nothing happens while no track is active.
            activeTrack?.let { track ->
                sendRecordingCommand(
                    if (track.recordingState == RecordingState.PAUSED) TrackRecordingService.ACTION_RESUME
                    else TrackRecordingService.ACTION_PAUSE,
                    track,
                )
            }
        }
        findViewById<View>(R.id.finish_button).setOnClickListener { confirmFinish() }
        findViewById<View>(R.id.history_button).setOnClickListener { showMyTracks() }

        val sessionHandler = SessionHandler(this)
        val gpsFixStateHandler = GpsFixStateHandler(this)
        // Both collectors run in lifecycleScope, so they stop when the activity is destroyed and
        // their handlers run on the main thread.
        lifecycleScope.launch { app.sessionStore.state.collect { sessionHandler(it) } }
        lifecycleScope.launch { GpsFixState.waiting.collect { gpsFixStateHandler(it) } }
        // The page starts loading before the session check finishes. renderSession writes into the
        // page only once an internal URL is showing, and installPageScripts pushes the latest
        // state after the load.
        webView.loadUrl(UrlPolicy.START_URL)
        refreshSession()
    }

    override fun onDestroy() {
        // Releases any open popup WebView before the activity goes away.
        popup?.let(::destroyPopup)
        super.onDestroy()
    }

    internal fun renderSession(snapshot: SessionSnapshot) {
        val user = snapshot.user
        // Order of precedence: checking, then signed in, then offline (only when serverAvailable
        // is explicitly false), then unauthorized. For example, no user and a null serverAvailable
        // reads as unauthorized in online mode.
        val status = when {
            snapshot.checking -> getString(R.string.gps_session_checking)
            user != null -> getString(R.string.gps_session_signed_in, user.username)
            snapshot.serverAvailable == false -> getString(R.string.gps_session_offline)
            else -> getString(R.string.gps_session_unauthorized)
        }
        val mode = getString(if (snapshot.serverAvailable == false) R.string.offline_mode else R.string.online_mode)
        sessionStatus.text = "$status · $mode"
        if (isInternalPage()) {
            // Availability counts as true unless it is explicitly false, matching the mode label
            // above.
            WebTrackBridge.updateAvailability(webView, snapshot.serverAvailable != false, snapshot.trackRecordingAvailable)
        }
    }

    /** Checks the server, then the session; the result reaches the screen through SessionStore. */
    internal fun refreshSession(): Job = lifecycleScope.launch {
        // Marks the state as checking first, so the status reads as checking until the
        // reachability result arrives.
        app.sessionStore.checking()
        lastServerStatus = app.serverReachability.check()
        // Only ONLINE leads to a session refresh. Any other status, CHECKING included, records the
        // network as unavailable.
        if (lastServerStatus == ServerStatus.ONLINE) {
            app.sessionAuthenticator.refresh()
        } else {
            app.sessionStore.networkUnavailable("server unreachable")
        }
    }

    /**
     * Logs in with credentials captured from the page's existing login form, then refreshes the
     * session so the new user reaches the screen.
     */
    internal fun captureExistingLogin(username: String, password: CharArray) {
        lifecycleScope.launch {
            try {
                app.api.loginFromExistingWebForm(username, password)
                refreshSession()
            } catch (error: Exception) {
                // Only the exception's class name is logged, not its message or the credentials.
                NativeAuthDebug.log("native login failed type=${error::class.java.simpleName}")
                // A second reachability check picks the message: the offline login text only when
                // the server is OFFLINE, otherwise the generic login prompt.
                val offline = app.serverReachability.check() == ServerStatus.OFFLINE
                toast(if (offline) R.string.offline_login_required else R.string.login_required)
            }
        }
    }

    internal fun logoutStarted() {
        // The native session is cleared before the state turns unauthorized, so observers of the
        // new state see no stored session.
        app.nativeSessionStore.clear()
        app.sessionStore.unauthorized()
    }

    /**
     * Any non-finished track counts as recording, paused ones included.
     */
    internal fun isRecording(): Boolean = activeTrack?.let { it.recordingState != RecordingState.FINISHED } == true

    internal fun bindOwner(ownerUserId: Long?) {
        boundOwnerUserId = ownerUserId
        // The old collector is cancelled before anything else, so no emission from the previous
        // owner's track reaches the new handler.
        activeTrackJob?.cancel()
        val handler = TrackBindingHandler(this, ownerUserId)
        if (ownerUserId == null) {
            // A null owner clears the track at once through the handler, without starting a
            // collector.
            handler(null)
            return
        }
        activeTrackJob = lifecycleScope.launch {
            app.repository.observeActiveTrack(ownerUserId).collect { handler(it) }
        }
    }

    internal fun requestStartTrack() {
        if (app.sessionStore.currentUserId == null) {
            toast(R.string.login_required)
            return
        }
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either location permission is enough to start. Otherwise both are requested, and the
        // launcher callback continues the flow.
        if (permissions.any { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startRecording()
        } else {
            locationPermissionRequest.launch(permissions)
        }
    }

    private fun startRecording() {
        // Checked again because the user may have signed out while the permission prompt was open.
        val owner = app.sessionStore.currentUserId ?: return toast(R.string.login_required)
        lifecycleScope.launch {
            // If creating the track throws, the owner's existing active track is used instead. If
            // there is none, the coroutine ends without sending any command.
            val track = runCatching { app.repository.createTrack(owner, getString(R.string.default_track_name)) }
                .getOrElse { app.repository.getActiveTrack(owner) ?: return@launch }
            ensuredServiceClientId = track.clientId
            sendRecordingCommand(TrackRecordingService.ACTION_START, track)
            // Rebinds only when a different owner is observed, so an existing subscription for
            // this owner keeps running.
            if (boundOwnerUserId != owner) bindOwner(owner)
        }
    }

    internal fun confirmFinish() {
        // The track is captured when the dialog opens. Confirming sends FINISH for that track even
        // if activeTrack has changed since.
        val track = activeTrack?.takeIf { it.recordingState != RecordingState.FINISHED } ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.finish_track_title)
            .setMessage(R.string.finish_track_message)
            .setPositiveButton(R.string.finish) { _, _ -> sendRecordingCommand(TrackRecordingService.ACTION_FINISH, track) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    internal fun sendRecordingCommand(action: String, track: TrackEntity) {
        // The service finds the track by the owner id and client id extras.
        val intent = Intent(this, TrackRecordingService::class.java)
            .setAction(action)
            .putExtra(TrackRecordingService.EXTRA_OWNER_USER_ID, track.ownerUserId)
            .putExtra(TrackRecordingService.EXTRA_TRACK_CLIENT_ID, track.clientId)
        // Started as a foreground service, which on Android 8 and later obliges the service to
        // enter the foreground promptly.
        ContextCompat.startForegroundService(this, intent)
    }

    internal fun renderActiveTrack(track: TrackEntity?) {
        val active = track != null && track.recordingState != RecordingState.FINISHED
        recordingPanel.visibility = if (active) View.VISIBLE else View.GONE
        idleControls.visibility = if (active) View.GONE else View.VISIBLE
        val paused = track?.recordingState == RecordingState.PAUSED
        // Native panel text is set only for an active track; the panel is hidden otherwise.
        if (track != null && active) {
            recordingStatus.setText(
                when {
                    // Paused takes priority over waiting for GPS.
                    paused -> R.string.paused
                    waitingForGps -> R.string.waiting_for_gps
                    else -> R.string.recording
                },
            )
            // Example: 1234 m over 3725 s renders as 1.23 км · 01:02:05, since 3725/3600 is 1,
            // 125/60 is 2 and 3725%60 is 5.
            val seconds = track.durationSeconds
            recordingMetrics.text = String.format(
                Locale.getDefault(), "%.2f км · %02d:%02d:%02d",
                track.distanceMeters / 1000.0, seconds / 3600, seconds % 3600 / 60, seconds % 60,
            )
            pauseResumeButton.setText(if (paused) R.string.resume else R.string.pause)
        }
        if (isInternalPage()) {
            // The page receives one of "off", "paused" or "recording".
            WebTrackBridge.updateTrackState(webView, if (!active) "off" else if (paused) "paused" else "recording")
        }
    }

    internal fun enqueueSync() {
        // A null owner is passed on unchanged when no owner is bound.
        SyncScheduler.enqueue(this, boundOwnerUserId)
        toast(R.string.sync_enqueued)
    }

    /** True when the navigation was handled here; false lets the WebView load it in place. */
    internal fun routeNavigation(uri: Uri): Boolean = when (UrlPolicy.classify(uri.toString())) {
        // Internal URLs load in place in the WebView.
        UrlPolicy.Destination.INTERNAL -> false
        UrlPolicy.Destination.EXTERNAL -> {
            // External links open in another app, or show a toast when none can handle them. The
            // navigation is consumed either way.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: ActivityNotFoundException) {
                toast(R.string.no_external_app)
            }
            true
        }
        UrlPolicy.Destination.BLOCKED -> {
            // Blocked links are consumed with only a toast, so the WebView never loads them.
            toast(R.string.blocked_link)
            true
        }
    }

    internal fun destroyPopup(popupView: WebView) {
        container.removeView(popupView)
        popupView.destroy()
        // The field is cleared only when it still points at this view, so destroying an older
        // popup keeps a newer reference.
        if (popup === popupView) popup = null
    }

    internal fun toast(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun isInternalPage(): Boolean =
        UrlPolicy.classify(webView.url.orEmpty()) == UrlPolicy.Destination.INTERNAL

    /**
     * Runs after each internal page finishes, because a new page starts with fresh JavaScript
     * state. It then pushes the current session, track and GPS-waiting state so the page starts in
     * step with native state.
     */
    private fun installPageScripts(view: WebView) {
        WebTrackBridge.installAuthChangeBridge(view)
        WebTrackBridge.installLogoutGuard(view)
        WebTrackBridge.installNativeTrackControls(view)
        WebTrackBridge.installMapCacheSettings(view)
        WebTrackBridge.installNativeLoginCapture(view)
        WebTrackBridge.installUiAdjustments(view)
        renderSession(app.sessionStore.state.value)
        renderActiveTrack(activeTrack)
        WebTrackBridge.updateGpsWaiting(view, waitingForGps)
    }

    private fun showConnectionError() {
        // With the web app's shell cached, it is loaded from the cache instead of the error.
        if (!offlineShellTried && app.webAppCacheManager.hasOfflineShell()) {
            // The flag is set before reloading, so a second main-frame error falls through to the
            // overlay.
            offlineShellTried = true
            webView.loadUrl(UrlPolicy.START_URL)
            return
        }
        errorMessage.text = getString(R.string.connection_error_title) + "\n" + getString(R.string.connection_error_message)
        errorOverlay.visibility = View.VISIBLE
    }

    private inner class MainWebViewClient : WebViewClient() {
        /**
         * Every navigation the page starts in this WebView goes through routeNavigation.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            routeNavigation(request.url)

        /**
         * Runs on a WebView background thread. The web-app cache is tried only when the tile cache
         * returns null, and null from both lets the network serve the request.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            val headers = request.requestHeaders.orEmpty()
            return app.tileCacheManager.intercept(url, headers) ?: app.webAppCacheManager.intercept(url, headers)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            loadingIndicator.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            loadingIndicator.visibility = View.GONE
            // Page scripts are installed only on internal URLs.
            if (UrlPolicy.classify(url.orEmpty()) == UrlPolicy.Destination.INTERNAL) installPageScripts(view)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Sub-resource failures are ignored; only the main document triggers the cached-shell
            // fallback or the overlay.
            if (!request.isForMainFrame) return
            loadingIndicator.visibility = View.GONE
            showConnectionError()
        }
    }

    private inner class PopupChromeClient : WebChromeClient() {
        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            popup?.let(::destroyPopup)
            val created = WebView(this@MainActivity)
            created.settings.javaScriptEnabled = true
            created.webViewClient = PopupWebViewClient(this@MainActivity, created)
            // Added with zero width and height, so it is in the view tree but takes no visible
            // space.
            container.addView(created, FrameLayout.LayoutParams(0, 0))
            popup = created
            (resultMsg.obj as WebView.WebViewTransport).webView = created
            resultMsg.sendToTarget()
            return true
        }
    }

    companion object {
        /**
         * Reads each spinner's selection, clamping an unselected position (-1) to the first entry.
         * The Download button is disabled first. An inverted range, such as min z15 with max z13,
         * clears the estimate and logs invalid_zoom; otherwise a calculating message is shown and
         * recalculateEstimate is launched in the activity's lifecycleScope.
         */
        internal fun recalculateCityEstimate(
            zooms: List<Int>,
            minZoomSpinner: Spinner,
            maxZoomSpinner: Spinner,
            radii: List<Int>,
            radiusSpinner: Spinner,
            sources: Array<OfflineMapSource>,
            sourceSpinner: Spinner,
            activity: MainActivity,
            estimate: AtomicReference<RegionTileEstimate?>,
            estimateText: TextView,
            dialog: AlertDialog,
            city: OfflineCityDefinition,
        ) {
            val minZoom = zooms[minZoomSpinner.selectedItemPosition.coerceAtLeast(0)]
            val maxZoom = zooms[maxZoomSpinner.selectedItemPosition.coerceAtLeast(0)]
            val radiusKm = radii[radiusSpinner.selectedItemPosition.coerceAtLeast(0)]
            val source = sources[sourceSpinner.selectedItemPosition.coerceAtLeast(0)]
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
            if (minZoom > maxZoom) {
                estimate.set(null)
                estimateText.text = DownloadAvailability.explanation("invalid_zoom", source.displayName)
                logCityEstimate(activity, city, radii, radiusSpinner, sources, sourceSpinner, zooms, minZoomSpinner, maxZoomSpinner, "invalid_zoom")
                return
            }
            estimateText.text = DownloadAvailability.explanation("calculating", source.displayName)
            activity.lifecycleScope.launch {
                activity.recalculateEstimate(
                    dialog, estimate, source, maxZoom, estimateText, city, radiusKm, minZoom,
                    radii, radiusSpinner, sources, sourceSpinner, zooms, minZoomSpinner, maxZoomSpinner,
                )
            }
        }

        internal fun logCityEstimate(
            activity: MainActivity,
            city: OfflineCityDefinition,
            radii: List<Int>,
            radiusSpinner: Spinner,
            sources: Array<OfflineMapSource>,
            sourceSpinner: Spinner,
            zooms: List<Int>,
            minZoomSpinner: Spinner,
            maxZoomSpinner: Spinner,
            availability: String,
            calculated: RegionTileEstimate? = null,
            storage: MapCacheStorageStats? = null,
        ) {
            // getOrNull makes an unselected spinner log null instead of throwing. Estimate and
            // storage fields print null when those arguments are left at their defaults.
            MapCacheDebug.log(
                "CITY ESTIMATE city=${city.id} " +
                    "radius_km=${radii.getOrNull(radiusSpinner.selectedItemPosition)} " +
                    "source=${sources.getOrNull(sourceSpinner.selectedItemPosition)?.id} " +
                    "zoom=${zooms.getOrNull(minZoomSpinner.selectedItemPosition)}-${zooms.getOrNull(maxZoomSpinner.selectedItemPosition)} " +
                    "availability=$availability tiles=${calculated?.tileCount} bytes=${calculated?.estimatedBytes} " +
                    "free=${storage?.availableBytes} quota_left=${storage?.offlineQuotaRemainingBytes}",
            )
        }
    }
}
