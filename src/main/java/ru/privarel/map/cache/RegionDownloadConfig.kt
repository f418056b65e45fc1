package ru.privarel.map.cache

/**
 * What one offline pack covers. A radius marks a city circle; without one the id names a region.
 */
data class RegionDownloadConfig(
    val regionId: String,
    val source: OfflineMapSource,
    val minZoom: Int,
    val maxZoom: Int,
    val radiusKm: Int? = null,
) {
    /** File-name-safe and distinct for each region, source, zoom range and radius. */
    val packId: String
        get() = regionId.replace(Regex("[^A-Za-z0-9_-]"), "_") + "-" + source.id +
            "-z$minZoom-$maxZoom" + (radiusKm?.let { "-r$it" } ?: "")
}
