/*
 * Builds the offline-map dialogs opened from the map cache settings: a storage summary with
 * actions to clear, download a city, download a region, or manage downloaded maps. The city and
 * region pickers mark entries that already have a pack, and a non-null radius tells a city pack
 * from a region pack. Both download dialogs share a DownloadForm. Each spinner change recomputes a
 * tile estimate off the main thread and keeps it in an AtomicReference; Download is enabled only
 * when availability is "none", and pressing it enqueues the kept estimate. Downloaded packs can be
 * opened on the map, enqueued again or deleted.
 */
package ru.privarel.map

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privarel.map.cache.DownloadAvailability
import ru.privarel.map.cache.DownloadedRegionPack
import ru.privarel.map.cache.OfflineCityCatalog
import ru.privarel.map.cache.OfflineCityDefinition
import ru.privarel.map.cache.OfflineMapSource
import ru.privarel.map.cache.OfflineRegionDefinition
import ru.privarel.map.cache.OfflineRegionDownloadScheduler
import ru.privarel.map.cache.RegionDownloadConfig
import ru.privarel.map.cache.RegionTileEstimate
import ru.privarel.map.cache.RegionTilePlanner
import ru.privarel.map.web.WebTrackBridge

/** z12 comes first, so the DEBUG_LOCAL source (z12 and z13 only) can be chosen and finish. */
private val ZOOMS = (12..16).toList()

/**
 * Divides by 1024 until the value is under 1024 or the unit reaches ТБ. For example, 1536 becomes
 * 1.5 КБ, with the locale's decimal separator. Values under 1024, negatives included, print as an
 * exact integer in bytes.
 */
internal fun formatCacheBytes(bytes: Long): String {
    val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "$bytes ${units[0]}" else String.format(Locale.getDefault(), "%.1f %s", value, units[unit])
}

/** map_cache_title: real figures, clearing, and the ways to download or manage offline maps. */
internal fun MainActivity.showMapCacheSettings(source: OfflineMapSource?) {
    val summary = TextView(this).apply { setText(R.string.map_cache_loading) }
    val layout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 24, 48, 0)
        addView(summary)
    }
    // A lambda, so both the first display and the clear action can reload the figures. Stats load
    // on IO, and the summary is set back on the main thread.
    val refresh = {
        lifecycleScope.launch {
            val stats = withContext(Dispatchers.IO) { loadMapCacheStorageStats(this@showMapCacheSettings) }
            summary.text = getString(
                R.string.map_cache_summary,
                stats.temporary.tileCount, formatCacheBytes(stats.temporary.totalBytes),
                stats.downloaded.tileCount, formatCacheBytes(stats.downloaded.totalBytes),
                formatCacheBytes(stats.availableBytes), formatCacheBytes(stats.offlineQuotaRemainingBytes),
            )
        }
    }
    listOf<Pair<Int, () -> Unit>>(
        R.string.map_cache_clear to {
            lifecycleScope.launch {
                // refresh runs only after clearMapCache returns, so the summary shows the figures
                // after clearing.
                clearMapCache(this@showMapCacheSettings)
                refresh()
            }
        },
        R.string.download_city to { showCityPicker(source) },
        R.string.download_region to { showRegionPicker(source) },
        R.string.downloaded_maps to { showDownloadedMaps() },
    ).forEach { (label, action) ->
        layout.addView(Button(this).apply {
            setText(label)
            setOnClickListener { action() }
        })
    }
    AlertDialog.Builder(this).setTitle(R.string.map_cache_title).setView(layout).setNegativeButton(R.string.cancel, null).show()
    // Runs after show(), so the summary first reads as loading and is then replaced.
    refresh()
}

private fun MainActivity.showCityPicker(source: OfflineMapSource?) {
    lifecycleScope.launch {
        val packs = withContext(Dispatchers.IO) { loadOfflinePacks(this@showCityPicker) }
        val cities = app.offlineCityCatalog.all()
        // A city is marked when any pack has a radius and the city's id as its region id. Labels
        // keep the catalog order, so the tapped index maps back into cities.
        val labels = cities.map { city ->
            if (packs.any { it.config.radiusKm != null && it.config.regionId == city.id }) "${city.name} ✓" else city.name
        }
        AlertDialog.Builder(this@showCityPicker)
            .setTitle(R.string.download_city)
            .setItems(labels.toTypedArray()) { _, index -> showCityDownloadDialog(cities[index], source) }
            .show()
    }
}

private fun MainActivity.showRegionPicker(source: OfflineMapSource?) {
    lifecycleScope.launch {
        val packs = withContext(Dispatchers.IO) { loadOfflinePacks(this@showRegionPicker) }
        val regions = withContext(Dispatchers.IO) { app.offlineRegionCatalog.all() }
        // Region packs are those with no radius; the index maps back into regions in the same way.
        val labels = regions.map { region ->
            if (packs.any { it.config.radiusKm == null && it.config.regionId == region.id }) "${region.name} ✓" else region.name
        }
        AlertDialog.Builder(this@showRegionPicker)
            .setTitle(R.string.download_region)
            .setItems(labels.toTypedArray()) { _, index -> showRegionDownloadDialog(regions[index], source) }
            .show()
    }
}

