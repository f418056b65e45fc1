/*
 * Keeps a fixed in-memory list of cities and turns a city plus a radius into a circular coverage
 * region. find looks a city up by id, and require throws when none matches. coverage converts
 * kilometres to degrees and builds a closed 97-point JTS polygon, returned as an
 * OfflineRegionDefinition with the city's id and name.
 */
package ru.privarel.map.cache

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class OfflineCityCatalog {
    /**
     * Ids must be unique, because find returns the first match.
     */
    private val cities = listOf(
        OfflineCityDefinition("moscow", "Москва", 55.7558, 37.6173),
        OfflineCityDefinition("kolomna", "Коломна", 55.0794, 38.7783),
        OfflineCityDefinition("elektrostal", "Электросталь", 55.7847, 38.4447),
        OfflineCityDefinition("noginsk", "Ногинск", 55.8545, 38.4418),
        OfflineCityDefinition("orekhovo_zuevo", "Орехово-Зуево", 55.8058, 38.9816),
        OfflineCityDefinition("sergiev_posad", "Сергиев Посад", 56.3000, 38.1336),
        OfflineCityDefinition("dmitrov", "Дмитров", 56.3442, 37.5200),
        OfflineCityDefinition("vladimir", "Владимир", 56.1291, 40.4075),
        OfflineCityDefinition("yuryev_polsky", "Юрьев-Польский", 56.4993, 39.6803),
        OfflineCityDefinition("alexandrov", "Александров", 56.3978, 38.7270),
        OfflineCityDefinition("kirzhach", "Киржач", 56.1489, 38.8637),
        OfflineCityDefinition("kolchugino", "Кольчугино", 56.2992, 39.3839),
        OfflineCityDefinition("ivanovo", "Иваново", 57.0003, 40.9739),
        OfflineCityDefinition("shuya", "Шуя", 56.8561, 41.3808),
        OfflineCityDefinition("yaroslavl", "Ярославль", 57.6261, 39.8845),
        OfflineCityDefinition("ryazan", "Рязань", 54.6296, 39.7419),
        OfflineCityDefinition("tver", "Тверь", 56.8587, 35.9176),
        OfflineCityDefinition("shatura", "Шатура", 55.5777, 39.5444),
        OfflineCityDefinition("voskresensk", "Воскресенск", 55.3228, 38.6734),
    )

    fun all(): List<OfflineCityDefinition> = cities

    fun find(id: String): OfflineCityDefinition? = cities.firstOrNull { it.id == id }

    /**
     * Throws IllegalStateException for an unknown id, where find returns null.
     */
    fun require(id: String): OfflineCityDefinition = find(id) ?: error("Unknown offline city: $id")

    fun coverage(city: OfflineCityDefinition, radiusKm: Int): OfflineRegionDefinition {
        // The name is fully qualified because this class's own require(id) would otherwise be
        // chosen. A radius outside the set, such as 15, throws IllegalArgumentException.
        kotlin.require(radiusKm in SUPPORTED_RADII_KM)

        // An Int divided by a Double gives degrees; for example, 20 km is about 0.1797 degrees of
        // latitude.
        val radiusLatDeg = radiusKm / KM_PER_LATITUDE_DEGREE
        // A longitude degree shrinks with latitude; the clamp keeps the divisor positive near the poles.
        val radiusLonDeg = radiusKm / (KM_PER_LATITUDE_DEGREE * cos(Math.toRadians(city.latitude))).coerceAtLeast(0.01)

        // With CIRCLE_SEGMENTS + 1 points, index 96 falls on angle 2π and lands back on the first
        // point, so the ring closes. For Moscow at 20 km, the longitude half-width is about 20 /
        // (111.32 × 0.563) ≈ 0.319 degrees against 0.180 for latitude, so the shape is an ellipse
        // in degrees.
        val coordinates = Array(CIRCLE_SEGMENTS + 1) { index ->
            val angle = 2.0 * PI * index / CIRCLE_SEGMENTS
            // x is longitude and y is latitude, the same order as the GeoJSON regions.
            Coordinate(
                city.longitude + cos(angle) * radiusLonDeg,
                city.latitude + sin(angle) * radiusLatDeg,
            )
        }

        return OfflineRegionDefinition(
            id = city.id,
            name = city.name,
            osmRelationId = 0L,
            geometry = GeometryFactory().createPolygon(coordinates),
        )
    }

    companion object {
        const val DEFAULT_RADIUS_KM = 20
        val SUPPORTED_RADII_KM = setOf(5, 10, 20, 30, 50)

        private const val KM_PER_LATITUDE_DEGREE = 111.32
        private const val CIRCLE_SEGMENTS = 96
    }
}
