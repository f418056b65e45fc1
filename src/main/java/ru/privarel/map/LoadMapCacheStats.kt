/*
 * Returns the tile cache manager's stats, reached through the activity's app.
 */
package ru.privarel.map

import ru.privarel.map.cache.MapCacheStats

internal suspend fun loadMapCacheStats(activity: MainActivity): MapCacheStats {
    return activity.app.tileCacheManager.stats()
}
