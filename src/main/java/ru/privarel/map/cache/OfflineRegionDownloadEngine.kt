/*
 * Walks a sequence of tiles, caches each one through the supplied callback, and records newly
 * cached tiles as membership in batches of flushSize. Before each tile it checks the cancellation
 * callback. Any pending batch is flushed before returning, whether the run was cancelled or
 * finished. Progress is reported only when the whole percentage changes. The final status is
 * COMPLETE only when no tile failed and completed equals total; otherwise it is RETRY.
 */
package ru.privarel.map.cache

internal class OfflineRegionDownloadEngine(
    private val cacheTile: (TileCoordinate) -> OfflineTileCacheResult,
    private val persistMembership: (List<TileCoordinate>) -> Unit,
    private val isCancelled: () -> Boolean,
    private val onProgress: (completed: Long, total: Long) -> Unit,
    private val flushSize: Int = 100,
) {
    fun run(
        tiles: Sequence<TileCoordinate>,
        total: Long,
        existingMembership: Set<TileCoordinate>,
    ): Outcome {
        require(total >= 0)
        // Deduplication starts from the membership that is already stored, so
        // tiles recorded earlier are not persisted again.
        val committedMembership = existingMembership.toMutableSet()
        val pendingMembership = ArrayList<TileCoordinate>(flushSize)
        var completed = 0L
        var failed = 0
        var lastPercent = -1

        fun flush() {
            if (pendingMembership.isEmpty()) return
            persistMembership(pendingMembership.toList())
            // Adding the tiles to committedMembership after persisting them stops a tile that
            // repeats later in the sequence from being queued again.
            committedMembership += pendingMembership
            pendingMembership.clear()
        }

        for (tile in tiles) {
            if (isCancelled()) {
                flush()
                return Outcome(Status.CANCELLED, completed, failed)
            }

            when (val result = cacheTile(tile)) {
                OfflineTileCacheResult.FAILED -> failed += 1
                OfflineTileCacheResult.FRESH_CACHE_HIT,
                OfflineTileCacheResult.DOWNLOADED,
                -> {
                    completed += 1
                    if (tile !in committedMembership) {
                        pendingMembership += tile
                    }
                    // The size check runs after every success. With flushSize 100, the hundredth
                    // new tile triggers persistence, while tiles already stored never grow the
                    // batch.
                    if (pendingMembership.size >= flushSize) flush()
                }
            }

            // Progress is reported only when the whole percentage changes.
            // Failed tiles do not count toward completion.
            val percent = if (total == 0L) 100 else ((completed * 100L) / total).toInt().coerceIn(0, 100)
            // With total 300, the first tile moves the percentage from -1 to 0 and reports,
            // completed 2 stays at 0 and is silent, and completed 3 reaches 1 and reports again.
            if (percent != lastPercent) {
                lastPercent = percent
                onProgress(completed, total)
            }
        }
        flush()
        // With total 10, ten successes and no failures give COMPLETE. Nine successes plus one
        // failure, or a sequence shorter than total, give RETRY.
        val status = if (failed == 0 && completed == total) Status.COMPLETE else Status.RETRY
        return Outcome(status, completed, failed)
    }

    data class Outcome(val status: Status, val completed: Long, val failures: Int)

    enum class Status { COMPLETE, CANCELLED, RETRY }
}
