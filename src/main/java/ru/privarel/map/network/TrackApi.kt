/*
 * Wraps a JSON HTTP API for the user session, tracks and track points behind suspend calls, and
 * implements TrackRemote. Every request goes to UrlPolicy.TRUSTED_ORIGIN plus a path and runs on
 * Dispatchers.IO through one OkHttpClient, whose network interceptor is given the optional
 * NativeSessionStore. Reads go through getJsonAt or getJsonArray and writes through sendJson. Any
 * status these helpers reject becomes an ApiHttpException carrying the code and body text. Sign-in
 * uses a non-redirecting copy of the client and then requires the store to report a session;
 * currentUser binds the returned user id to that store.
 */
package ru.privarel.map.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import ru.privarel.map.SyncDebug
import ru.privarel.map.TrackDebug
import ru.privarel.map.UrlPolicy
import ru.privarel.map.data.IsoTime
import ru.privarel.map.data.TrackEntity
import ru.privarel.map.data.TrackPointEntity
import ru.privarel.map.session.NativeSessionStore

/**
 * The default client has a 20 s connect timeout and a 30 s read timeout; passing a different
 * client replaces all of this, including the session interceptor.
 */
class TrackApi(
    private val nativeSessionStore: NativeSessionStore? = null,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor(CookieSessionInterceptor(nativeSessionStore))
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) : TrackRemote {
    /**
     * Missing id, username or role makes getLong/getString throw JSONException. With a null store
     * the user is still returned, just not bound.
     */
    suspend fun currentUser(): ServerUser = getJson(CURRENT_USER_PATH) { body ->
        ServerUser(body.getLong("id"), body.getString("username"), body.getString("role"))
    }.also { user -> nativeSessionStore?.bindOwner(user.id) }

    suspend fun loginFromExistingWebForm(username: String, password: CharArray) {
        // A blank username or empty password throws IllegalArgumentException before any request is
        // built.
        require(username.isNotBlank() && password.isNotEmpty())
        // FormBody needs a String, so a copy is made. The finally block zeroes the caller's array
        // whether or not building the request throws, so the array is unusable afterwards.
        val passwordText = String(password)
        val request = try {
            Request.Builder()
                .url(url("/auth/login"))
                .post(
                    FormBody.Builder()
                        .add("username", username)
                        .add("password", passwordText)
                        .build(),
                )
                .build()
        } finally {
            password.fill('\u0000')
        }

        SyncDebug.log("native session login started password_stored=false")
        
        // Create a client that DOES NOT follow redirects so we can capture the 303 and its Set-Cookie
        val loginClient = client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

        // The copy made by newBuilder keeps the interceptor and timeouts of the shared client, and
        // only redirect handling differs.
        withContext(Dispatchers.IO) {
            loginClient.newCall(request).execute()
        }.use { response ->
            if (response.code != 303) {
                throw response.toException()
            }
        }
        
        // A 303 is not enough on its own: with no store, or a store that reports no session after
        // the call, login fails with IllegalStateException.
        if (nativeSessionStore == null || !nativeSessionStore.hasSession()) {
            throw IllegalStateException("Server session cookie was not received")
        }
        SyncDebug.log("native session login response=303 secure_session_exists=true")
    }

    override suspend fun listTracks(
        limit: Int,
        offset: Int,
    ): List<ServerTrack> {
        // Example: limit=50, offset=100 requests /api/tracks?limit=50&offset=100, and HttpUrl
        // encodes the values.
        require(limit in 1..100)
        require(offset >= 0)
        val url = url(TRACKS_PATH).toHttpUrl().newBuilder()
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("offset", offset.toString())
            .build()
        return getJsonArray(url.toString(), ::parseTrack)
    }

    /**
     * ended_at is left out entirely, not sent as null, while the track has no end time. The
     * server's copy is parsed and returned.
     */
    override suspend fun createTrack(track: TrackEntity): ServerTrack = sendJson(
        "POST",
        TRACKS_PATH,
        JSONObject()
            .put("client_id", track.clientId)
            .put("name", track.name)
            .put("comment", track.comment)
            .put("started_at", IsoTime.format(track.startedAtEpochMs))
            .apply {
                track.endedAtEpochMs?.let { put("ended_at", IsoTime.format(it)) }
            },
        ::parseTrack,
    )

    /**
     * PATCH carries the name, comment and computed statistics. client_id and started_at are never
     * changed here.
     */
    override suspend fun updateTrack(
        serverId: Long,
        track: TrackEntity,
    ) = sendJson(
        "PATCH",
        "$TRACKS_PATH/$serverId",
        JSONObject()
            .put("name", track.name)
            .put("comment", track.comment)
            .put("distance_meters", track.distanceMeters)
            .put("duration_seconds", track.durationSeconds)
            .put("average_speed", track.averageSpeed)
            .put("max_speed", track.maxSpeed)
            .apply { track.endedAtEpochMs?.let { put("ended_at", IsoTime.format(it)) } },
        ::parseTrack,
    )

    override suspend fun deleteTrack(serverId: Long) {
        val request = Request.Builder().url(url("$TRACKS_PATH/$serverId")).delete().build()
        // Only 204 is accepted; any other code, including 200, throws ApiHttpException.
        execute(request).use { response -> if (response.code != 204) throw response.toException() }
    }

    override suspend fun uploadPoints(
        serverId: Long,
        points: List<TrackPointEntity>,
    ): BatchResult {
        // A batch holds 1 to 500 points. This check also keeps first() and last() in the log lines
        // below from throwing on an empty list.
        require(points.isNotEmpty() && points.size <= 500)
        // Used to compute duration_ms in both the success and failure log lines.
        val sentAtEpochMs = System.currentTimeMillis()
        TrackDebug.log(
            "API send time=$sentAtEpochMs " +
                "endpoint=$TRACKS_PATH/{id}/points/batch count=${points.size} " +
                "first_sequence=${points.first().sequenceNumber} " +
                "last_sequence=${points.last().sequenceNumber}",
        )
        SyncDebug.log(
            "send local_points=${points.size} " +
                "first_sequence=${points.first().sequenceNumber} " +
                "last_sequence=${points.last().sequenceNumber}",
        )
        // Points are sent in list order. altitude, accuracy and speed are omitted when null, and
        // recorded_at is formatted from epoch milliseconds by IsoTime.
        val array = JSONArray()
        points.forEach { point ->
            array.put(
                JSONObject()
                    .put("sequence_number", point.sequenceNumber)
                    .put("latitude", point.latitude)
                    .put("longitude", point.longitude)
                    .put("recorded_at", IsoTime.format(point.recordedAtEpochMs))
                    .apply {
                        point.altitude?.let { put("altitude", it) }
                        point.accuracy?.let { put("accuracy", it) }
                        point.speed?.let { put("speed", it) }
                    },
            )
        }
        return try {
            sendJson("POST", "$TRACKS_PATH/$serverId/points/batch", JSONObject().put("points", array)) {
                // accepted, duplicates and last_sequence_number must all be present as integers,
                // or JSONException is thrown and logged by the catch below.
                BatchResult(it.getInt("accepted"), it.getInt("duplicates"), it.getInt("last_sequence_number"))
            }.also { result ->
                val responseAtEpochMs = System.currentTimeMillis()
                TrackDebug.log(
                    "API response time=$responseAtEpochMs " +
                        "duration_ms=${responseAtEpochMs - sentAtEpochMs} " +
                        "accepted=${result.accepted} duplicates=${result.duplicates} " +
                        "last_sequence=${result.lastSequenceNumber}",
                )
                SyncDebug.log(
                    "response accepted=${result.accepted} duplicates=${result.duplicates} " +
                        "last_sequence=${result.lastSequenceNumber}",
                )
            }
        } catch (error: Exception) {
            // Only the exception class name is logged, and the same exception is rethrown, so
            // callers still see ApiHttpException or the I/O error.
            val failedAtEpochMs = System.currentTimeMillis()
            TrackDebug.log(
                "API response time=$failedAtEpochMs " +
                    "duration_ms=${failedAtEpochMs - sentAtEpochMs} " +
                    "failed=${error::class.java.simpleName}",
            )
            SyncDebug.log("error type=${error::class.java.simpleName}")
            throw error
        }
    }

    override suspend fun listPoints(
        serverId: Long,
        afterSequence: Int,
        limit: Int,
    ): List<ServerTrackPoint> {
        // -1 is the lowest allowed value, and at most 1000 points come back per call. Example:
        // after_sequence=-1&limit=1000.
        require(afterSequence >= -1)
        require(limit in 1..1000)
        val url = url("$TRACKS_PATH/$serverId/points").toHttpUrl().newBuilder()
            .addQueryParameter("after_sequence", afterSequence.toString())
            .addQueryParameter("limit", limit.toString())
            .build()
        return getJsonArray(url.toString(), ::parsePoint)
    }

    private suspend fun <T> getJson(
        path: String,
        parser: (JSONObject) -> T,
    ): T = getJsonAt(url(path), parser)

    private suspend fun <T> getJsonAt(
        requestUrl: String,
        parser: (JSONObject) -> T,
    ): T {
        val request = Request.Builder().url(requestUrl).get().build()
        return execute(request).use { response ->
            if (!response.isSuccessful) throw response.toException()
            // A missing or empty body becomes "", which JSONObject rejects, so an empty 2xx reply
            // fails with JSONException.
            parser(JSONObject(response.body?.string().orEmpty()))
        }
    }

    private suspend fun <T> getJsonArray(
        requestUrl: String,
        parser: (JSONObject) -> T,
    ): List<T> {
        val request = Request.Builder().url(requestUrl).get().build()
        return execute(request).use { response ->
            if (!response.isSuccessful) throw response.toException()
            val array = JSONArray(response.body?.string().orEmpty())
            // Elements are parsed in array order; any element that is not an object throws
            // JSONException.
            List(array.length()) { index -> parser(array.getJSONObject(index)) }
        }
    }

    private suspend fun <T> sendJson(
        method: String,
        path: String,
        json: JSONObject,
        parser: (JSONObject) -> T,
    ): T {
        // The body is serialized as UTF-8 JSON. The method string is passed straight to OkHttp,
        // which needs a body for POST and PATCH.
        val body = json.toString().toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder().url(url(path)).method(method, body).build()
        return execute(request).use { response ->
            if (!response.isSuccessful) throw response.toException()
            parser(JSONObject(response.body?.string().orEmpty()))
        }
    }

    /**
     * execute() blocks, so it runs on the IO dispatcher. The caller owns the returned Response and
     * must close it, which every caller here does with use.
     */
    private suspend fun execute(request: Request): Response = withContext(Dispatchers.IO) {
        client.newCall(request).execute()
    }

    /**
     * Reading the body consumes it, so this is only called once the body has not yet been read.
     * The code alone is kept if the body is absent.
     */
    private fun Response.toException(): ApiHttpException =
        ApiHttpException(code, body?.string().orEmpty())

    /**
     * Every field except ended_at is required, and a missing key throws JSONException.
     */
    private fun parseTrack(body: JSONObject) = ServerTrack(
        id = body.getLong("id"),
        clientId = body.getString("client_id"),
        name = body.getString("name"),
        comment = body.getString("comment"),
        startedAt = body.getString("started_at"),
        endedAt = body.optNullableString("ended_at"),
        distanceMeters = body.getDouble("distance_meters"),
        durationSeconds = body.getLong("duration_seconds"),
        averageSpeed = body.getDouble("average_speed"),
        maxSpeed = body.getDouble("max_speed"),
        pointsCount = body.getInt("points_count"),
        createdAt = body.getString("created_at"),
        updatedAt = body.getString("updated_at"),
    )

    /**
     * altitude, accuracy and speed may be missing or JSON null; the other fields are required.
     */
    private fun parsePoint(body: JSONObject) = ServerTrackPoint(
        id = body.getLong("id"),
        trackId = body.getLong("track_id"),
        sequenceNumber = body.getInt("sequence_number"),
        latitude = body.getDouble("latitude"),
        longitude = body.getDouble("longitude"),
        altitude = body.optNullableDouble("altitude"),
        accuracy = body.optNullableDouble("accuracy"),
        speed = body.optNullableDouble("speed"),
        recordedAt = body.getString("recorded_at"),
    )

    /**
     * Both a missing key and an explicit JSON null map to Kotlin null, so a JSON null is never
     * turned into a string.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) getString(name) else null

    private fun JSONObject.optNullableDouble(name: String): Double? =
        if (has(name) && !isNull(name)) getDouble(name) else null

    /**
     * Plain concatenation, so a path must begin with "/". For example, "/api/tracks/42" is
     * appended to the origin.
     */
    private fun url(path: String): String =
        UrlPolicy.TRUSTED_ORIGIN + path

    companion object {
        /**
         * Public, unlike the other paths.
         */
        const val CURRENT_USER_PATH = "/api/auth/me"
        private const val TRACKS_PATH = "/api/tracks"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
