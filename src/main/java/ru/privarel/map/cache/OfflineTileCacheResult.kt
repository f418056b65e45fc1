/*
 * Enumerates the three outcomes a tile cache request can report.
 */
package ru.privarel.map.cache

enum class OfflineTileCacheResult {
    FRESH_CACHE_HIT,
    DOWNLOADED,
    FAILED,
}