/** The controls shared by the city and region download dialogs. */
private class DownloadForm(activity: MainActivity, radii: List<Int>?, preselected: OfflineMapSource?) {
    val sources = OfflineMapSource.availableSources().toTypedArray()
    /**
     * Only city forms get a radius spinner. When radii is null, the spinner stays out of both the
     * layout and spinners.
     */
    val radiusSpinner = radii?.let { values -> spinner(activity, values.map { "$it км" }, 0) }
    /**
     * An absent or unknown preselected source gives indexOf -1, which is clamped to the first
     * source.
     */
    val sourceSpinner = spinner(activity, sources.map { it.displayName }, sources.indexOf(preselected).coerceAtLeast(0))
    val minZoomSpinner = spinner(activity, ZOOMS.map { "z$it" }, 0)
    /**
     * Max starts at the second zoom, so the default range is z12–z13.
     */
    val maxZoomSpinner = spinner(activity, ZOOMS.map { "z$it" }, 1)
    val estimateText = TextView(activity)
    val allowMobile = CheckBox(activity).apply { setText(R.string.allow_mobile_network) }
    val view = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 24, 48, 0)
        radiusSpinner?.let {
            addView(TextView(activity).apply { setText(R.string.radius) })
            addView(it)
        }
        listOf(sourceSpinner, minZoomSpinner, maxZoomSpinner, estimateText, allowMobile).forEach(::addView)
    }
    /**
     * The spinners whose changes trigger recalculation.
     */
    val spinners = listOfNotNull(radiusSpinner, sourceSpinner, minZoomSpinner, maxZoomSpinner)

    private fun spinner(activity: MainActivity, labels: List<String>, selected: Int) = Spinner(activity).apply {
        adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
        setSelection(selected)
    }
}

