/*
 * Holds one track point with its quality, whether to draw it, and nullable time, distance and
 * speed values.
 */
package ru.privarel.map.data

data class ClassifiedTrackPoint(
    val point: TrackPointEntity,
    val quality: TrackPointQuality,
    val drawable: Boolean,
    val deltaTimeSeconds: Double?,
    val distanceFromPreviousMeters: Double?,
    val calculatedSpeedMps: Double?,
)
