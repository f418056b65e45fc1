/*
 * Holds one track record: timestamps stay as strings, endedAt may be null, and distance, duration
 * and speeds are numbers.
 */
package ru.privarel.map.network

data class ServerTrack(
    val id: Long,
    val clientId: String,
    val name: String,
    val comment: String,
    val startedAt: String,
    val endedAt: String?,
    val distanceMeters: Double,
    val durationSeconds: Long,
    val averageSpeed: Double,
    val maxSpeed: Double,
    val pointsCount: Int,
    val createdAt: String,
    val updatedAt: String
)
