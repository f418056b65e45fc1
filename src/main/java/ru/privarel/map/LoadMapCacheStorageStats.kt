/*
 * Returns the tile cache manager's storage stats, reached through the activity's app.
 */
package ru.privarel.map

import ru.privarel.map.cache.MapCacheStorageStats

internal suspend fun loadMapCacheStorageStats(activity: MainActivity): MapCacheStorageStats {
    return activity.app.tileCacheManager.storageStats()
}
