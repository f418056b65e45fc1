/*
 * Stand-in for the project's server, which can't be had here: the login, the session, tracks and
 * their points, the web app's shell and the tile hosts the app accepts, all kept in memory and
 * computed from what the app sends. HTTPS on 127.0.0.1:443 with target/stub-server.p12; the app
 * reaches it through the hosts file and trust store that the build hands the JVM.
 */
package ru.privarel.map.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private const val SESSION_COOKIE = "privarel_map_session"
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private val random = SecureRandom()

    private class User(val id: Long, val username: String, val password: String, val role: String)

    private val users = File(baseDir(), "stubs/host/users.txt").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .mapIndexed { index, line -> line.split(':').let { User(index + 1L, it[0], it[1], it[2]) } }
    private val sessions = HashMap<String, User>()
    private val tracks = LinkedHashMap<Long, JSONObject>()
    private val trackOwners = HashMap<Long, Long>()
    private val points = HashMap<Long, java.util.TreeMap<Int, JSONObject>>()
    private var nextTrackId = 1L
    private var nextPointId = 1L
    private var server: HttpsServer? = null

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("java.awt.headless", "true")
        start()
        println("Server stand-in on https://127.0.0.1:443 (maps.service.example); Ctrl+C stops it")
        Thread.currentThread().join()
    }

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "stubpass".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(baseDir(), "target/stub-server.p12").inputStream().use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun baseDir(): File = File(System.getProperty("privarel.project.dir", "."))

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        when {
            host == "tile.openstreetmap.org" -> tile(exchange, Regex("""/(\d+)/(\d+)/(\d+)\.png""").matchEntire(path)?.groupValues?.let { listOf(it[1], it[2], it[3]) })
            host == "server.arcgisonline.com" -> tile(exchange, Regex(""".*/MapServer/tile/(\d+)/(\d+)/(\d+)""").matchEntire(path)?.groupValues?.let { listOf(it[1], it[3], it[2]) })
            path == "/" -> send(exchange, 200, "text/html; charset=utf-8", SHELL_HTML)
            path == "/static/app.js" -> send(exchange, 200, "application/javascript; charset=utf-8", APP_JS)
            path == "/auth/login" && exchange.requestMethod == "POST" -> login(exchange)
            path == "/auth/login" -> send(exchange, 200, "text/html; charset=utf-8", SHELL_HTML)
            path == "/auth/logout" -> {
                synchronized(this) { sessionToken(exchange)?.let(sessions::remove) }
                exchange.responseHeaders.add("Location", "/")
                send(exchange, 303, "text/plain", "")
            }
            // Like the real server, a request it can't process (a missing field, a timestamp it
            // can't read) ends in a 500.
            path.startsWith("/api/") -> runCatching { api(exchange, path) }
                .onFailure { json(exchange, 500, JSONObject().put("detail", "Internal Server Error")) }
            else -> send(exchange, 404, "text/plain", "Not found")
        }
    }

    private fun login(exchange: HttpExchange) {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val user = users.firstOrNull { it.username == form["username"] && it.password == form["password"] }
        if (user == null) {
            send(exchange, 401, "text/html; charset=utf-8", SHELL_HTML)
            return
        }
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        synchronized(this) { sessions[token] = user }
        exchange.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=$token; Path=/")
        exchange.responseHeaders.add("Location", "/")
        send(exchange, 303, "text/plain", "")
    }

    private fun sessionToken(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')

    @Synchronized
    private fun api(exchange: HttpExchange, path: String) {
        val user = sessionToken(exchange)?.let(sessions::get)
            ?: return json(exchange, 401, JSONObject().put("detail", "Not authenticated"))
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val method = exchange.requestMethod
        val segments = path.removePrefix("/api/").split('/')
        val trackId = segments.getOrNull(1)?.toLongOrNull()
        val track = trackId?.takeIf { trackOwners[it] == user.id }?.let(tracks::get)
        when {
            path == "/api/auth/me" -> json(exchange, 200, JSONObject().put("id", user.id).put("username", user.username).put("role", user.role))
            path == "/api/tracks" && method == "GET" -> {
                val own = tracks.values.filter { trackOwners[it.getLong("id")] == user.id }
                val offset = query["offset"]?.toInt() ?: 0
                val limit = query["limit"]?.toInt() ?: 100
                json(exchange, 200, JSONArray(own.drop(offset).take(limit).map(::withCount)))
            }
            path == "/api/tracks" && method == "POST" -> {
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val existing = tracks.values.firstOrNull {
                    trackOwners[it.getLong("id")] == user.id && it.getString("client_id") == body.getString("client_id")
                }
                if (existing != null) return json(exchange, 200, withCount(existing))
                val now = iso.format(Instant.now())
                val created = JSONObject()
                    .put("id", nextTrackId++)
                    .put("client_id", body.getString("client_id"))
                    .put("name", body.optString("name"))
                    .put("comment", body.optString("comment"))
                    .put("started_at", iso.format(Instant.parse(body.getString("started_at"))))
                    .put("ended_at", body.opt("ended_at") ?: JSONObject.NULL)
                    .put("distance_meters", 0.0).put("duration_seconds", 0).put("average_speed", 0.0).put("max_speed", 0.0)
                    .put("created_at", now).put("updated_at", now)
                tracks[created.getLong("id")] = created
                trackOwners[created.getLong("id")] = user.id
                json(exchange, 201, withCount(created))
            }
            track == null -> json(exchange, 404, JSONObject().put("detail", "Track not found"))
            segments.size == 2 && method == "PATCH" -> {
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                listOf("name", "comment", "distance_meters", "duration_seconds", "average_speed", "max_speed", "ended_at")
                    .filter(body::has).forEach { track.put(it, body.get(it)) }
                track.put("updated_at", iso.format(Instant.now()))
                json(exchange, 200, withCount(track))
            }
            segments.size == 2 && method == "DELETE" -> {
                tracks.remove(trackId)
                trackOwners.remove(trackId)
                points.remove(trackId)
                send(exchange, 204, "text/plain", "")
            }
            segments.getOrNull(2) == "points" && segments.getOrNull(3) == "batch" && method == "POST" -> {
                val stored = points.getOrPut(trackId) { java.util.TreeMap() }
                val sent = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).getJSONArray("points")
                var accepted = 0
                for (index in 0 until sent.length()) {
                    val point = sent.getJSONObject(index)
                    val sequence = point.getInt("sequence_number")
                    if (sequence in stored) continue
                    stored[sequence] = JSONObject(point.toString()).put("id", nextPointId++).put("track_id", trackId)
                    accepted++
                }
                track.put("updated_at", iso.format(Instant.now()))
                json(exchange, 200, JSONObject().put("accepted", accepted).put("duplicates", sent.length() - accepted)
                    .put("last_sequence_number", if (stored.isEmpty()) -1 else stored.lastKey()))
            }
            segments.getOrNull(2) == "points" && method == "GET" -> {
                val after = query["after_sequence"]?.toInt() ?: -1
                val limit = query["limit"]?.toInt() ?: 1000
                json(exchange, 200, JSONArray((points[trackId]?.tailMap(after, false)?.values.orEmpty()).take(limit)))
            }
            else -> json(exchange, 405, JSONObject().put("detail", "Method not allowed"))
        }
    }

    private fun withCount(track: JSONObject): JSONObject =
        JSONObject(track.toString()).put("points_count", points[track.getLong("id")]?.size ?: 0)

    /** A PNG drawn for the requested tile, its colour taken from z/x/y. */
    private fun tile(exchange: HttpExchange, zxy: List<String>?) {
        if (zxy == null) return send(exchange, 404, "text/plain", "Not found")
        val (z, x, y) = zxy.map { it.toInt() }
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            // The public OpenStreetMap and ArcGIS tile servers return rendered map imagery. Here
            // each 256×256 tile is a flat colour derived from z, x and y, with its coordinates
            // drawn on it. For example, z=2, x=1, y=3 gives RGB(89, 189, 120).
            color = Color((x * 37 + z * 11) % 200 + 30, (y * 53) % 200 + 30, 120)
            fillRect(0, 0, 256, 256)
            color = Color.WHITE
            drawString("$z/$x/$y", 12, 128)
            dispose()
        }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun json(exchange: HttpExchange, status: Int, body: Any) = send(exchange, status, "application/json", body.toString())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private const val SHELL_HTML = """<!doctype html>
<html lang="ru"><head><meta charset="utf-8"><title>PrivaRel</title><script src="/static/app.js"></script></head>
<body><div id="map"></div>
<form action="/auth/login" method="post"><input name="username"><input name="password" type="password"><button>Войти</button></form>
</body></html>
"""

    private const val APP_JS = """window.privarelAuthState = 'loading';
fetch('/api/auth/me', {credentials: 'include'}).then(function(r) { return r.ok ? r.json() : null; }).then(function(user) {
  window.currentUser = user; window.privarelAuthState = user ? 'authenticated' : 'anonymous';
  window.dispatchEvent(new CustomEvent('privarel:auth-changed'));
});
"""
}
