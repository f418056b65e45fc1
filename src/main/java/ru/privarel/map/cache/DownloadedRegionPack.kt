/*
 * Records one saved region download with its expected and stored tile counts, timestamps and a
 * completion flag.
 */
package ru.privarel.map.cache

data class DownloadedRegionPack(
    val config: RegionDownloadConfig,
    val regionName: String,
    val expectedTileCount: Long,
    val storedTileCount: Long,
    val createdAtEpochMs: Long,
    val updatedAtEpochMs: Long,
    val completed: Boolean,
)
