/*
 * Holds a web resource's bytes, MIME type and optional content encoding.
 */
package ru.privarel.map.cache

data class DownloadedWebResource(val bytes: ByteArray, val mimeType: String, val encoding: String? = null)
