/*
 * Pairs a region's identity with its geometry and a prepared copy, built once at construction, for
 * repeated spatial tests.
 */
package ru.privarel.map.cache

import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.prep.PreparedGeometry
import org.locationtech.jts.geom.prep.PreparedGeometryFactory

internal class OfflineRegionDefinition(
    val id: String,
    val name: String,
    val osmRelationId: Long,
    val geometry: Geometry,
) {
    val preparedGeometry: PreparedGeometry = PreparedGeometryFactory.prepare(geometry)
}
