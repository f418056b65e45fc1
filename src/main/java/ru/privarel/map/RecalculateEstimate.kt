/*
 * Estimates the tile count and size of a city download, decides whether the download may go ahead,
 * and shows the result in the dialog. Counting runs on the Default dispatcher and storage stats
 * are read on IO; the shared estimate and the views are then updated back on the caller's context.
 * The positive button is enabled only when the verdict is "none". A failure clears the shared
 * estimate and disables the button, while cancellation is passed on.
 */
package ru.privarel.map

import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privarel.map.cache.DownloadAvailability
import ru.privarel.map.cache.MapCacheStorageStats
import ru.privarel.map.cache.OfflineCityDefinition
import ru.privarel.map.cache.OfflineMapSource
import ru.privarel.map.cache.RegionDownloadConfig
import ru.privarel.map.cache.RegionTileEstimate
import ru.privarel.map.cache.RegionTilePlanner

/**
 * The verdict on an estimate; the local test source is capped at z13 and 5 000 tiles.
 */
internal fun estimateAvailability(
    source: OfflineMapSource,
    maxZoom: Int,
    calculated: RegionTileEstimate,
    storage: MapCacheStorageStats,
): String = when {
    // The debug test runs first, so it overrides the general rules: maxZoom 14 gives "debug_limit"
    // even for ten tiles.
    source == OfflineMapSource.DEBUG_LOCAL &&
        (maxZoom > 13 || calculated.tileCount > 5_000) -> "debug_limit"
    else -> DownloadAvailability.reason(
        providerAllowsBulk = source.bulkDownloadAllowed,
        count = calculated.tileCount,
        bytes = calculated.estimatedBytes,
        free = storage.availableBytes,
        remaining = storage.offlineQuotaRemainingBytes
    )
}

/**
 * "debug_limit" is produced only by estimateAvailability, so its text is supplied here and every
 * other reason is delegated.
 */
internal fun availabilityExplanation(availability: String, source: OfflineMapSource): String =
    if (availability == "debug_limit")
        "Тестовый источник: только z12–13, максимум 5 000 тайлов."
    else
        DownloadAvailability.explanation(availability, source.displayName)

internal suspend fun MainActivity.recalculateEstimate(
    dialog: AlertDialog,
    estimate: AtomicReference<RegionTileEstimate?>,
    source: OfflineMapSource,
    maxZoom: Int,
    estimateText: TextView,
    city: OfflineCityDefinition,
    radiusKm: Int,
    minZoom: Int,
    radii: List<Int>,
    radiusSpinner: Spinner,
    sources: Array<OfflineMapSource>,
    sourceSpinner: Spinner,
    zooms: List<Int>,
    minZoomSpinner: Spinner,
    maxZoomSpinner: Spinner,
) {
    try {
        // The planner's count and the average tile size from the cache manager together give the
        // estimate's byte figure.
        val calculated = withContext(Dispatchers.Default) {
            val coverage = app.offlineCityCatalog.coverage(city, radiusKm)
            val count = RegionTilePlanner.count(coverage, minZoom, maxZoom)
            RegionTileEstimate(
                RegionDownloadConfig(city.id, source, minZoom, maxZoom, radiusKm),
                count,
                app.tileCacheManager.averageTileBytes(source)
            )
        }
        val storage = withContext(Dispatchers.IO) { app.tileCacheManager.storageStats() }
        // If the dialog was dismissed while suspended, the function returns before storing the
        // estimate or touching any views.
        if (!dialog.isShowing) return
        estimate.set(calculated)
        val availability = estimateAvailability(source, maxZoom, calculated, storage)
        val details = buildString {
            append("Радиус: ").append(radiusKm).append(" км\n")
            append("Масштабы: ").append(minZoom).append("–").append(maxZoom).append('\n')
            append("Тайлов: ").append(calculated.tileCount).append('\n')
            append("Расчётный размер: ")
                .append(formatCacheBytes(calculated.estimatedBytes)).append('\n')
            append("Свободно на устройстве: ")
                .append(formatCacheBytes(storage.availableBytes)).append('\n')
            append("Свободно в лимите 10 ГБ: ")
                .append(formatCacheBytes(storage.offlineQuotaRemainingBytes))
            append("\n\n")
            append(availabilityExplanation(availability, source))
            if (source == OfflineMapSource.DEBUG_LOCAL) {
                append("\nЛокальная генерация; сеть не используется. ")
                append("Это не настоящая карта.")
            }
        }
        estimateText.text = details
        // Any reason other than "none", including "debug_limit", leaves the download button
        // disabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
            availability == "none"
        MainActivity.logCityEstimate(this, city, radii, radiusSpinner, sources, sourceSpinner, zooms, minZoomSpinner, maxZoomSpinner, availability, calculated, storage)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        // Clearing the estimate keeps a value from an earlier selection from being used after a
        // failed recalculation.
        estimate.set(null)
        estimateText.text = DownloadAvailability.explanation(
            "error", source.displayName
        )
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        // The log reason carries the exception's class name, for example
        // "calculation_error_IOException".
        MainActivity.logCityEstimate(this, city, radii, radiusSpinner, sources, sourceSpinner, zooms, minZoomSpinner, maxZoomSpinner, "calculation_error_${cause::class.java.simpleName}")
    }
}
