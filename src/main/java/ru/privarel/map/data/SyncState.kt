/*
 * String values for the tracks syncState column; PENDING equals SYNC_PENDING.
 */
package ru.privarel.map.data

object SyncState {
    const val LOCAL_ONLY = "LOCAL_ONLY"
    const val SYNC_PENDING = "SYNC_PENDING"
    const val SYNCED = "SYNCED"
    const val SYNC_ERROR = "SYNC_ERROR"
    const val PENDING = SYNC_PENDING
}
