/*
 * Deletes a downloaded region pack off the main thread, then shows a short toast once the deletion
 * has finished.
 */
package ru.privarel.map

import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.privarel.map.cache.DownloadedRegionPack

internal class ConfirmDeleteMapAction(
    private val activity: MainActivity,
    private val pack: DownloadedRegionPack
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            // Tiles are deleted only when remove returns a record; a null result skips straight to
            // the toast.
            activity.app.offlineRegionStore.remove(pack.config.packId)?.let { tiles ->
                activity.app.tileCacheManager.deleteTiles(tiles.source, tiles.tiles)
            }
        }
        Toast.makeText(activity, R.string.downloaded_map_deleted, Toast.LENGTH_SHORT).show()
    }
}
