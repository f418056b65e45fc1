/*
 * Pairs a tile count with the total size of those tiles in bytes.
 */
package ru.privarel.map.cache

data class MapCacheStats(val tileCount: Int, val totalBytes: Long)
