/*
 * Serves a WebView's app shell and its static assets from files on disk, so the app can load
 * offline. A request URL is hashed to a key, and each key owns one data file and one JSON metadata
 * file in the cache directory. intercept returns a cached copy younger than maxAgeMs, otherwise
 * downloads, saves and returns a fresh copy, and falls back to an expired copy when that fails. A
 * per-key lock orders requests for one URL, while mutationLock orders every write, eviction and
 * the shell check across keys.
 */
package ru.privarel.map.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import ru.privarel.map.OfflineDebug
import ru.privarel.map.UrlPolicy

/**
 * Clock, network check, downloader and limits are constructor parameters, so they can be replaced
 * without touching the file logic; cookieProvider is only passed on to the default downloader.
 */
class WebAppCacheManager(
    context: Context,
    private val cacheDirectory: File = File(context.filesDir, CACHE_DIRECTORY_NAME),
    private val cookieProvider: (String) -> String? = { null },
    private val downloader: WebResourceDownloader = OkHttpWebResourceDownloader(cookieProvider),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val networkAvailable: () -> Boolean = defaultNetworkCheck(context),
    private val maxAgeMs: Long = MAX_AGE_MS,
    private val maxBytes: Long = MAX_BYTES
) {
    // Maps a key to a lock object whose count is the number of intercept calls currently holding
    // or waiting on it.
    private val locks = ConcurrentHashMap<String, AtomicInteger>()
    // Taken by save, touch and hasOfflineShell, so directory-wide work such as eviction never runs
    // alongside another write.
    private val mutationLock = Any()

    init {
        cacheDirectory.mkdirs()
    }

    fun intercept(
        url: String,
        requestHeaders: Map<String, String> = emptyMap()
    ): WebResourceResponse? {
        // Returns null for anything outside the allowed hosts and paths, which leaves that request
        // to the WebView's normal loading.
        if (!isSupportedResourceUrl(url)) return null

        val key = sha256(url)
        // Requests for the same URL are serialized so that only one download and write happens per
        // key at a time. Each lock counts its callers, so it stays mapped while any still waits.
        val lock = locks.compute(key) { _, held -> (held ?: AtomicInteger()).apply { incrementAndGet() } }!!
        try {
            synchronized(lock) {
                val now = clock()
                val cached = readEntry(key)
                // Freshness is measured from savedAtMs, not from the last access: with the
                // six-hour default, a copy saved five hours ago is a hit and one saved seven hours
                // ago is expired, however recently it was read.
                if (cached != null && now - cached.metadata.savedAtMs <= maxAgeMs) {
                    OfflineDebug.log("SHELL CACHE HIT path=${safePath(url)}")
                    touch(cached, now)
                    return response(cached)
                }

                if (cached == null) {
                    OfflineDebug.log("SHELL CACHE MISS path=${safePath(url)}")
                } else {
                    OfflineDebug.log("SHELL CACHE EXPIRED path=${safePath(url)}")
                }
                if (networkAvailable()) {
                    // Any exception from the downloader is treated like no download, so control
                    // reaches the stale fallback.
                    val downloaded = runCatching { downloader.download(url, requestHeaders) }
                        .getOrNull()
                    // A download with a MIME type outside the allowed set is returned to no one
                    // and never stored.
                    if (downloaded != null && isAllowedMimeType(downloaded.mimeType)) {
                        // A failed write counts as no save, so the stale copy or null follows.
                        val saved = runCatching { save(key, url, downloaded, now) }.getOrNull()
                        if (saved != null) {
                            OfflineDebug.log("SHELL CACHE SAVE path=${safePath(url)} size=${downloaded.bytes.size}")
                            return response(saved)
                        }
                    }
                }
                // Fall back to an expired copy when a fresh download is not possible.
                if (cached != null) {
                    OfflineDebug.log("SHELL CACHE STALE path=${safePath(url)}")
                    touch(cached, now)
                    return response(cached)
                }
                return null
            }
        } finally {
            // Removes the mapping once its last caller has left.
            locks.computeIfPresent(key) { _, held -> held.takeIf { it.decrementAndGet() > 0 } }
        }
    }

    fun hasOfflineShell(): Boolean = synchronized(mutationLock) {
        // The root page must be present and valid, and some cached entry must also end in
        // /static/app.js; either one alone gives false.
        readEntry(sha256(APP_ROOT_URL)) ?: return false
        cacheDirectory.listFiles { file -> file.name.endsWith(METADATA_SUFFIX) }
            .orEmpty()
            .any { metadataFile ->
                val key = metadataFile.name.removeSuffix(METADATA_SUFFIX)
                // Keys are recovered from metadata file names, and readEntry revalidates each one,
                // so a leftover metadata file without its data never counts.
                readEntry(key)?.metadata?.url?.let { safePath(it).endsWith("/static/app.js") } == true
            }
    }

    private fun save(
        key: String,
        url: String,
        resource: DownloadedWebResource,
        now: Long
    ): Entry? = synchronized(mutationLock) {
        // Empty bodies and bodies over 5 MiB give null, which intercept treats as a failed save.
        if (resource.bytes.isEmpty() || resource.bytes.size > MAX_SINGLE_RESOURCE_BYTES) return null
        cacheDirectory.mkdirs()
        val metadata = Metadata(
            url = url,
            savedAtMs = now,
            lastAccessedAtMs = now,
            sizeBytes = resource.bytes.size.toLong(),
            mimeType = resource.mimeType,
            encoding = resource.encoding
        )
        // Data is committed before metadata; readEntry only accepts a pair whose recorded size
        // equals the data file length, so a data file left without matching metadata is ignored.
        writeAtomically(dataFile(key), resource.bytes)
        writeAtomically(
            metadataFile(key),
            JSONObject()
                .put("url", metadata.url)
                .put("saved_at_ms", metadata.savedAtMs)
                .put("last_accessed_at_ms", metadata.lastAccessedAtMs)
                .put("size_bytes", metadata.sizeBytes)
                .put("mime_type", metadata.mimeType)
                .put("encoding", metadata.encoding.orEmpty())
                .toString()
                .toByteArray(Charsets.UTF_8)
        )
        // Eviction runs after the new entry is written, and that entry has the newest access time,
        // so older entries are deleted before it.
        evict()
        // Rereading from disk returns an entry built from the files just committed, or null if
        // eviction or validation removed it.
        return readEntry(key)
    }

    // Records a hit, so eviction keeps entries in use. As for tiles, the time is rewritten at most
    // once an hour per entry; a failed write leaves the old time.
    private fun touch(entry: Entry, now: Long) {
        // With the one-hour interval, an entry last accessed 40 minutes ago is not rewritten,
        // while one accessed 90 minutes ago is.
        if (now - entry.metadata.lastAccessedAtMs < TOUCH_INTERVAL_MS) return
        synchronized(mutationLock) {
            runCatching {
                // Only last_accessed_at_ms is replaced; the other fields, including savedAtMs,
                // keep their stored values.
                val json = JSONObject(metadataFile(entry.key).readText(Charsets.UTF_8)).put("last_accessed_at_ms", now)
                writeAtomically(metadataFile(entry.key), json.toString().toByteArray(Charsets.UTF_8))
            }
        }
    }

    // Deletes the least recently accessed entries until the cache fits into maxBytes.
    private fun evict() {
        // Entries that fail readEntry are not counted in the total and are not deleted here.
        val entries = cacheDirectory.listFiles { file -> file.name.endsWith(METADATA_SUFFIX) }
            .orEmpty()
            .mapNotNull { readEntry(it.name.removeSuffix(METADATA_SUFFIX)) }
            .sortedBy { it.metadata.lastAccessedAtMs }
        var size = entries.sumOf { it.metadata.sizeBytes }
        entries.forEach { entry ->
            if (size <= maxBytes) return
            // Example: with the 100 MiB limit and 103 MiB stored, deleting a 2 MiB oldest entry
            // leaves 101 MiB and a 4 MiB next entry leaves 97 MiB, which stops the loop. A data
            // file that fails to delete leaves the total unchanged.
            if (entry.dataFile.delete()) size -= entry.metadata.sizeBytes
            metadataFile(entry.key).delete()
        }
    }

    private fun readEntry(key: String): Entry? {
        val data = dataFile(key)
        val metadataFile = metadataFile(key)
        // Both files must exist; a key with only one of them reads as absent.
        if (!data.isFile || !metadataFile.isFile) return null
        return runCatching {
            val json = JSONObject(metadataFile.readText(Charsets.UTF_8))
            val metadata = Metadata(
                url = json.getString("url"),
                savedAtMs = json.getLong("saved_at_ms"),
                lastAccessedAtMs = json.optLong("last_accessed_at_ms", json.getLong("saved_at_ms")),
                sizeBytes = json.getLong("size_bytes"),
                mimeType = json.getString("mime_type"),
                encoding = json.optString("encoding").takeIf { it.isNotBlank() }
            )
            // A size mismatch or a URL no longer allowed makes the entry read as absent, which
            // intercept treats like a miss.
            if (metadata.sizeBytes == data.length() && isSupportedResourceUrl(metadata.url)) {
                Entry(key, data, metadata)
            } else null
        }.getOrNull()
    }

    // Each response opens a new stream on the data file, which the WebView reads; Content-Length
    // comes from the metadata, which readEntry has checked against the file length.
    private fun response(entry: Entry): WebResourceResponse = WebResourceResponse(
        entry.metadata.mimeType,
        entry.metadata.encoding,
        200,
        "OK",
        mapOf(
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "public, max-age=3600",
            "Content-Length" to entry.metadata.sizeBytes.toString(),
            "X-PrivaRel-Offline-Shell" to "HIT"
        ),
        FileInputStream(entry.dataFile)
    )

    private fun writeAtomically(target: File, bytes: ByteArray) {
        // The temporary file sits in the same directory as the target, so the final rename stays
        // on the same file system.
        val temporary = File(target.parentFile, "${target.name}$TEMP_SUFFIX")
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            // Syncing before the rename puts the bytes on disk before the file appears under its
            // final name.
            output.fd.sync()
        }
        // The old file is deleted before the rename, because File.renameTo may fail when the
        // destination exists; the temporary file is removed on either failure.
        if (target.exists() && !target.delete()) {
            temporary.delete()
            throw IllegalStateException("Could not replace offline shell cache file")
        }
        if (!temporary.renameTo(target)) {
            temporary.delete()
            throw IllegalStateException("Could not commit offline shell cache file")
        }
    }

    private fun dataFile(key: String): File = File(cacheDirectory, "$key$DATA_SUFFIX")
    private fun metadataFile(key: String): File =
        File(cacheDirectory, "$key$METADATA_SUFFIX")

    internal data class Metadata(
        val url: String,
        val savedAtMs: Long,
        val lastAccessedAtMs: Long,
        val sizeBytes: Long,
        val mimeType: String,
        val encoding: String?
    )

    private data class Entry(
        val key: String,
        val dataFile: File,
        val metadata: Metadata
    )

    companion object {
        const val CACHE_DIRECTORY_NAME = "web_app_cache"
        const val MAX_AGE_MS: Long = 6L * 60L * 60L * 1000L
        const val MAX_BYTES: Long = 100L * 1024L * 1024L

        private const val MAX_SINGLE_RESOURCE_BYTES = 5 * 1024 * 1024
        private const val APP_ROOT_URL = UrlPolicy.START_URL
        private const val DATA_SUFFIX = ".resource"
        private const val METADATA_SUFFIX = ".json"
        private const val TEMP_SUFFIX = ".tmp"
        private const val TOUCH_INTERVAL_MS: Long = 60L * 60L * 1000L
        private const val APP_HOST = UrlPolicy.TRUSTED_HOST
        private const val LEAFLET_HOST = "unpkg.com"
        private val STATIC_PATH = Regex("^/static/[A-Za-z0-9._-]+(?:/[A-Za-z0-9._-]+)*$")

        // Allows only https URLs without user info. On the app host the path must be the root or a
        // /static/ path made of letters, digits, dots, underscores and hyphens, for example
        // /static/js/app.js; on the other host only paths under one pinned dist folder pass. A
        // query string does not affect the check, and a URL that fails to parse gives false.
        fun isSupportedResourceUrl(url: String): Boolean = runCatching {
            val uri = URI(url)
            if (!uri.scheme.equals("https", ignoreCase = true) || uri.rawUserInfo != null) {
                return@runCatching false
            }
            val host = uri.host?.lowercase(Locale.US) ?: return@runCatching false
            val path = uri.path ?: return@runCatching false
            when (host) {
                APP_HOST -> path == "/" || STATIC_PATH.matches(path)
                LEAFLET_HOST -> path.startsWith("/leaflet@1.9.4/dist/")
                else -> false
            }
        }.getOrDefault(false)

        private fun isAllowedMimeType(value: String): Boolean {
            // Parameters are dropped before comparison, so "text/html; charset=utf-8" is checked
            // as "text/html".
            val mimeType = value.substringBefore(';').lowercase(Locale.US)
            return mimeType in setOf(
                "text/html",
                "text/css",
                "application/javascript",
                "text/javascript",
                "image/png",
                "image/svg+xml",
                "image/gif",
                "image/webp",
                "font/woff",
                "font/woff2",
                "application/font-woff"
            )
        }

        // The check runs again on each call rather than once at construction, and a missing active
        // network or missing capabilities give false.
        private fun defaultNetworkCheck(context: Context): () -> Boolean = {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = manager.activeNetwork
            val capabilities = network?.let { manager.getNetworkCapabilities(it) }
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }

        // Produces 64 lowercase hex characters, which are usable as file names whatever the URL
        // contains.
        private fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        }

        // Logs keep only host and path, so query strings are never written to the log.
        private fun safePath(url: String): String = runCatching {
            val uri = URI(url)
            "${uri.host}${uri.path}"
        }.getOrDefault("invalid")
    }
}
