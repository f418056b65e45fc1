/*
 * Generates placeholder map tiles locally for one debug URL pattern instead of fetching them.
 * download checks the URL with matches, waits 60 ms, paints a 256×256 bitmap with a warning label
 * and the tile path, and returns it as PNG bytes in a DownloadedTile.
 */
package ru.privarel.map.cache

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream

internal object DebugTileProvider {
    const val enabled: Boolean = true

    fun matches(url: String): Boolean {
        // Only zoom levels 12 and 13 match, so a URL such as ".../tiles/14/1/2.png" makes download
        // return null.
        return Regex("""https://privarel-debug\.invalid/tiles/(12|13)/[0-9]+/[0-9]+\.png""").matches(url)
    }

    fun download(url: String): DownloadedTile? {
        if (!matches(url)) return null
        Thread.sleep(60)
        val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        try {
            Canvas(bitmap).apply {
                drawColor(Color.rgb(28, 65, 47))
                Paint().apply {
                    color = Color.YELLOW
                    textSize = 20f
                }.also {
                    drawText("DEBUG / NOT A MAP", 12f, 80f, it)
                    drawText(url.substringAfter("/tiles/"), 12f, 120f, it)
                }
            }
            return ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                DownloadedTile(stream.toByteArray(), "image/png")
            }
        } finally {
            // Runs even if drawing or compression throws, releasing the bitmap's pixel memory.
            bitmap.recycle()
        }
    }
}
