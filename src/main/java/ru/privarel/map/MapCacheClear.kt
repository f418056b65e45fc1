/*
 * Empties the tile cache and returns whatever stats the cache manager reports.
 */
package ru.privarel.map

import ru.privarel.map.cache.MapCacheStats

internal suspend fun MainActivity.clearMapCache(): MapCacheStats {
    return app.tileCacheManager.clear()
}