private fun MainActivity.showDownloadDialog(
    title: String,
    form: DownloadForm,
    estimate: AtomicReference<RegionTileEstimate?>,
): AlertDialog {
    // Download does nothing until an estimate is kept. It enqueues that estimate's config and tile
    // count, with mobile data allowed only if the box is ticked.
    val dialog = AlertDialog.Builder(this)
        .setTitle(title)
        .setView(form.view)
        .setPositiveButton(R.string.download) { _, _ ->
            estimate.get()?.let { chosen ->
                OfflineRegionDownloadScheduler.enqueue(this, chosen.config, chosen.tileCount, form.allowMobile.isChecked)
                toast(R.string.download_enqueued)
            }
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
    // Set after show(), since AlertDialog creates its buttons only when shown. The button stays
    // disabled until an estimate allows the download.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
    return dialog
}

private fun MainActivity.showCityDownloadDialog(city: OfflineCityDefinition, source: OfflineMapSource?) {
    // The default radius comes first, then the rest in ascending order, so position 0 is the
    // default. If the default were 10 and the supported radii were 5, 10 and 20, the list would be
    // 10, 5, 20.
    val radii = listOf(OfflineCityCatalog.DEFAULT_RADIUS_KM) +
        (OfflineCityCatalog.SUPPORTED_RADII_KM - OfflineCityCatalog.DEFAULT_RADIUS_KM).sorted()
    val form = DownloadForm(this, radii, source)
    val estimate = AtomicReference<RegionTileEstimate?>()
    val dialog = showDownloadDialog(city.name, form, estimate)
    val listener = CityDownloadListener(
        ZOOMS, form.minZoomSpinner, form.maxZoomSpinner, radii, checkNotNull(form.radiusSpinner),
        form.sources, form.sourceSpinner, this, estimate, form.estimateText, dialog, city,
    )
    form.spinners.forEach { it.onItemSelectedListener = listener }
    // Called directly once, so an estimate is computed when the dialog opens and not only after a
    // spinner changes.
    listener.onItemSelected(null, null, 0, 0)
}

private fun MainActivity.showRegionDownloadDialog(region: OfflineRegionDefinition, source: OfflineMapSource?) {
    val form = DownloadForm(this, null, source)
    val estimate = AtomicReference<RegionTileEstimate?>()
    val dialog = showDownloadDialog(region.name, form, estimate)
    val listener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Any spinner change recomputes the whole estimate.
            recalculateRegionEstimate(region, form, estimate, dialog)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
    form.spinners.forEach { it.onItemSelectedListener = listener }
    recalculateRegionEstimate(region, form, estimate, dialog)
}

private fun MainActivity.recalculateRegionEstimate(
    region: OfflineRegionDefinition,
    form: DownloadForm,
    estimate: AtomicReference<RegionTileEstimate?>,
    dialog: AlertDialog,
) {
    // Unlike the city path, positions are used without clamping.
    val source = form.sources[form.sourceSpinner.selectedItemPosition]
    val minZoom = ZOOMS[form.minZoomSpinner.selectedItemPosition]
    val maxZoom = ZOOMS[form.maxZoomSpinner.selectedItemPosition]
    val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    // The estimate is cleared and Download disabled before anything else, so the previous estimate
    // cannot be enqueued while a new one is computed.
    button.isEnabled = false
    estimate.set(null)
    // For example, min z15 with max z13 shows invalid_zoom and leaves Download disabled.
    if (minZoom > maxZoom) {
        form.estimateText.text = DownloadAvailability.explanation("invalid_zoom", source.displayName)
        return
    }
    form.estimateText.text = DownloadAvailability.explanation("calculating", source.displayName)
    lifecycleScope.launch {
        // Tile counting runs on the Default dispatcher. The null radius in the config later lists
        // the pack as a region.
        val calculated = withContext(Dispatchers.Default) {
            RegionTileEstimate(
                RegionDownloadConfig(region.id, source, minZoom, maxZoom, null),
                RegionTilePlanner.count(region, minZoom, maxZoom),
                app.tileCacheManager.averageTileBytes(source),
            )
        }
        val storage = withContext(Dispatchers.IO) { app.tileCacheManager.storageStats() }
        // If the dialog was dismissed during the calculation, nothing is written to it.
        if (!dialog.isShowing) return@launch
        val availability = estimateAvailability(source, maxZoom, calculated, storage)
        // The estimate is kept even when availability blocks the download; only the button state
        // decides whether it can be enqueued.
        estimate.set(calculated)
        form.estimateText.text = "Масштабы: $minZoom–$maxZoom\nТайлов: ${calculated.tileCount}\n" +
            "Расчётный размер: ${formatCacheBytes(calculated.estimatedBytes)}\n\n" +
            availabilityExplanation(availability, source) +
            "\n\n" + getString(R.string.region_boundaries_attribution)
        // Only the availability value "none" enables Download.
        button.isEnabled = availability == "none"
        MapCacheDebug.log("REGION ESTIMATE region=${region.id} source=${source.id} zoom=$minZoom-$maxZoom availability=$availability tiles=${calculated.tileCount}")
    }
}

internal fun MainActivity.showDownloadedMaps() {
    lifecycleScope.launch {
        // Each row pairs a pack with its byte size on disk. The stored and expected tile counts
        // show progress, and completed packs get a done marker.
        val rows = withContext(Dispatchers.IO) { loadDownloadedRows() }
        val builder = AlertDialog.Builder(this@showDownloadedMaps).setTitle(R.string.downloaded_maps)
        // With no packs, the dialog shows a message instead of a list.
        if (rows.isEmpty()) {
            builder.setMessage(R.string.no_downloaded_maps)
        } else {
            val labels = rows.map { (pack, bytes) ->
                "${pack.regionName} · ${pack.config.source.displayName} · z${pack.config.minZoom}–${pack.config.maxZoom}\n" +
                    "${pack.storedTileCount} / ${pack.expectedTileCount} тайлов · ${formatCacheBytes(bytes)}" +
                    if (pack.completed) " · готово" else ""
            }
            builder.setItems(labels.toTypedArray()) { _, index -> showPackActions(rows[index].first) }
        }
        builder.setNegativeButton(R.string.cancel, null).show()
    }
}

private fun MainActivity.showPackActions(pack: DownloadedRegionPack) {
    // The handler branches on the resource id at the chosen index, so this list's order sets the
    // menu order.
    val actions = listOf(R.string.open_map, R.string.update_map, R.string.delete_map)
    AlertDialog.Builder(this)
        .setTitle(pack.regionName)
        .setItems(actions.map(::getString).toTypedArray()) { _, index ->
            when (actions[index]) {
                R.string.open_map -> lifecycleScope.launch {
                    // The centre is computed on the Default dispatcher, and the map then opens at
                    // the pack's minimum zoom.
                    val (latitude, longitude) = withContext(Dispatchers.Default) { packCentre(pack) }
                    WebTrackBridge.openMapLocation(webView, latitude, longitude, pack.config.minZoom)
                }
                R.string.update_map -> {
                    // Update enqueues the same config again with its expected tile count and
                    // mobile data not allowed.
                    OfflineRegionDownloadScheduler.enqueue(this, pack.config, pack.expectedTileCount, false)
                    toast(R.string.download_enqueued)
                }
                else -> AlertDialog.Builder(this)
                    .setTitle(R.string.delete_map)
                    .setMessage(pack.regionName)
                    .setPositiveButton(R.string.delete_map) { _, _ -> lifecycleScope.launch { ConfirmDeleteMapAction(this@showPackActions, pack)() } }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
        .show()
}

/** A city pack opens at the city, a region pack at the centre of its outline. */
private fun MainActivity.packCentre(pack: DownloadedRegionPack): Pair<Double, Double> {
    // A non-null radius marks a city pack.
    if (pack.config.radiusKm != null) {
        val city = app.offlineCityCatalog.require(pack.config.regionId)
        return city.latitude to city.longitude
    }
    val centre = app.offlineRegionCatalog.require(pack.config.regionId).geometry.centroid
    // The centroid's y is latitude and x is longitude, so they are swapped into the (latitude,
    // longitude) order that callers destructure.
    return centre.y to centre.x
}
