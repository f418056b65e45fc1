/*
 * Track point as the server returns it; altitude, accuracy and speed may be absent, and the time
 * is text.
 */
package ru.privarel.map.network

data class ServerTrackPoint(
    val id: Long,
    val trackId: Long,
    val sequenceNumber: Int,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,
    val accuracy: Double?,
    val speed: Double?,
    val recordedAt: String,
)
