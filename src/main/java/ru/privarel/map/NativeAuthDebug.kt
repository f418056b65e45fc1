/*
 * Logs sign-in diagnostics under one tag once initialize finds the app debuggable. It also offers
 * helpers that report cookie presence and strip URLs to a shorter form before logging.
 */
package ru.privarel.map

import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager

internal object NativeAuthDebug {
    const val TAG = "PRIVAREL_NATIVE_AUTH"

    @Volatile
    private var enabled = false

    fun initialize(context: Context) {
        enabled = (context.applicationInfo.flags and FLAG_DEBUGGABLE) != 0
    }

    fun log(message: String) {
        if (enabled) Log.i(TAG, message)
    }

    fun logCookieState(
        source: String,
        url: String = UrlPolicy.START_URL,
        cookieManager: CookieManager = CookieManager.getInstance(),
    ): Boolean {
        // A CookieManager exception counts as false rather than propagating, so a failure reads
        // the same as no cookie.
        val hasCookies = runCatching { cookieManager.hasCookies() }.getOrDefault(false)
        val cookieExists = runCatching {
            cookieManager.getCookie(url)?.isNotBlank() == true
        }.getOrDefault(false)
        log("$source CookieManager.hasCookies()=$hasCookies cookie exists=$cookieExists")
        // Returns the per-URL result, not hasCookies, and returns it even when logging is
        // disabled.
        return cookieExists
    }

    fun safeUrl(url: String): String = runCatching {
        Uri.parse(url).buildUpon().clearQuery().fragment(null).build().toString()
    }.getOrDefault("<invalid URL>")
}
