/*
 * Holds one track point, tied to its track by ownerUserId and trackClientId and ordered by
 * sequenceNumber; uploaded starts false.
 */
package ru.privarel.map.data

data class TrackPointEntity(
    val ownerUserId: Long,
    val trackClientId: String,
    val sequenceNumber: Int,
    val serverId: Long? = null,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
    val accuracy: Double? = null,
    val speed: Double? = null,
    val recordedAtEpochMs: Long,
    val uploaded: Boolean = false,
)
