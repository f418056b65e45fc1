/*
 * Holds one zoom/x/y tile address. stableId renders it as "zoom/x/y", and parse reads that form
 * back, returning null unless the trimmed text has exactly three integer parts.
 */
package ru.privarel.map.cache

/** Standard Web Mercator XYZ tile coordinate. */
public data class TileCoordinate(
    val zoom: Int,
    val x: Int,
    val y: Int
) {
    val stableId: String get() = "$zoom/$x/$y"

    public companion object {
        public fun parse(value: String): TileCoordinate? {
            val parts = value.trim().split('/')
            if (parts.size != 3) return null
            return TileCoordinate(
                zoom = parts[0].toIntOrNull() ?: return null,
                x = parts[1].toIntOrNull() ?: return null,
                y = parts[2].toIntOrNull() ?: return null
            )
        }
    }
}
