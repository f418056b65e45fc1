/*
 * Downloads map tiles with OkHttp: download passes the work to the shared fetch helper and reduces
 * the response's media type to a type/subtype string, falling back to application/octet-stream.
 * fetch and defaultDownloadClient are shared with the web resource downloader.
 */
package ru.privarel.map.cache

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpTileDownloader(
    private val client: OkHttpClient = defaultDownloadClient(),
) : TileDownloader {
    override fun download(url: String, requestHeaders: Map<String, String>): DownloadedTile {
        val (bytes, type) = fetch(client, url, requestHeaders)
        // Parameters such as charset are dropped, so "image/png; charset=x" becomes "image/png".
        return DownloadedTile(bytes, type?.let { "${it.type}/${it.subtype}" } ?: "application/octet-stream")
    }
}

internal fun defaultDownloadClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

/**
 * GET with the WebView's headers. OkHttp negotiates and undoes compression itself, so the
 * caller's Accept-Encoding is not forwarded and the bytes come back plain.
 */
internal fun fetch(client: OkHttpClient, url: String, headers: Map<String, String>): Pair<ByteArray, MediaType?> {
    val request = Request.Builder().url(url).apply {
        headers.forEach { (name, value) ->
            if (!name.equals("Accept-Encoding", ignoreCase = true)) header(name, value)
        }
    }.build()
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body ?: throw IOException("No body")
        // bytes() reads the whole body into memory before use closes the response.
        return body.bytes() to body.contentType()
    }
}
