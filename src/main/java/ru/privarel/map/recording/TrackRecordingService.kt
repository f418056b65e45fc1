/*
 * Runs GPS track recording as a foreground service driven by intent actions (start, pause, resume,
 * finish, restore). Fused location updates are requested on the main looper, and each batch is
 * filtered in an IO coroutine before accepted fixes are appended through the repository. The owner
 * and track ids are held in two fields that the location callback, the notification buttons and
 * the pause and resume paths all read. These ids come from intent extras, or from the signed-in
 * user's active track on restore or finish. Location requests are registered and removed on the
 * main thread, and finishInProgress stops any start of updates once Finish has begun.
 */
package ru.privarel.map.recording

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privarel.map.GpsDebug
import ru.privarel.map.MainActivity
import ru.privarel.map.OfflineDebug
import ru.privarel.map.R
import ru.privarel.map.RecDebug
import ru.privarel.map.TrackDebug
import ru.privarel.map.data.RecordingState
import ru.privarel.map.data.TrackEntity
import ru.privarel.map.data.TrackRepository
import ru.privarel.map.privaRelApplication
import ru.privarel.map.sync.SyncScheduler

/**
 * Returning START_STICKY lets the system recreate the service with a null intent, and
 * onStartCommand sends that case to restoreActiveRecording.
 */
