/*
 * Counts of tracks and points, in that order, for the sync queue.
 */
package ru.privarel.map.data

data class SyncQueueSummary(
    val tracks: Int,
    val points: Int
)
