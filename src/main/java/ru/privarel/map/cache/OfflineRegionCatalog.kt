/*
 * Loads the offline regions once from a GeoJSON FeatureCollection in the app assets and serves
 * them by id. The first call to all() or require() triggers parsing under a synchronized lazy.
 * Each feature's properties give the id, name and relation id. Its Polygon or MultiPolygon
 * geometry is rebuilt through parsePolygon and parseRing with one shared GeometryFactory.
 */
package ru.privarel.map.cache

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.Polygon

internal class OfflineRegionCatalog(
    private val context: Context,
) {
    private val geometryFactory = GeometryFactory()

    /**
     * If loading throws, the lazy stays uninitialized and the next access retries the read and the
     * parse, as does any error in the asset or the JSON.
     */
    private val regions: List<OfflineRegionDefinition> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        loadRegions()
    }

    fun all(): List<OfflineRegionDefinition> = regions

    /**
     * A linear scan where the first region with the id wins; an unknown id throws
     * IllegalStateException.
     */
    fun require(regionId: String): OfflineRegionDefinition =
        regions.firstOrNull { it.id == regionId }
            ?: error("Unknown offline region: $regionId")

    private fun loadRegions(): List<OfflineRegionDefinition> {
        val geoJson = context.assets.open(ASSET_PATH).bufferedReader().use { it.readText() }
        val featureCollection = JSONObject(geoJson)
        val features = featureCollection.getJSONArray("features")

        return buildList(features.length()) {
            for (index in 0 until features.length()) {
                val feature = features.getJSONObject(index)
                val properties = feature.getJSONObject("properties")
                add(
                    OfflineRegionDefinition(
                        id = properties.getString("id"),
                        name = properties.getString("name"),
                        osmRelationId = properties.getLong("osm_relation_id"),
                        geometry = parseGeometry(feature.getJSONObject("geometry")),
                    ),
                )
            }
        }
    }

    private fun parseGeometry(geometry: JSONObject): Geometry =
        when (geometry.getString("type")) {
            "Polygon" -> parsePolygon(geometry.getJSONArray("coordinates"))
            "MultiPolygon" -> {
                // Each element is a polygon's own array of rings, so parsePolygon is reused for
                // it.
                val polygons = geometry.getJSONArray("coordinates")
                geometryFactory.createMultiPolygon(
                    Array(polygons.length()) { polygonIndex ->
                        parsePolygon(polygons.getJSONArray(polygonIndex))
                    },
                )
            }
            else -> error("Unsupported region geometry: ${geometry.getString("type")}")
        }

    private fun parsePolygon(rings: JSONArray): Polygon {
        // Ring 0 is the outer boundary and any later rings are holes. An empty rings array throws
        // from getJSONArray(0).
        val shell = parseRing(rings.getJSONArray(0))
        val holes = Array((rings.length() - 1).coerceAtLeast(0)) { ringIndex ->
            parseRing(rings.getJSONArray(ringIndex + 1))
        }
        return geometryFactory.createPolygon(shell, holes)
    }

    private fun parseRing(ring: JSONArray): LinearRing {
        // The extra slot leaves room for the closing point that may be added below.
        val coordinates = ArrayList<Coordinate>(ring.length() + 1)
        for (index in 0 until ring.length()) {
            val point = ring.getJSONArray(index)
            // GeoJSON positions are [longitude, latitude] and map to x and y; any third value is
            // ignored.
            coordinates += Coordinate(point.getDouble(0), point.getDouble(1))
        }
        // JTS rejects unclosed rings, so an open ring gets a copy of its first point added. The
        // equality check compares only x and y.
        if (coordinates.isNotEmpty() && coordinates.first() != coordinates.last()) {
            coordinates += Coordinate(coordinates.first())
        }
        return geometryFactory.createLinearRing(coordinates.toTypedArray())
    }

    companion object {
        const val ASSET_PATH = "regions/russia-central-regions.geojson"
    }
}