class TrackRecordingService : Service() {
    companion object {
        const val ACTION_START = "ru.privarel.map.recording.START"
        const val ACTION_PAUSE = "ru.privarel.map.recording.PAUSE"
        const val ACTION_RESUME = "ru.privarel.map.recording.RESUME"
        const val ACTION_FINISH = "ru.privarel.map.recording.FINISH"
        const val ACTION_RESTORE = "ru.privarel.map.recording.RESTORE"
        const val EXTRA_OWNER_USER_ID = "owner_user_id"
        const val EXTRA_TRACK_CLIENT_ID = "track_client_id"

        private const val CHANNEL_ID = "track_recording"
        private const val NOTIFICATION_ID = 4101
        /**
         * Default for getLongExtra so a missing owner extra can be told apart from a real id; an
         * id equal to Long.MIN_VALUE is therefore treated as absent.
         */
        private const val INVALID_OWNER = Long.MIN_VALUE
        private const val UPDATE_INTERVAL_MS = 5_000L
        private const val MIN_UPDATE_INTERVAL_MS = 3_000L
        /**
         * Zero distance keeps fixes arriving on the time interval even while the device stands
         * still.
         */
        private const val MIN_UPDATE_DISTANCE_METERS = 0f
        /**
         * First-fix gate: the fix age (now minus location.time) must lie in -5000..30000 ms and
         * accuracy must be at most 40 m. For example, a fix 12 s old at 35 m passes, while one 45
         * s old or at 50 m is skipped.
         */
        private const val FUTURE_FIX_TOLERANCE_MS = 5_000L
        private const val MAX_INITIAL_FIX_AGE_MS = 30_000L
        private const val INITIAL_FIX_MAX_ACCURACY_METERS = 40f
    }

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others; the whole scope is
     * cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }
    private val repository: TrackRepository by lazy {
        privaRelApplication.repository
    }
    private val gpsDebug: GpsDebug by lazy { GpsDebug(this) }

    /**
     * Read and written only from main-thread paths, and it stops duplicate request or remove calls
     * on the fused client.
     */
    private var requestingUpdates = false
    /**
     * True until a fix passes the first-fix gate; after that, later fixes skip the age and
     * accuracy checks entirely.
     */
    private var awaitingInitialFix = true
    /**
     * Both counters only feed log lines.
     */
    private val receivedPointCount = AtomicLong(0)
    private val storedPointCount = AtomicLong(0)
    private val finishInProgress = AtomicBoolean(false)

    /**
     * Null until an intent extra or a restore/finish lookup sets it; the callback drops whole
     * batches while either id is null.
     */
    private var ownerUserId: Long? = null
    private var trackClientId: String? = null

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val owner = ownerUserId ?: return
            val client = trackClientId ?: return
            // The ids are captured on the main looper before the hop to IO, so a batch keeps the
            // track it arrived for.
            serviceScope.launch {
                var stored = false
                // Sorting by fix time appends the points of one batch in chronological order.
                for (location in result.locations.sortedBy { it.time }) {
                    val receivedCount = receivedPointCount.incrementAndGet()
                    val provider = location.provider
                    val accuracy = if (location.hasAccuracy()) location.accuracy else null
                    val speedMetersPerSecond = if (location.hasSpeed()) location.speed else null
                    TrackDebug.log(
                        "GPS received=$receivedCount time=${location.time} " +
                            "latitude=${location.latitude} longitude=${location.longitude} " +
                            "accuracy=$accuracy speed=$speedMetersPerSecond " +
                            "provider=$provider",
                    )
                    val rejectionReason = rejectionReason(location)
                    val fixAgeMs = System.currentTimeMillis() - location.time
                    // Repeats the later gate check only to label the debug record; the negated
                    // comparison also counts a NaN accuracy as not yet accurate.
                    val waitingForAccurateFix = awaitingInitialFix && (
                        fixAgeMs !in -FUTURE_FIX_TOLERANCE_MS..MAX_INITIAL_FIX_AGE_MS ||
                            !location.hasAccuracy() || !(location.accuracy <= INITIAL_FIX_MAX_ACCURACY_METERS)
                        )
                    // The debug record counts as accepted only when the coordinates are valid and
                    // the gate is already open or passes now.
                    gpsDebug.received(location, rejectionReason == null && !waitingForAccurateFix,
                        rejectionReason ?: if (waitingForAccurateFix) "awaiting_fresh_accurate_fix" else "passed_initial_gate")
                    if (rejectionReason != null) {
                        TrackDebug.log("GPS rejected received=$receivedCount reason=$rejectionReason")
                        continue
                    }

                    // The first fix that passes clears the flag and the shared waiting state, so
                    // the waiting notification gives way to stats on the next stored batch.
                    if (awaitingInitialFix) {
                        val firstFixAgeMs = System.currentTimeMillis() - location.time
                        val freshFirstFix = firstFixAgeMs in
                            -FUTURE_FIX_TOLERANCE_MS..MAX_INITIAL_FIX_AGE_MS &&
                            location.hasAccuracy() &&
                            location.accuracy <= INITIAL_FIX_MAX_ACCURACY_METERS
                        if (!freshFirstFix) {
                            TrackDebug.log(
                                "GPS quality sequence=pending accuracy=${if (location.hasAccuracy()) location.accuracy else null} delta_time=null " +
                                    "distance_from_previous=null calculated_speed=null decision=LOW_ACCURACY " +
                                    "first_fix_age_ms=$firstFixAgeMs",
                            )
                            continue
                        }
                        awaitingInitialFix = false
                        GpsFixState.setWaiting(false)
                        TrackDebug.log("GPS first fix accepted age_ms=$firstFixAgeMs accuracy=${location.accuracy}")
                    }

                    // The repository decides whether the point is kept; on false the point is
                    // neither counted nor allowed to trigger a notification refresh.
                    val appended = repository.appendLocation(owner, client, location)
                    if (!appended) {
                        TrackDebug.log("Room stored=false received=$receivedCount")
                        continue
                    }
                    stored = true
                    val storedCount = storedPointCount.incrementAndGet()
                    TrackDebug.log("Room stored=true received=$receivedCount stored=$storedCount")
                }
                // The notification is rebuilt at most once per batch, and only if at least one
                // point was stored.
                if (stored) {
                    repository.getTrack(owner, client)?.let(::updateNotification)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Enter the foreground right away with a placeholder notification;
        // the actual state replaces it once the command is handled.
        startAsForeground(getString(R.string.recording_restoring))
        // Extras only overwrite the ids when present, so a command without them keeps the ids
        // already held.
        intent?.getLongExtra(EXTRA_OWNER_USER_ID, INVALID_OWNER)
            ?.takeIf { it != INVALID_OWNER }
            ?.let { ownerUserId = it }
        intent?.getStringExtra(EXTRA_TRACK_CLIENT_ID)?.let { trackClientId = it }

        // A null intent (sticky restart) and any unknown action both go through restore.
        when (intent?.action) {
            ACTION_START -> {
                // Start always re-arms the first-fix gate, whatever points the track may already
                // hold.
                awaitingInitialFix = true
                GpsFixState.setWaiting(true)
                startLocationUpdates()
                updateWaitingNotification()
            }
            ACTION_PAUSE -> performPause()
            ACTION_RESUME -> performResume()
            ACTION_FINISH -> {
                RecDebug.log("SERVICE_STOP_REQUEST start_id=$startId")
                performFinish()
            }
            ACTION_RESTORE -> restoreActiveRecording()
            else -> restoreActiveRecording()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Clearing the waiting flag here keeps GpsFixState from staying true after the service is
     * gone.
     */
    override fun onDestroy() {
        stopLocationUpdates()
        GpsFixState.setWaiting(false)
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Stops the service when no user is signed in or that user has no active track. Otherwise it
     * takes over that track's ids and re-arms the gate only when the track has zero points.
     */
    private fun restoreActiveRecording() {
        serviceScope.launch {
            val owner = privaRelApplication.sessionStore.currentUserId
            if (owner == null) {
                stopSelf()
                return@launch
            }
            val active = repository.getActiveTrack(owner)
            if (active == null) {
                stopSelf()
                return@launch
            }
            ownerUserId = owner
            trackClientId = active.clientId
            awaitingInitialFix = active.pointsCount == 0
            val recording = active.recordingState == RecordingState.RECORDING
            GpsFixState.setWaiting(awaitingInitialFix && recording)
            // A paused track only gets its notification back, with Resume. Location updates
            // restart only for RECORDING.
            if (recording) {
                // Checked on the main thread, where Finish removes updates, so a restore racing
                // with Finish cannot re-register them.
                withContext(Dispatchers.Main) { if (!finishInProgress.get()) startLocationUpdates() }
            }
            if (awaitingInitialFix && recording) updateWaitingNotification() else updateNotification(active)
        }
    }

    /**
     * Updates are removed synchronously before the pause write is launched; the notification
     * refresh is launched only after that write returns, so it reads the paused state.
     */
    private fun performPause() {
        stopLocationUpdates()
        GpsFixState.setWaiting(false)
        serviceScope.launch {
            withTrack { owner, client -> repository.pause(owner, client) }
            refreshNotification()
        }
    }

    private fun performResume() {
        serviceScope.launch {
            withTrack { owner, client ->
                repository.resume(owner, client)
                // The gate is re-armed only when the resumed track still has no stored points.
                awaitingInitialFix = repository.listPoints(owner, client).isEmpty()
            }
            GpsFixState.setWaiting(awaitingInitialFix)
            // Started on the main thread, where Finish removes updates, and never after Finish.
            withContext(Dispatchers.Main) { if (!finishInProgress.get()) startLocationUpdates() }
            if (awaitingInitialFix) updateWaitingNotification() else refreshNotification()
        }
    }

    /**
     * compareAndSet lets only the first Finish through and turns later taps into a log line. The
     * flag is never reset, so this instance never starts updates again.
     */
    private fun performFinish() {
        if (!finishInProgress.compareAndSet(false, true)) {
            RecDebug.log("SERVICE_STOP_REQUEST duplicate=true")
            return
        }
        stopLocationUpdates()
        GpsFixState.setWaiting(false)
        serviceScope.launch {
            try {
                // Can return null when no ids are held and there is no signed-in user or no active
                // track; only the log then tells this apart from a finished track.
                val resolved = resolveTrackForFinish()
                if (resolved == null) {
                    RecDebug.log("TRACK_FINALIZED no_active_track=true")
                    return@launch
                }
                val (owner, client) = resolved
                repository.finish(owner, client)
                RecDebug.log("TRACK_FINALIZED")

                // Sync queueing has its own failure handling so an enqueue error is logged without
                // being reported as a finalize failure.
                runCatching {
                    val stats = repository.queueFinishedTracksForSync(owner)
                    OfflineDebug.log("TRACK_SYNC_PENDING client_id=$client local_tracks=${stats.tracks} local_points=${stats.points}")
                    SyncScheduler.enqueue(this@TrackRecordingService, owner)
                }.onFailure { error ->
                    RecDebug.log("SYNC_ENQUEUE_FAILED type=${error::class.java.simpleName}")
                }
            } catch (error: Exception) {
                RecDebug.log("TRACK_FINALIZE_FAILED type=${error::class.java.simpleName}")
            } finally {
                // Runs on every path, including early return and exception, so Finish always drops
                // the notification and stops the service.
                stopForeground(STOP_FOREGROUND_REMOVE)
                RecDebug.log("FOREGROUND_STOPPED")
                stopSelf()
            }
        }
    }

    /**
     * Returns the held ids when both are set. Otherwise the owner falls back to the session user
     * and the track to that user's active one, and both are cached in the fields.
     */
    private suspend fun resolveTrackForFinish(): Pair<Long, String>? {
        val owner = ownerUserId
        val client = trackClientId
        if (owner != null && client != null) return owner to client

        val resolvedOwner = owner
            ?: privaRelApplication.sessionStore.currentUserId
            ?: return null
        val active = repository.getActiveTrack(resolvedOwner) ?: return null
        ownerUserId = resolvedOwner
        trackClientId = active.clientId
        return resolvedOwner to active.clientId
    }

    /**
     * Skips the block silently when either id is missing.
     */
    private suspend fun withTrack(block: suspend (Long, String) -> Unit) {
        val owner = ownerUserId ?: return
        val client = trackClientId ?: return
        block(owner, client)
    }

    private fun refreshNotification() {
        serviceScope.launch {
            val owner = ownerUserId ?: return@launch
            val client = trackClientId ?: return@launch
            repository.getTrack(owner, client)?.let(::updateNotification)
        }
    }

    /**
     * Posted with paused=false, so the waiting notification still shows Pause and Finish.
     */
    private fun updateWaitingNotification() {
        getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION_ID,
            buildNotification(getString(R.string.waiting_for_gps), paused = false),
        )
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // A missing permission returns without a log line, and the notification still shows as
        // recording.
        if (requestingUpdates || !hasLocationPermission()) return
        val request = LocationRequest.Builder(UPDATE_INTERVAL_MS)
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setMinUpdateIntervalMillis(MIN_UPDATE_INTERVAL_MS)
            .setMinUpdateDistanceMeters(MIN_UPDATE_DISTANCE_METERS)
            .setMaxUpdateDelayMillis(0)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            // The callback is delivered on the main looper, matching the thread that reads and
            // writes requestingUpdates.
            fusedLocationClient.requestLocationUpdates(request, locationCallback, mainLooper)
            requestingUpdates = true
            TrackDebug.log("location updates started interval_ms=$UPDATE_INTERVAL_MS min_interval_ms=$MIN_UPDATE_INTERVAL_MS min_distance_m=$MIN_UPDATE_DISTANCE_METERS")
        } catch (_: SecurityException) {
            // The fused client throws SecurityException if permission is revoked between the check
            // and the request.
            requestingUpdates = false
            TrackDebug.log("location updates failed reason=permission")
        }
    }

    private fun stopLocationUpdates() {
        if (!requestingUpdates) {
            RecDebug.log("LOCATION_UPDATES_REMOVED active=false")
            return
        }
        fusedLocationClient.removeLocationUpdates(locationCallback)
        requestingUpdates = false
        RecDebug.log("LOCATION_UPDATES_REMOVED active=true")
        TrackDebug.log("location updates stopped received=${receivedPointCount.get()} stored=${storedPointCount.get()}")
    }

    private fun rejectionReason(location: Location): String? {
        // isFinite rejects NaN and infinities before the range test.
        if (!location.latitude.isFinite() || location.latitude !in -90.0..90.0) {
            return "invalid_latitude"
        }
        if (!location.longitude.isFinite() || location.longitude !in -180.0..180.0) {
            return "invalid_longitude"
        }
        return null
    }

    /**
     * Either fine or coarse permission is enough to start updates.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun startAsForeground(text: String) {
        // The location service type is passed only from API 30 on; older releases get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(text, paused = false),
            type,
        )
    }

    private fun updateNotification(track: TrackEntity) {
        val paused = track.recordingState == RecordingState.PAUSED
        // Distance is passed in kilometres (2500 m gives 2.5) and the duration as text, for the
        // string resource to format.
        val text = getString(
            if (paused) R.string.recording_notification_paused else R.string.recording_notification_active,
            track.distanceMeters / 1000.0,
            formatDuration(track.durationSeconds),
        )
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification(text, paused))
    }

    private fun buildNotification(text: String, paused: Boolean): Notification {
        // Request code 0 for the activity and 1 and 2 for the service actions keep the three
        // PendingIntents distinct, and FLAG_UPDATE_CURRENT refreshes their extras with the current
        // ids.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val primaryAction = if (paused) ACTION_RESUME else ACTION_PAUSE
        val primaryLabel = if (paused) R.string.resume else R.string.pause

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.recording_notification_title))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, getString(primaryLabel), commandPendingIntent(primaryAction, 1))
            .addAction(0, getString(R.string.finish), commandPendingIntent(ACTION_FINISH, 2))
            .build()
    }

    /**
     * The extras are captured when the notification is built. A notification built before the ids
     * are known carries none, and the service then keeps whatever ids it holds.
     */
    private fun commandPendingIntent(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(this, TrackRecordingService::class.java).apply {
            this.action = action
            ownerUserId?.let { putExtra(EXTRA_OWNER_USER_ID, it) }
            trackClientId?.let { putExtra(EXTRA_TRACK_CLIENT_ID, it) }
        }
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.recording_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = getString(R.string.recording_channel_description) }
        // Called on every onCreate; posting a channel with an existing id updates it rather than
        // adding another.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * For example, 3725 s gives 1 hour, 125 % 60... so 2 minutes and 5 seconds, formatted as
     * 01:02:05.
     */
    private fun formatDuration(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val remainingSeconds = seconds % 60
        return "%02d:%02d:%02d".format(Locale.getDefault(), hours, minutes, remainingSeconds)
    }
}
