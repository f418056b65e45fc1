/*
 * Runs one full recording session: a verified session binds owner 41, the record button sends a
 * command that the test hands to a Robolectric-built TrackRecordingService, and simulated GPS
 * fixes become track points. Robolectric does not run started services by itself, so each button
 * press is followed by deliverCommand with the next start id, and the first call creates the
 * service. The test then pauses, feeds a fix that must not be stored, resumes, finishes through
 * the confirm dialog, and checks that the track waits for sync with a one-off sync job queued.
 */
package ru.privarel.map

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import ru.privarel.map.data.RecordingState
import ru.privarel.map.data.SyncState
import ru.privarel.map.data.TrackEntity
import ru.privarel.map.network.ServerUser
import ru.privarel.map.recording.TrackRecordingService

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val app = ApplicationProvider.getApplicationContext<PrivaRelApplication>()
    /**
     * The same id verifies the session and queries the tracks.
     */
    private val owner = 41L
    private lateinit var service: ServiceController<TrackRecordingService>

    /**
     * The 5 m default accuracy is below the 40 m limit TrackQualityClassifier applies.
     */
    private fun fix(latitude: Double, longitude: Double, time: Long, accuracy: Float = 5f) =
        Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.time = time
            this.accuracy = accuracy
        }

    /** A fix from the GPS provider, after the provider's update interval has passed. */
    private fun feed(location: Location) {
        // Moves the fake main-looper clock on by 5 s before the fix is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Stamped after that advance, so the fix's elapsed time matches the moved clock.
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /** Hands the command MainActivity sent to the service, as the system would. */
    private fun deliverCommand(startId: Int) {
        // Waits for the activity to start the service; peek leaves the intent queued for the next
        // line to take.
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val intent: Intent = shadowOf(app).nextStartedService
        // Start id 1 builds and creates the service from the first intent; later ids reuse it, so
        // calls must run 1, 2, 3, 4 in order.
        if (startId == 1) service = Robolectric.buildService(TrackRecordingService::class.java, intent).create()
        service.withIntent(intent).startCommand(0, startId)
    }

    /**
     * Reads only the owner's first track; this test creates just one.
     */
    private fun track(): TrackEntity? = runBlocking { app.repository.listTracks(owner).firstOrNull() }

    @Test
    fun recordsFixesThroughTheServiceAndPausesResumesAndFinishes() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The session is verified before the activity starts, so the activity binds owner 41 on
        // launch.
        app.sessionStore.verified(ServerUser(owner, "hiker", "user"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.boundOwnerUserId == owner }

        activity.findViewById<TextView>(R.id.record_button).performClick()
        deliverCommand(1)
        val status = activity.findViewById<TextView>(R.id.recording_status)
        waitUntil { status.text == activity.getString(R.string.waiting_for_gps) }

        val now = System.currentTimeMillis()
        // Three fixes 0.001° of latitude and 5 s apart; each must add exactly one point before the
        // next fix is fed.
        listOf(55.7500, 55.7510, 55.7520).forEachIndexed { index, latitude ->
            feed(fix(latitude, 37.6100, now + index * 5_000L))
            waitUntil { track()?.pointsCount == index + 1 }
        }
        val recorded = checkNotNull(track())
        val points = runBlocking { app.repository.listPoints(owner, recorded.clientId) }
        assertEquals(listOf(0, 1, 2), points.map { it.sequenceNumber })
        // Each 0.001° latitude step is about 111.2 m, so two steps give 222.4 m, checked to within
        // 1 m.
        assertEquals(222.4, recorded.distanceMeters, 1.0)
        // The fixes' timestamps span 10 s, so the duration is at least that.
        assertTrue(recorded.durationSeconds >= 10)
        waitUntil { status.text == activity.getString(R.string.recording) }
        val metrics = activity.findViewById<TextView>(R.id.recording_metrics)
        // 0.2224 km rounds to 0.22 with the default locale's formatting.
        waitUntil { metrics.text.startsWith(String.format("%.2f км", 0.22)) }

        activity.findViewById<TextView>(R.id.pause_resume_button).performClick()
        deliverCommand(2)
        waitUntil { status.text == activity.getString(R.string.paused) }
        assertEquals(RecordingState.PAUSED, track()?.recordingState)
        // This fix arrives while paused; the count of 3 checked after resuming shows it was not
        // stored.
        feed(fix(55.7530, 37.6100, now + 15_000))
        activity.findViewById<TextView>(R.id.pause_resume_button).performClick()
        deliverCommand(3)
        waitUntil { status.text == activity.getString(R.string.recording) }
        assertEquals(RecordingState.RECORDING, track()?.recordingState)
        assertEquals(3, track()?.pointsCount)

        activity.findViewById<TextView>(R.id.finish_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        deliverCommand(4)
        // Finishing hands the track to sync as SYNC_PENDING.
        waitUntil { track()?.syncState == SyncState.SYNC_PENDING }
        assertEquals(RecordingState.FINISHED, track()?.recordingState)
        // The unique work name of the immediate sync job.
        val syncNow = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("track-sync-now").get() }
        waitUntil { syncNow().isNotEmpty() }
        // The job is only queued here, not yet run.
        assertEquals(WorkInfo.State.ENQUEUED, syncNow().single().state)
        // The record button shows again once the session has ended.
        waitUntil { activity.findViewById<TextView>(R.id.record_button).isShown }
    }
}
