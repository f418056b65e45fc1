/*
 * Groups temporary and downloaded cache stats with free disk space and the offline limit. total
 * adds the two parts on each read.
 */
package ru.privarel.map.cache

data class MapCacheStorageStats(
    val temporary: MapCacheStats,
    val downloaded: MapCacheStats,
    val availableBytes: Long,
    val offlineLimitBytes: Long,
) {
    val total: MapCacheStats
        get() = MapCacheStats(
            temporary.tileCount + downloaded.tileCount,
            temporary.totalBytes + downloaded.totalBytes,
        )

    /**
     * Only downloaded bytes count against the limit. For example, a limit of 500 with 620
     * downloaded gives 0, not −120.
     */
    val offlineQuotaRemainingBytes: Long
        get() = (offlineLimitBytes - downloaded.totalBytes).coerceAtLeast(0L)
}
