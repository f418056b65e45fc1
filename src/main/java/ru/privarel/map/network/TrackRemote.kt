/*
 * Server-side operations for syncing tracks: list, create, update and delete tracks by server id,
 * page a track's points after a sequence number, and upload local points for a BatchResult.
 */
package ru.privarel.map.network

import ru.privarel.map.data.TrackEntity
import ru.privarel.map.data.TrackPointEntity

interface TrackRemote {
    suspend fun listTracks(limit: Int = 100, offset: Int = 0): List<ServerTrack>
    suspend fun createTrack(track: TrackEntity): ServerTrack
    suspend fun updateTrack(serverId: Long, track: TrackEntity): ServerTrack
    suspend fun listPoints(serverId: Long, afterSequence: Int = -1, limit: Int = 1000): List<ServerTrackPoint>
    suspend fun uploadPoints(serverId: Long, points: List<TrackPointEntity>): BatchResult
    suspend fun deleteTrack(serverId: Long)
}
