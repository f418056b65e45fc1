/*
 * Returns the downloaded region packs held by the app's offline region store.
 */
package ru.privarel.map

import ru.privarel.map.cache.DownloadedRegionPack

internal suspend fun loadOfflinePacks(activity: MainActivity): List<DownloadedRegionPack> =
    activity.app.offlineRegionStore.packs()
