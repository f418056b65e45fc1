/*
 * Probes the trusted origin's current-user endpoint and reports ONLINE or OFFLINE. The client has
 * short timeouts and does not follow redirects, so a slow or redirecting answer counts as
 * unreachable. The request forces the network so a cached reply cannot fake a live server.
 */
package ru.privarel.map.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import ru.privarel.map.UrlPolicy

class ServerReachability(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
) {
    suspend fun check(): ServerStatus = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${UrlPolicy.TRUSTED_ORIGIN}${TrackApi.CURRENT_USER_PATH}")
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val contentType = response.header("Content-Type").orEmpty()
                // 200 and 401 both count, because either means the API itself answered. A
                // logged-out user still proves reachability. A 200 HTML page or a 302 fails this
                // test.
                if ((response.code == 200 || response.code == 401) && contentType.contains("application/json")) {
                    // peekBody reads at most 16 KiB without consuming the body. Only a body that
                    // parses as a JSON object counts as ONLINE.
                    runCatching { JSONObject(response.peekBody(16 * 1024).string()) }.fold(
                        onSuccess = { ServerStatus.ONLINE },
                        onFailure = { ServerStatus.OFFLINE }
                    )
                } else {
                    ServerStatus.OFFLINE
                }
            }
        } catch (_: IOException) {
            ServerStatus.OFFLINE
        }
    }
}
