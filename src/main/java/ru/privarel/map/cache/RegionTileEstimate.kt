/*
 * Estimated pack size is tile count times average tile bytes: for example, 1000 tiles × 20000
 * bytes = 20,000,000.
 */
package ru.privarel.map.cache

data class RegionTileEstimate(
    val config: RegionDownloadConfig,
    val tileCount: Long,
    val averageTileBytes: Long,
) {
    val estimatedBytes: Long
        get() = tileCount * averageTileBytes
}
