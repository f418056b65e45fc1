/*
 * Lazily lists the Web Mercator tiles that touch a region. For each zoom it converts the region's
 * bounding envelope into a range of tile columns and rows, builds each candidate tile's
 * longitude/latitude rectangle from tileBounds, and yields it only if the region's prepared
 * geometry intersects that rectangle. The conversion helpers map coordinates to tile indices and
 * back to tile edges, and count runs the whole scan.
 */
package ru.privarel.map.cache

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory

/** Generates unique Web Mercator XYZ coordinates intersecting a polygonal region. */
internal object RegionTilePlanner {
    private const val MAX_MERCATOR_LATITUDE = 85.05112878
    private val geometryFactory = GeometryFactory()

    fun tiles(
        region: OfflineRegionDefinition,
        minZoom: Int,
        maxZoom: Int
    ): Sequence<TileCoordinate> = sequence {
        // Zooms are limited to 0..22, and maxZoom may not be below minZoom; because the sequence
        // is lazy, a bad range throws IllegalArgumentException only when iteration starts.
        require(minZoom in 0..<23 && maxZoom in minZoom..<23)
        val envelope = region.geometry.envelopeInternal
        for (zoom in minZoom..maxZoom) {
            val maxIndex = (1 shl zoom) - 1
            // Clamping keeps edge values in range: longitude 180 at zoom 1 gives floor(1.0 * 2) =
            // 2, which is past the last column, 1.
            val xMin = longitudeToTileX(envelope.minX, zoom).coerceIn(0, maxIndex)
            val xMax = longitudeToTileX(envelope.maxX, zoom).coerceIn(0, maxIndex)
            // Rows grow southward, so the envelope's north edge gives the smallest row; at zoom 1,
            // latitude 10 maps to row 0 and latitude -10 maps to row 1.
            val yMin = latitudeToTileY(envelope.maxY, zoom).coerceIn(0, maxIndex)
            val yMax = latitudeToTileY(envelope.minY, zoom).coerceIn(0, maxIndex)
            for (y in yMin..yMax) for (x in xMin..xMax) {
                val bounds = tileBounds(zoom, x, y)
                val polygon = geometryFactory.createPolygon(arrayOf(
                    Coordinate(bounds.west, bounds.south),
                    Coordinate(bounds.east, bounds.south),
                    Coordinate(bounds.east, bounds.north),
                    Coordinate(bounds.west, bounds.north),
                    Coordinate(bounds.west, bounds.south)
                ))
                // Envelope tiles that fall outside the actual shape are dropped here, so the count
                // is usually below the rectangle's full size.
                if (region.preparedGeometry.intersects(polygon)) {
                    yield(TileCoordinate(zoom, x, y))
                }
            }
        }
    }

    /**
     * Counts by running the full intersection scan, so its cost grows with the number of candidate
     * tiles.
     */
    fun count(region: OfflineRegionDefinition, minZoom: Int, maxZoom: Int): Long =
        tiles(region, minZoom, maxZoom).count().toLong()

    internal fun longitudeToTileX(longitude: Double, zoom: Int): Int {
        val scale = 1 shl zoom
        // For example, at zoom 2, longitude 0 gives floor(0.5 * 4) = 2.
        return floor(((longitude + 180.0) / 360.0) * scale).toInt()
    }

    internal fun latitudeToTileY(latitude: Double, zoom: Int): Int {
        // Clamping to the Web Mercator latitude limit keeps tan and the logarithm finite at the
        // poles.
        val clamped = latitude.coerceIn(-MAX_MERCATOR_LATITUDE, MAX_MERCATOR_LATITUDE)
        val radians = Math.toRadians(clamped)
        val scale = 1 shl zoom
        val mercator = (1.0 - ln(tan(radians) + 1.0 / cos(radians)) / PI) / 2.0
        return floor(mercator * scale).toInt()
    }

    internal fun tileBounds(zoom: Int, x: Int, y: Int): TileBounds {
        val scale = (1 shl zoom).toDouble()
        val west = x / scale * 360.0 - 180.0
        val east = (x + 1.0) / scale * 360.0 - 180.0
        // This is the inverse of latitudeToTileY for the top edge of row y; the top edge of row y
        // + 1 is this tile's south edge.
        val north = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / scale))))
        val south = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * (y + 1.0) / scale))))
        return TileBounds(west, south, east, north)
    }

    internal data class TileBounds(
        val west: Double,
        val south: Double,
        val east: Double,
        val north: Double
    )
}
