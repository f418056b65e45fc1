/*
 * Robolectric tests of track sync. Finished local tracks are uploaded to the in-memory HTTPS
 * server by a one-shot WorkManager job, tracks that exist only on the server are downloaded, and
 * deletions are carried to both sides. The failure cases are a rejected session, a server 500 and
 * an owner mismatch, and each must leave the expected local state. setUp installs the keystore
 * provider, starts the server and replaces WorkManager with a test instance before any test
 * touches the app. Tests that sync enqueue the unique work, then call runSync, which releases its
 * constraints and polls until the job ends or is re-enqueued after a run.
 */
package ru.privarel.map

import android.location.Location
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.privarel.map.data.IsoTime
import ru.privarel.map.data.SyncState
import ru.privarel.map.data.TrackEntity
import ru.privarel.map.host.AndroidKeyStoreStub
import ru.privarel.map.host.StubServer
import ru.privarel.map.network.ServerUser
import ru.privarel.map.sync.SyncScheduler

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = ApplicationProvider.getApplicationContext<PrivaRelApplication>()
    /**
     * The user id that owns the local tracks and is set as the verified session user. Uploads only
     * pass if it equals the id the server gives the logged-in account, and the stub server numbers
     * accounts by their order in its users file.
     */
    private val ranger = 2L

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        StubServer.start()
        // This must come before any WorkManager.getInstance call. Otherwise the app would reach a
        // real WorkManager that no test driver controls.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * Opens a server session for the account whose id is ranger. The result is ignored, and only
     * the session cookie it leaves matters to the later sync.
     */
    private fun logIn() = runBlocking { app.api.loginFromExistingWebForm("ranger", "forest-2026".toCharArray()) }

    /** A finished local track with two points. */
    private fun finishedTrack(owner: Long, startedAtMs: Long = System.currentTimeMillis()): TrackEntity = runBlocking {
        val track = app.repository.createTrack(owner, "Лесная тропа", startedAtMs)
        // The two points are 5 s apart and 0.001° of latitude (about 111 m) apart, with 5 m
        // accuracy. That keeps both points ordinary, so the uploaded track has exactly two points.
        listOf(55.75, 55.751).forEachIndexed { index, latitude ->
            app.repository.appendLocation(owner, track.clientId, Location("gps").apply {
                this.latitude = latitude
                longitude = 37.61
                time = startedAtMs + index * 5_000L
                accuracy = 5f
            })
        }
        app.repository.finish(owner, track.clientId, startedAtMs + 10_000)
        // The track is read back after finish so the caller sees the stored, finished row rather
        // than the object createTrack returned.
        checkNotNull(app.repository.getTrack(owner, track.clientId))
    }

    /** Runs the one-shot sync WorkManager holds, as when its network constraint is met. */
    private fun runSync(): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        // single() makes the helper fail if nothing or more than one job is queued under this
        // unique name. Every sync path under test must therefore enqueue "track-sync-now".
        val id = workManager.getWorkInfosForUniqueWork("track-sync-now").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        lateinit var info: WorkInfo
        // ENQUEUED with runAttemptCount > 0 means the worker ran and asked for a retry, so the job
        // is waiting on backoff. Without this case, a retrying job would never count as finished
        // and waitUntil would time out.
        waitUntil { workManager.getWorkInfoById(id).get()!!.also { info = it }.let { it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0) } }
        return info
    }

    private fun local(owner: Long, clientId: String) = runBlocking { app.repository.getTrack(owner, clientId) }

    @Test
    fun roundTripUploadsDownloadsAndDeletes() {
        logIn()
        // Created straight on the server before any sync, so only a download can bring it into the
        // local store. The server keeps tracks in memory for the whole JVM, so nanoTime keeps the
        // client id unique across tests. Its start, 1_700_000_000_000 ms, is 2023-11-14T22:13:20Z,
        // and it ends 600 s later.
        val serverOnly = runBlocking {
            app.api.createTrack(TrackEntity(ranger, "server-only-${System.nanoTime()}", name = "С сервера", startedAtEpochMs = 1_700_000_000_000, endedAtEpochMs = 1_700_000_600_000))
        }
        val track = finishedTrack(ranger)
        app.sessionStore.verified(ServerUser(ranger, "ranger", "admin"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity binds its owner asynchronously, so sync is only started once it has picked
        // up the verified user.
        waitUntil { activity.boundOwnerUserId == ranger }

        activity.enqueueSync()
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)

        val uploaded = checkNotNull(local(ranger, track.clientId))
        assertEquals(SyncState.SYNCED, uploaded.syncState)
        val onServer = runBlocking { app.api.listTracks() }.single { it.clientId == track.clientId }
        assertEquals(2, onServer.pointsCount)
        // The points must arrive numbered 0 and 1, in the order they were appended locally.
        assertEquals(listOf(0, 1), runBlocking { app.api.listPoints(onServer.id) }.map { it.sequenceNumber })
        val downloaded = checkNotNull(local(ranger, serverOnly.clientId))
        assertEquals(SyncState.SYNCED, downloaded.syncState)
        // The downloaded row must be linked to the server track by its id, not just copied.
        assertEquals(serverOnly.id, downloaded.serverId)

        activity.findViewById<View>(R.id.history_button).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        // The history list must show the uploaded track's label, and that label must carry the
        // synced status word.
        assertTrue((0 until list.count).any { list.getItem(it) == trackLabel(uploaded) && "синхронизирован" in trackLabel(uploaded) })

        runBlocking { DeleteTrackAction(activity, uploaded)() }
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        // The local row is checked only after the second sync, so removal is expected to wait
        // until the server delete has gone through.
        assertNull(local(ranger, track.clientId))
        assertFalse(runBlocking { app.api.listTracks() }.any { it.clientId == track.clientId })
    }

    @Test
    fun rejectedSessionClearsBothStores() {
        // A cookie value the server never issued, so every API call is answered 401. The job still
        // ends SUCCEEDED, and both the cookie store and the verified user must be cleared.
        app.nativeSessionStore.save(Cookie.Builder().name("privarel_map_session").value("expired-on-server").domain("maps.service.example").build())
        app.sessionStore.verified(ServerUser(ranger, "ranger", "admin"))
        assertTrue(app.nativeSessionStore.hasSession())

        SyncScheduler.enqueue(app, ranger)
        assertEquals(WorkInfo.State.SUCCEEDED, runSync().state)
        assertFalse(app.nativeSessionStore.hasSession())
        assertNull(app.sessionStore.currentUserId)
    }

    @Test
    fun serverErrorMarksTheTrackAndRetries() {
        logIn()
        // A start the server can't read (year 10000) makes it fail with a 500.
        val track = finishedTrack(ranger, startedAtMs = 253_402_300_800_000)
        SyncScheduler.enqueue(app, ranger)
        val info = runSync()
        // ENQUEUED after one attempt shows that the worker chose to retry on the 500 instead of
        // failing.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        assertEquals(SyncState.SYNC_ERROR, local(ranger, track.clientId)?.syncState)
        runBlocking { app.repository.markForDeletion(ranger, track.clientId) }
    }

    @Test
    fun serverTimestampsWithTrimmedFractionsKeepTheirMilliseconds() {
        // A fraction trimmed to one digit must count as tenths: ".5" gives 500 ms, not 5 ms. The
        // 1_700_000_000 s part is 2023-11-14T22:13:20Z.
        assertEquals(1_700_000_000_500, IsoTime.parse("2023-11-14T22:13:20.5Z"))
        // Digits beyond milliseconds are dropped, so 123456 µs gives 123 ms.
        assertEquals(1_700_000_000_123, IsoTime.parse("2023-11-14T22:13:20.123456Z"))
    }

    @Test
    fun ownerMismatchFailsWithoutUploading() {
        logIn()
        val track = finishedTrack(ranger)
        // The job is enqueued for user 1 while the session belongs to user 2. The worker must fail
        // outright without retrying, leave the track LOCAL_ONLY and send nothing to the server.
        SyncScheduler.enqueue(app, 1L)
        assertEquals(WorkInfo.State.FAILED, runSync().state)
        assertEquals(SyncState.LOCAL_ONLY, local(ranger, track.clientId)?.syncState)
        assertFalse(runBlocking { app.api.listTracks() }.any { it.clientId == track.clientId })
    }
}
