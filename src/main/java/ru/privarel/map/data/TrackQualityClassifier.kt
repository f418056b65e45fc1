package ru.privarel.map.data

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Measures each point against the previous drawable point and sorts it into GOOD, LOW_ACCURACY or
 * OUTLIER. Outliers are not drawable, so the next point is measured against the last good one.
 */
object TrackQualityClassifier {
    /** Faster than this (about 200 km/h) is not a person on the ground. */
    private const val MAX_GROUND_SPEED_MPS = 55.0
    /** The recording service's first-fix accuracy limit. */
    private const val LOW_ACCURACY_METERS = 40.0
    private const val EARTH_RADIUS_METERS = 6_371_008.8

    fun classify(points: List<TrackPointEntity>): List<ClassifiedTrackPoint> {
        var previous: TrackPointEntity? = null
        return points.map { point ->
            val reference = previous
            val deltaTimeSeconds = reference?.let { (point.recordedAtEpochMs - it.recordedAtEpochMs) / 1_000.0 }
            val distance = reference?.let { distanceMeters(it, point) }
            val speed = if (distance != null && deltaTimeSeconds != null && deltaTimeSeconds > 0.0) {
                distance / deltaTimeSeconds
            } else {
                null
            }
            val quality = when {
                speed != null && speed > MAX_GROUND_SPEED_MPS -> TrackPointQuality.OUTLIER
                point.accuracy != null && point.accuracy > LOW_ACCURACY_METERS -> TrackPointQuality.LOW_ACCURACY
                else -> TrackPointQuality.GOOD
            }
            val drawable = quality != TrackPointQuality.OUTLIER
            if (drawable) previous = point
            ClassifiedTrackPoint(point, quality, drawable, deltaTimeSeconds, distance, speed)
        }
    }

    fun drawablePoints(points: List<TrackPointEntity>): List<TrackPointEntity> =
        classify(points).filter { it.drawable }.map { it.point }

    /** Great-circle (haversine) distance. */
    private fun distanceMeters(from: TrackPointEntity, to: TrackPointEntity): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(to.longitude - from.longitude)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }
}
