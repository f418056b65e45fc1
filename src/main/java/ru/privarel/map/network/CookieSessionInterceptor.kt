/*
 * Attaches a Cookie header to each OkHttp request and copies cookies from each response back into
 * storage. The header comes from the native session store when it gives a value, and otherwise
 * from the WebView CookieManager for the request URL. Every Set-Cookie from the response goes into
 * CookieManager. The session cookie also goes into the native store, so later requests from either
 * side see the same session.
 */
package ru.privarel.map.network

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.Interceptor
import okhttp3.Response
import ru.privarel.map.NativeAuthDebug
import ru.privarel.map.SyncDebug
import ru.privarel.map.session.NativeSessionStore

class CookieSessionInterceptor(
    private val nativeSessionStore: NativeSessionStore? = null,
    private val cookieManager: CookieManager = CookieManager.getInstance()
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url.toString()
        val secureSessionCookie = nativeSessionStore?.cookieHeader()
        val webCookieManagerCookie = cookieManager.getCookie(url)
        // The store's value wins whenever it is non-null, even if blank. A blank value means no
        // Cookie header is sent at all, with no fallback to CookieManager.
        val cookie = secureSessionCookie ?: webCookieManagerCookie
        NativeAuthDebug.log(
            "native request path=${chain.request().url.encodedPath} " +
                "CookieManager.hasCookies()=${cookieManager.hasCookies()} " +
                "cookie exists=${!cookie.isNullOrBlank()}"
        )
        SyncDebug.log(
            "request path=${chain.request().url.encodedPath} " +
                "secure_session_exists=${secureSessionCookie != null}"
        )
        val request = chain.request().newBuilder().apply {
            if (!cookie.isNullOrBlank()) {
                header("Cookie", cookie)
            }
        }.build()
        val response = chain.proceed(request)
        val setCookies = response.headers("Set-Cookie")
        NativeAuthDebug.log(
            "native response path=${chain.request().url.encodedPath} " +
                "status=${response.code} Set-Cookie exists=${setCookies.isNotEmpty()}"
        )
        // Every Set-Cookie is copied into the WebView CookieManager for this URL. Only
        // privarel_map_session is also saved to the native store.
        setCookies.forEach { setCookie ->
            cookieManager.setCookie(url, setCookie)
            // Parsed against the request URL. A malformed header parses to null and is skipped for
            // the native store, though CookieManager has already taken it.
            val parsedCookie = Cookie.parse(chain.request().url, setCookie)
            if (parsedCookie != null && parsedCookie.name == NativeSessionStore.SESSION_COOKIE_NAME) {
                nativeSessionStore?.save(parsedCookie)
                SyncDebug.log("session response path=${chain.request().url.encodedPath} session_cookie_received=true")
            }
        }
        // Flush runs only when the response set cookies, so unchanged responses cause no disk
        // write.
        if (setCookies.isNotEmpty()) {
            cookieManager.flush()
        }
        return response
    }
}
