/*
 * Fetches a web resource with headers, throwing IOException or URISyntaxException on failure.
 */
package ru.privarel.map.cache

import java.io.IOException
import java.net.URISyntaxException

public fun interface WebResourceDownloader {
    @Throws(IOException::class, URISyntaxException::class)
    public fun download(
        url: String,
        requestHeaders: Map<String, String>
    ): DownloadedWebResource
}
