/*
 * Pairs each stored offline region pack with the cached byte total of its member tiles, measured
 * under that pack's own source.
 */
package ru.privarel.map

import ru.privarel.map.cache.DownloadedRegionPack

internal suspend fun MainActivity.loadDownloadedRows():
    List<Pair<DownloadedRegionPack, Long>> {
    return app.offlineRegionStore.packs().map { pack ->
        val membership = app.offlineRegionStore.membership(pack.config.packId)
        pack to app.tileCacheManager.bytesForTiles(pack.config.source, membership)
    }
}
