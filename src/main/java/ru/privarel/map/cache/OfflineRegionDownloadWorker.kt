/*
 * Runs a WorkManager job that downloads map tiles for one offline region, or a radius around a
 * city, into a pack, as a foreground data-sync task with a cancellable progress notification.
 * doWork reads the request from input data, checks it, resolves the covered area, creates or
 * resumes the pack in the region store, and hands the planned tiles to
 * OfflineRegionDownloadEngine. The engine calls back here to cache each tile, save pack membership
 * in batches, check whether the work was stopped, and report progress to both WorkManager and the
 * notification. The engine's final status becomes success after the pack is marked complete,
 * failure on cancel, or a WorkManager retry.
 */
package ru.privarel.map.cache

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privarel.map.MapCacheDebug
import ru.privarel.map.R
import ru.privarel.map.privaRelApplication
import java.util.Locale

class OfflineRegionDownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val regionId = inputData.getString(KEY_REGION_ID).orEmpty()
        val name = runCatching {
            // A positive radius means the request names a city, so the name comes from the city
            // catalog. Any lookup error falls back to the raw id as the title.
            if (inputData.getInt(KEY_RADIUS_KM, 0) > 0) applicationContext.privaRelApplication.offlineCityCatalog.require(regionId).name
            else applicationContext.privaRelApplication.offlineRegionCatalog.require(regionId).name
        }.getOrDefault(regionId)
        return foregroundInfo(name, 0, inputData.getLong(KEY_EXPECTED_TILE_COUNT, 0))
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext.privaRelApplication
        val regionId = inputData.getString(KEY_REGION_ID) ?: return@withContext Result.failure()
        val sourceId = inputData.getString(KEY_SOURCE) ?: return@withContext Result.failure()
        val minZoom = inputData.getInt(KEY_MIN_ZOOM, -1)
        val maxZoom = inputData.getInt(KEY_MAX_ZOOM, -1)
        // A radius of zero or below becomes null, which selects whole-region download instead of
        // city coverage.
        val radiusKm = inputData.getInt(KEY_RADIUS_KM, 0).takeIf { it > 0 }
        // The default is -1, so a request with no tile count fails the check below.
        val expectedTotal = inputData.getLong(KEY_EXPECTED_TILE_COUNT, -1)
        // Any exception while resolving the source id or building the config ends the work as a
        // plain failure, with no error code.
        val config = runCatching {
            RegionDownloadConfig(regionId, OfflineMapSource.fromId(sourceId), minZoom, maxZoom, radiusKm)
        }.getOrNull() ?: return@withContext Result.failure()

        if (expectedTotal <= 0) return@withContext Result.failure()
        // The DEBUG_LOCAL source accepts only zooms 12 to 13 and at most 5000 tiles. For example,
        // minZoom 11 or 6000 expected tiles fails with this error code.
        if (config.source == OfflineMapSource.DEBUG_LOCAL && (minZoom < 12 || maxZoom > 13 || expectedTotal > 5000)) {
            return@withContext Result.failure(workDataOf(KEY_ERROR to "debug_limit_z12_13_5000_tiles"))
        }
        if (!config.source.bulkDownloadAllowed) {
            MapCacheDebug.log("OFFLINE DOWNLOAD BLOCKED source=${config.source.id} reason=provider_policy")
            return@withContext Result.failure(workDataOf(KEY_ERROR to "provider_policy"))
        }

        // Any error from the catalogs, such as an unknown id, ends the work before a pack is
        // created.
        val region = runCatching {
            radiusKm?.let { app.offlineCityCatalog.coverage(app.offlineCityCatalog.require(regionId), it) }
                ?: app.offlineRegionCatalog.require(regionId)
        }.getOrNull() ?: return@withContext Result.failure()
        // This is a var because the persistMembership callback below replaces it with the store's
        // fresh copy after each append, so later appends see the current pack.
        var pack = app.offlineRegionStore.createOrResume(config, region.name, expectedTotal)
        // Tiles already recorded from an earlier attempt are passed to the engine and shown as
        // done in the first notification.
        val existing = app.offlineRegionStore.membership(config.packId)
        setForeground(foregroundInfo(region.name, existing.size.toLong(), expectedTotal))
        MapCacheDebug.log("REGION DOWNLOAD START pack=${config.packId} existing=${existing.size} total=$expectedTotal attempt=$runAttemptCount")

        // The progress callback divides by the total clamped to at least 1, so a zero total cannot
        // divide by zero. For example, 250 of 1000 logs percent=25. flushSize sets how many tiles
        // are buffered before membership is written.
        val engine = OfflineRegionDownloadEngine(
            cacheTile = { tile -> app.tileCacheManager.cacheForOfflinePack(config.source.tileUrl(tile)) },
            persistMembership = { tiles ->
                app.offlineRegionStore.appendMembership(pack, tiles)
                pack = app.offlineRegionStore.get(config.packId) ?: pack
            },
            isCancelled = { isStopped },
            onProgress = { done, total ->
                setProgressAsync(workDataOf(KEY_PROGRESS_DONE to done, KEY_PROGRESS_TOTAL to total))
                setForegroundAsync(foregroundInfo(region.name, done, total))
                val percent = ((done * 100) / total.coerceAtLeast(1)).toInt().coerceIn(0, 100)
                MapCacheDebug.log("REGION DOWNLOAD PROGRESS pack=${config.packId} done=$done total=$expectedTotal percent=$percent")
            },
            flushSize = MEMBERSHIP_FLUSH_SIZE,
        )
        // The total comes from the request's expected count and is not recomputed from the planned
        // tiles.
        val outcome = engine.run(
            tiles = RegionTilePlanner.tiles(region, minZoom, maxZoom),
            total = expectedTotal,
            existingMembership = existing,
        )
        when (outcome.status) {
            OfflineRegionDownloadEngine.Status.COMPLETE -> {
                app.offlineRegionStore.markComplete(config.packId)
                // Shows a full bar before the job ends.
                setForeground(foregroundInfo(region.name, expectedTotal, expectedTotal))
            }
            OfflineRegionDownloadEngine.Status.CANCELLED -> {
                MapCacheDebug.log("REGION DOWNLOAD CANCELLED pack=${config.packId} saved=${outcome.completed}")
                // Returns failure, so WorkManager does not rerun cancelled work. Tiles already
                // saved stay in the store's membership.
                return@withContext Result.failure()
            }
            OfflineRegionDownloadEngine.Status.RETRY -> {
                MapCacheDebug.log("REGION DOWNLOAD RETRY pack=${config.packId} completed=${outcome.completed} failures=${outcome.failures}")
                // On the next attempt, doWork runs again from the start and reloads the saved
                // membership, so finished tiles are counted as existing.
                return@withContext Result.retry()
            }
        }
        MapCacheDebug.log("REGION DOWNLOAD COMPLETE pack=${config.packId} tiles=${outcome.completed}")
        Result.success(workDataOf(KEY_PROGRESS_DONE to outcome.completed, KEY_PROGRESS_TOTAL to expectedTotal))
    }

    private fun foregroundInfo(regionName: String, done: Long, total: Long): ForegroundInfo {
        ensureNotificationChannel()
        // For example, done 250 of total 1000 gives 25. A total of zero or below shows 0% and an
        // indeterminate bar.
        val percent = if (total <= 0) 0 else ((done * 100) / total).toInt().coerceIn(0, 100)
        val cancelIntent = Intent(
            applicationContext,
            OfflineRegionDownloadCancelReceiver::class.java,
        ).putExtra(OfflineRegionDownloadCancelReceiver.EXTRA_WORK_ID, id.toString())
        // Using the work id's hash as the request code keeps one PendingIntent per job.
        // FLAG_UPDATE_CURRENT refreshes its extras each time the notification is rebuilt.
        val cancelPending = PendingIntent.getBroadcast(
            applicationContext,
            id.hashCode(),
            cancelIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Produces text such as "250 / 1000 · 25%".
        val text = String.format(Locale.getDefault(), "%d / %d · %d%%", done, total, percent)
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(applicationContext.getString(R.string.region_download_notification, regionName))
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                applicationContext.getString(R.string.region_download_notification, regionName) + "\n" + text
            ))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), done.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), total <= 0)
            .addAction(0, applicationContext.getString(R.string.cancel), cancelPending)
            .build()
        // From Android Q on, a foreground worker must declare its service type. Here that type is
        // data sync.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(NOTIFICATION_ID, notification)
    }

    /**
     * Called before every notification build. Creating a channel that already exists keeps the
     * settings the user has changed.
     */
    private fun ensureNotificationChannel() {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL_ID,
            applicationContext.getString(R.string.region_download_channel),
            NotificationManager.IMPORTANCE_LOW,
        ))
    }

    companion object {
        const val KEY_REGION_ID = "region_id"
        const val KEY_SOURCE = "source"
        const val KEY_MIN_ZOOM = "min_zoom"
        const val KEY_MAX_ZOOM = "max_zoom"
        const val KEY_ALLOW_MOBILE = "allow_mobile"
        const val KEY_RADIUS_KM = "radius_km"
        const val KEY_EXPECTED_TILE_COUNT = "expected_tile_count"
        const val KEY_PROGRESS_DONE = "progress_done"
        const val KEY_PROGRESS_TOTAL = "progress_total"
        const val KEY_ERROR = "error"
        private const val CHANNEL_ID = "offline_region_download"
        /**
         * Every update uses this fixed id, so it replaces the same notification instead of
         * stacking new ones.
         */
        private const val NOTIFICATION_ID = 2047
        private const val MEMBERSHIP_FLUSH_SIZE = 100
    }
}
