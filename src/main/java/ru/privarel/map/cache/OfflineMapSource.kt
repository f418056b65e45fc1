/*
 * Describes each tile source for the offline cache. For each source it gives how to build a tile
 * URL from a TileCoordinate and how to tell whether a request URL belongs to it. It also gives a
 * per-tile byte estimate and whether bulk download is allowed. Ids round-trip through fromId.
 */
package ru.privarel.map.cache

enum class OfflineMapSource(
    val id: String,
    val displayName: String,
    val fallbackAverageTileBytes: Long,
    val bulkDownloadAllowed: Boolean,
) {
    OSM(
        id = "osm",
        displayName = "OpenStreetMap",
        fallbackAverageTileBytes = 30L * 1024L,
        bulkDownloadAllowed = false,
    ),
    ESRI_IMAGERY(
        id = "esri_imagery",
        displayName = "Спутник Esri",
        fallbackAverageTileBytes = 40L * 1024L,
        bulkDownloadAllowed = false,
    ),
    DEBUG_LOCAL(
        id = "debug_local",
        displayName = "Тестовые тайлы (DEBUG, не карта)",
        fallbackAverageTileBytes = 4L * 1024L,
        bulkDownloadAllowed = true,
    );

    fun tileUrl(tile: TileCoordinate): String = when (this) {
        OSM -> "https://tile.openstreetmap.org/${tile.zoom}/${tile.x}/${tile.y}.png"
        // This server takes the row before the column (zoom/y/x), the reverse of the other two
        // sources.
        ESRI_IMAGERY -> "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/${tile.zoom}/${tile.y}/${tile.x}"
        DEBUG_LOCAL -> "https://privarel-debug.invalid/tiles/${tile.zoom}/${tile.x}/${tile.y}.png"
    }

    fun matchesUrl(url: String): Boolean = when (this) {
        // Accepts both subdomain hosts and the bare host.
        OSM -> url.contains(".tile.openstreetmap.org/") || url.contains("//tile.openstreetmap.org/")
        ESRI_IMAGERY -> url.contains("/World_Imagery/MapServer/tile/", ignoreCase = true)
        DEBUG_LOCAL -> DebugTileProvider.matches(url)
    }

    companion object {
        fun availableSources(): List<OfflineMapSource> = entries.toList()

        /**
         * Throws IllegalStateException for an unknown id instead of returning null.
         */
        fun fromId(id: String): OfflineMapSource = entries.firstOrNull { it.id == id }
            ?: error("Unknown offline map source: $id")
    }
}
