/*
 * Builds and enqueues a one-time background download request for an offline map pack and returns
 * the request id. The network constraint depends on the source and the mobile-data flag. Region
 * settings go into the input data under the worker's keys. The request is tagged with both a
 * shared tag and the pack id. Enqueueing is unique per pack name, so under KEEP a second call for
 * a pack whose work is still pending does not replace it.
 */
package ru.privarel.map.cache

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.UUID
import ru.privarel.map.MapCacheDebug

internal object OfflineRegionDownloadScheduler {
    const val TAG = "offline-map-region-download"

    fun enqueue(
        context: Context,
        config: RegionDownloadConfig,
        expectedTileCount: Long,
        allowMobileNetwork: Boolean,
    ): UUID {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                when {
                    // The debug local source needs no network, so this case takes precedence over
                    // the mobile-data flag.
                    config.source == OfflineMapSource.DEBUG_LOCAL -> NetworkType.NOT_REQUIRED
                    // Allowing mobile data accepts any connection; otherwise only unmetered
                    // networks satisfy the constraint.
                    allowMobileNetwork -> NetworkType.CONNECTED
                    else -> NetworkType.UNMETERED
                },
            )
            .build()

        val input = Data.Builder().apply {
            put(OfflineRegionDownloadWorker.KEY_REGION_ID, config.regionId)
            put(OfflineRegionDownloadWorker.KEY_SOURCE, config.source.id)
            put(OfflineRegionDownloadWorker.KEY_MIN_ZOOM, config.minZoom)
            put(OfflineRegionDownloadWorker.KEY_MAX_ZOOM, config.maxZoom)
            // A null radius is sent as 0.
            put(OfflineRegionDownloadWorker.KEY_RADIUS_KM, config.radiusKm ?: 0)
            put(OfflineRegionDownloadWorker.KEY_EXPECTED_TILE_COUNT, expectedTileCount)
            put(OfflineRegionDownloadWorker.KEY_ALLOW_MOBILE, allowMobileNetwork)
        }.build()

        val request = OneTimeWorkRequest.Builder(OfflineRegionDownloadWorker::class.java)
            .setConstraints(constraints)
            .setInputData(input)
            .addTag(TAG)
            .addTag(config.packId)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueWorkName(config.packId),
            ExistingWorkPolicy.KEEP,
            request,
        )
        MapCacheDebug.log(
            "REGION DOWNLOAD ENQUEUED pack=${config.packId} tiles=$expectedTileCount " +
                "network=${if (allowMobileNetwork) "connected" else "unmetered"}",
        )
        return request.id
    }

    /**
     * A given pack id always maps to the same unique name, which is what lets KEEP deduplicate
     * work per pack.
     */
    fun uniqueWorkName(packId: String): String = "offline-map-region-$packId"
}
