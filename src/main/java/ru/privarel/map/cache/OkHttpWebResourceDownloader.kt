/*
 * Downloads web app resources through the shared fetch helper, adds the cookie the provider
 * returns for that exact URL, and keeps the response charset.
 */
package ru.privarel.map.cache

import okhttp3.OkHttpClient

/**
 * Fetches the web app's shell with the WebView's cookies for the same URL.
 */
class OkHttpWebResourceDownloader(
    private val cookieProvider: (String) -> String?,
    private val client: OkHttpClient = defaultDownloadClient(),
) : WebResourceDownloader {
    override fun download(url: String, requestHeaders: Map<String, String>): DownloadedWebResource {
        val cookie = cookieProvider(url)
        // A null or blank cookie adds nothing; otherwise it is added to the caller's headers,
        // replacing any entry already named exactly "Cookie".
        val headers = if (cookie.isNullOrBlank()) requestHeaders else requestHeaders + ("Cookie" to cookie)
        val (bytes, type) = fetch(client, url, headers)
        return DownloadedWebResource(
            bytes,
            type?.let { "${it.type}/${it.subtype}" } ?: "application/octet-stream",
            type?.charset()?.name(),
        )
    }
}
