/*
 * Holds a tile's raw bytes with its MIME type and optional content encoding.
 */
package ru.privarel.map.cache

data class DownloadedTile(val bytes: ByteArray, val mimeType: String, val encoding: String? = null)
