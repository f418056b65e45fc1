/*
 * Bundles accepted and duplicate counts with a last sequence number.
 */
package ru.privarel.map.network

data class BatchResult(
    val accepted: Int,
    val duplicates: Int,
    val lastSequenceNumber: Int
)
