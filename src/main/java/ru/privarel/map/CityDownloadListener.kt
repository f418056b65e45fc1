/*
 * Listens for spinner selections in the city download dialog and, on every selection, re-runs the
 * shared city estimate with the lists, spinners, estimate holder, text view, dialog and city it
 * was built with.
 */
package ru.privarel.map

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.atomic.AtomicReference
import ru.privarel.map.cache.OfflineCityDefinition
import ru.privarel.map.cache.OfflineMapSource
import ru.privarel.map.cache.RegionTileEstimate

/**
 * The same instance can be attached to each of the dialog's spinners, so any change recalculates
 * against the current values of all of them.
 */
internal class CityDownloadListener(
    private val zooms: List<Int>,
    private val minZoomSpinner: Spinner,
    private val maxZoomSpinner: Spinner,
    private val radii: List<Int>,
    private val radiusSpinner: Spinner,
    private val sources: Array<OfflineMapSource>,
    private val sourceSpinner: Spinner,
    private val activity: MainActivity,
    private val estimate: AtomicReference<RegionTileEstimate?>,
    private val estimateText: TextView,
    private val dialog: AlertDialog,
    private val city: OfflineCityDefinition
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        selectedView: View?,
        position: Int,
        id: Long
    ) {
        MainActivity.recalculateCityEstimate(
            zooms, minZoomSpinner, maxZoomSpinner, radii, radiusSpinner,
            sources, sourceSpinner, activity, estimate, estimateText, dialog, city
        )
    }

    /**
     * Clearing a selection leaves the last estimate and text as they are.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit

}
