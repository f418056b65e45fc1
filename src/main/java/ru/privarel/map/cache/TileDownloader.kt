/*
 * Fetches one tile by URL with the given headers and reports failure through IOException.
 */
package ru.privarel.map.cache

import java.io.IOException

public fun interface TileDownloader {
    @Throws(IOException::class)
    public fun download(
        url: String,
        requestHeaders: Map<String, String>
    ): DownloadedTile
}
