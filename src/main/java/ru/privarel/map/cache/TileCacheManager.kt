/*
 * Serves map tiles from a two-level disk cache and fills it from the network. A request URL is
 * checked against a fixed host and path allowlist, then hashed into a key. Under a per-key lock,
 * the key is looked up first in the offline directory and then in the temporary one. Entries
 * within the age limit are served directly; expired ones are refreshed when possible and otherwise
 * served stale; misses are downloaded. Every entry is a data file plus a JSON metadata file, each
 * replaced through a temp-file rename. The temporary directory is trimmed by last access time
 * above its byte limit, while the offline directory refuses writes that would pass its own limit.
 */
package ru.privarel.map.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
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
import ru.privarel.map.MapCacheDebug

/**
 * The clock, network check, limits and downloader are constructor parameters, so they can be
 * replaced. protectedTileKeys is called afresh on each use, and is already called from init during
 * construction.
 */
class TileCacheManager(
    context: Context,
    private val cacheDirectory: File = File(context.filesDir, CACHE_DIRECTORY_NAME),
    private val downloader: TileDownloader = OkHttpTileDownloader(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val networkAvailable: () -> Boolean = defaultNetworkCheck(context),
    private val maxCacheBytes: Long = MAX_CACHE_BYTES,
    private val maxOfflineCacheBytes: Long = MAX_OFFLINE_CACHE_BYTES,
    private val maxAgeMs: Long = MAX_AGE_MS,
    private val protectedTileKeys: () -> Set<String> = { emptySet() }
) {
    // Holds tiles fetched while viewing; only this directory is trimmed by evictIfNeeded and
    // emptied by clear.
    private val temporaryDirectory: File = File(cacheDirectory, TEMP_VIEW_DIRECTORY_NAME)
    // Holds tiles kept for offline use; it is never evicted and is capped by maxOfflineCacheBytes.
    private val offlineDirectory: File = File(cacheDirectory, DOWNLOADED_DIRECTORY_NAME)
    // Per-key locks serialise work on one tile; cacheMutationLock guards changes to directory
    // contents. Lock order is tile lock, then cacheMutationLock; code holding cacheMutationLock
    // never takes a tile lock. Each tile lock counts its callers, so it stays mapped while any
    // still waits.
    private val tileLocks = ConcurrentHashMap<String, AtomicInteger>()
    private val cacheMutationLock = Any()

    // The directories are created before migration, which moves files from the flat cacheDirectory
    // layout into them.
    init {
        cacheDirectory.mkdirs()
        temporaryDirectory.mkdirs()
        offlineDirectory.mkdirs()
        migrateLegacyEntries()
    }

    // Returns null when the URL is not an allowed tile URL, when a miss cannot be fetched, or on
    // any exception; otherwise it returns a 200 response streaming the cached file.
    fun intercept(
        url: String,
        requestHeaders: Map<String, String> = emptyMap()
    ): WebResourceResponse? {
        if (!isSupportedTileUrl(url)) return null
        val key = cacheKeyForUrl(url)
        // compute creates the counter or raises it in one atomic step, so the decrement in finally
        // cannot drop the mapping between lookup and increment. All callers for the same key
        // therefore synchronise on the same object.
        val lock = tileLocks.compute(key) { _, held -> (held ?: AtomicInteger()).apply { incrementAndGet() } }!!
        return try {
            synchronized(lock) {
                val now = clock()
                val entry = readEntry(key)
                if (entry != null) {
                    // Clamping at zero means a clock that moves backwards counts as a fresh entry.
                    // With the 30-day default, a tile downloaded 31 days ago is expired and a
                    // 29-day-old one is a hit.
                    val age = (now - entry.metadata.downloadedAtMs).coerceAtLeast(0)
                    if (age <= maxAgeMs) {
                        MapCacheDebug.log(
                            "CACHE HIT host=${safeHost(url)} key=${key.take(12)} " +
                                "age_days=${age / DAY_MS}"
                        )
                        touch(entry, now)
                        responseFor(entry.dataFile, entry.metadata)
                    } else {
                        MapCacheDebug.log(
                            "CACHE EXPIRED host=${safeHost(url)} key=${key.take(12)} " +
                                "age_days=${age / DAY_MS}"
                        )
                        // The refresh writes back into the entry's current directory, so an
                        // offline tile stays offline after it is refreshed.
                        val refreshed = if (networkAvailable()) {
                            downloadAndSave(url, key, requestHeaders, now, entry.directory)
                        } else {
                            null
                        }
                        // A refresh yields null on no network, a download error, a non-image or
                        // oversized body, or the offline limit; the old file is then served as
                        // stale.
                        refreshed ?: run {
                            MapCacheDebug.log("CACHE HIT host=${safeHost(url)} key=${key.take(12)} stale=true")
                            touch(entry, now)
                            responseFor(entry.dataFile, entry.metadata)
                        }
                    }
                } else {
                    MapCacheDebug.log("CACHE MISS host=${safeHost(url)} key=${key.take(12)}")
                    // Debug tile URLs skip the network check because DebugTileProvider produces
                    // them without the downloader.
                    if (!networkAvailable() && !DebugTileProvider.matches(url)) return@synchronized null
                    // Protected keys are stored straight into the offline directory, outside the
                    // reach of temporary-cache eviction.
                    val target = if (key in protectedTileKeys()) {
                        offlineDirectory
                    } else {
                        temporaryDirectory
                    }
                    downloadAndSave(url, key, requestHeaders, now, target)
                }
            }
        } catch (error: Exception) {
            MapCacheDebug.log("CACHE ERROR host=${safeHost(url)} key=${key.take(12)} type=${error.javaClass.simpleName}")
            null
        } finally {
            // Removes the mapping once its last caller has left, so the map does not keep one
            // entry per URL ever requested.
            tileLocks.computeIfPresent(key) { _, held -> held.takeIf { it.decrementAndGet() > 0 } }
        }
    }

    // Scanning with removeInvalid deletes unreadable or mismatched entries as a side effect, so
    // the counts cover only entries that readEntry accepts.
    fun stats(): MapCacheStats {
        synchronized(cacheMutationLock) {
            val entries = scanAllEntries(removeInvalid = true)
            return MapCacheStats(
                tileCount = entries.size,
                totalBytes = entries.sumOf { it.metadata.sizeBytes }
            )
        }
    }

    // availableBytes is 0 if StatFs throws.
    fun storageStats(): MapCacheStorageStats = synchronized(cacheMutationLock) {
        val temporary = scanEntries(temporaryDirectory, removeInvalid = true)
        val downloaded = scanEntries(offlineDirectory, removeInvalid = true)
        MapCacheStorageStats(
            temporary = MapCacheStats(
                tileCount = temporary.size,
                totalBytes = temporary.sumOf { it.metadata.sizeBytes },
            ),
            downloaded = MapCacheStats(
                tileCount = downloaded.size,
                totalBytes = downloaded.sumOf { it.metadata.sizeBytes },
            ),
            availableBytes = runCatching {
                StatFs(cacheDirectory.absolutePath).availableBytes
            }.getOrDefault(0L),
            offlineLimitBytes = maxOfflineCacheBytes,
        )
    }

    // Only files with the cache suffixes in the temporary directory are deleted; the offline
    // directory is kept. The stats call re-enters cacheMutationLock, which is allowed because
    // synchronized is reentrant.
    fun clear(): MapCacheStats {
        synchronized(cacheMutationLock) {
            temporaryDirectory.listFiles().orEmpty().forEach { file ->
                if (file.isFile && isManagedCacheFile(file)) file.delete()
            }
            temporaryDirectory.mkdirs()
            MapCacheDebug.log("TEMP VIEW CACHE CLEAR downloaded_preserved=true")
            return stats()
        }
    }

    // Uses the same per-key locking as intercept but has no catch, so exceptions from promotion or
    // writing reach the caller. Downloads send no request headers.
    fun cacheForOfflinePack(
        url: String
    ): OfflineTileCacheResult {
        if (!isSupportedTileUrl(url)) return OfflineTileCacheResult.FAILED
        val key = cacheKeyForUrl(url)
        val lock = tileLocks.compute(key) { _, held -> (held ?: AtomicInteger()).apply { incrementAndGet() } }!!
        return try {
            synchronized(lock) {
                val now = clock()
                val entry = readEntry(key)
                // An expired entry is not reused here; it falls through to a new download into the
                // offline directory.
                if (entry != null && (now - entry.metadata.downloadedAtMs).coerceAtLeast(0) <= maxAgeMs) {
                    val promoted = if (entry.directory == offlineDirectory) {
                        entry
                    } else {
                        // Promotion returns null when the offline limit would be exceeded, which
                        // ends the block with FAILED.
                        promoteToOffline(entry) ?: return@synchronized OfflineTileCacheResult.FAILED
                    }
                    touch(promoted, now)
                    OfflineTileCacheResult.FRESH_CACHE_HIT
                } else if (!networkAvailable() && !DebugTileProvider.matches(url)) {
                    OfflineTileCacheResult.FAILED
                } else {
                    val saved = downloadAndSave(url, key, emptyMap(), now, offlineDirectory)
                    if (saved == null) {
                        OfflineTileCacheResult.FAILED
                    } else {
                        // downloadAndSave opened a FileInputStream for the response; only the
                        // outcome is needed here, so the stream is closed.
                        saved.data.close()
                        OfflineTileCacheResult.DOWNLOADED
                    }
                }
            }
        } finally {
            tileLocks.computeIfPresent(key) { _, held -> held.takeIf { it.decrementAndGet() > 0 } }
        }
    }

    // Fewer than five matching entries gives the source's fallback. Otherwise the mean is
    // truncated and kept at least 1; sizes 10, 20, 30, 40 and 50 give 30.
    fun averageTileBytes(source: OfflineMapSource): Long = synchronized(cacheMutationLock) {
        val values = scanAllEntries(removeInvalid = true)
            .filter { source.matchesUrl(it.metadata.url) }
            .map { it.metadata.sizeBytes }
        if (values.size < MIN_AVERAGE_SAMPLES) source.fallbackAverageTileBytes
        else values.average().toLong().coerceAtLeast(1)
    }

    // readEntry prefers the offline copy, so a key present in both directories is counted once,
    // and a missing or invalid entry adds 0.
    fun bytesForUrls(urls: Collection<String>): Long = synchronized(cacheMutationLock) {
        urls.sumOf { url -> readEntry(cacheKeyForUrl(url))?.metadata?.sizeBytes ?: 0L }
    }

    fun bytesForTiles(
        source: OfflineMapSource,
        tiles: Iterable<TileCoordinate>
    ): Long = synchronized(cacheMutationLock) {
        tiles.sumOf { tile ->
            readEntry(cacheKeyForUrl(source.tileUrl(tile)))?.metadata?.sizeBytes ?: 0L
        }
    }

    // Protected keys are skipped; other keys lose their files in both directories. No tile locks
    // are taken here, which keeps the lock order.
    fun deleteUrls(urls: Collection<String>): MapCacheStats = synchronized(cacheMutationLock) {
        val protected = protectedTileKeys()
        urls.forEach { url ->
            val key = cacheKeyForUrl(url)
            if (key !in protected) {
                deleteEntryFiles(offlineDirectory, key)
                deleteEntryFiles(temporaryDirectory, key)
            }
        }
        stats()
    }

    fun deleteTiles(
        source: OfflineMapSource,
        tiles: Iterable<TileCoordinate>
    ): MapCacheStats = synchronized(cacheMutationLock) {
        val protected = protectedTileKeys()
        tiles.forEach { tile ->
            val key = cacheKeyForUrl(source.tileUrl(tile))
            if (key !in protected) {
                deleteEntryFiles(offlineDirectory, key)
                deleteEntryFiles(temporaryDirectory, key)
            }
        }
        stats()
    }

    // The caller holds the tile lock. The network fetch runs before cacheMutationLock is taken, so
    // a slow download does not block stats or deletes. Any failure returns null instead of
    // throwing, except errors from the file writes.
    private fun downloadAndSave(
        url: String,
        key: String,
        requestHeaders: Map<String, String>,
        now: Long,
        targetDirectory: File
    ): WebResourceResponse? {
        val downloaded = try {
            if (DebugTileProvider.matches(url)) {
                DebugTileProvider.download(url)
            } else {
                downloader.download(url, requestHeaders)
            }
        } catch (error: Throwable) {
            MapCacheDebug.log("CACHE DOWNLOAD ERROR host=${safeHost(url)} type=${error.javaClass.simpleName}")
            return null
        } ?: return null
        // Only image MIME types are stored, and bodies must be non-empty and at most 10 MiB.
        if (!downloaded.mimeType.lowercase(Locale.US).startsWith("image/")) return null
        if (downloaded.bytes.isEmpty() || downloaded.bytes.size > MAX_SINGLE_TILE_BYTES) return null
        val metadata = TileMetadata(
            url = url,
            downloadedAtMs = now,
            lastAccessedAtMs = now,
            sizeBytes = downloaded.bytes.size.toLong(),
            mimeType = downloaded.mimeType,
            encoding = downloaded.encoding
        )
        // The limit check subtracts the copy being replaced. With a limit of 100 bytes, 90 stored
        // and an existing 5-byte entry, a 12-byte tile gives 97 and is saved, while a 20-byte tile
        // gives 105 and is refused.
        val saved = synchronized(cacheMutationLock) {
            targetDirectory.mkdirs()
            val existing = readEntry(key, targetDirectory)
            val replacedBytes = existing?.metadata?.sizeBytes ?: 0L
            if (targetDirectory == offlineDirectory) {
                val offlineBytes = scanEntries(offlineDirectory, removeInvalid = true)
                    .sumOf { it.metadata.sizeBytes }
                if (offlineBytes - replacedBytes + metadata.sizeBytes > maxOfflineCacheBytes) {
                    MapCacheDebug.log("OFFLINE CACHE LIMIT key=${key.take(12)}")
                    return@synchronized null
                }
            }
            // Data is written before metadata. If the sizes in the pair ever disagree, readEntry
            // rejects it, and a later scan with removeInvalid deletes both files.
            writeAtomically(dataFile(targetDirectory, key), downloaded.bytes)
            writeMetadata(targetDirectory, key, metadata)
            // Saving to the offline directory removes any temporary copy, so each key lives in
            // only one directory.
            if (targetDirectory == offlineDirectory) deleteEntryFiles(temporaryDirectory, key)
            if (targetDirectory == temporaryDirectory) evictIfNeeded()
            // Re-reading returns the stored entry with its File; a null here also makes the method
            // return null.
            readEntry(key, targetDirectory)
        } ?: return null
        MapCacheDebug.log("CACHE SAVE host=${safeHost(url)} key=${key.take(12)} size=${metadata.sizeBytes}")
        return responseFor(saved.dataFile, saved.metadata)
    }

    // Metadata is rewritten at most once per hour per entry, which saves a file write on every
    // hit.
    private fun touch(entry: CacheEntry, now: Long) {
        if (now - entry.metadata.lastAccessedAtMs < TOUCH_INTERVAL_MS) return
        synchronized(cacheMutationLock) {
            // LRU использует lastAccessedAt, поэтому запись свежести сохраняется отдельно.
            writeMetadata(entry.directory, entry.key, entry.metadata.copy(lastAccessedAtMs = now))
        }
    }

    // Runs under cacheMutationLock from downloadAndSave. Entries are removed oldest access first
    // until the total fits, skipping protected keys. With a 3 GiB limit, a 3.2 GiB total and 0.1
    // GiB oldest entries, two are removed.
    private fun evictIfNeeded() {
        val entries = scanEntries(temporaryDirectory, removeInvalid = true)
            .sortedBy { it.metadata.lastAccessedAtMs }
        val protected = protectedTileKeys()
        var total = entries.sumOf { it.metadata.sizeBytes }
        if (total <= maxCacheBytes) return
        for (entry in entries) {
            if (total <= maxCacheBytes) break
            if (entry.key in protected) continue
            // The total only drops when the data file is really deleted; the metadata file is
            // removed either way.
            if (entry.dataFile.delete()) total -= entry.metadata.sizeBytes
            metadataFile(entry.directory, entry.key).delete()
            MapCacheDebug.log("CACHE EVICT key=${entry.key.take(12)} size=${entry.metadata.sizeBytes}")
        }
    }

    // Offline entries come first in the list.
    private fun scanAllEntries(removeInvalid: Boolean): List<CacheEntry> =
        scanEntries(offlineDirectory, removeInvalid) +
            scanEntries(temporaryDirectory, removeInvalid)

    // Only regular files ending in .json are considered; the key is the file name without that
    // suffix.
    private fun scanEntries(
        directory: File,
        removeInvalid: Boolean
    ): List<CacheEntry> {
        return directory
            .listFiles { file -> file.hasSuffix(METADATA_SUFFIX) }
            .orEmpty()
            .mapNotNull { metadataFile ->
                val key = metadataFile.name.removeSuffix(METADATA_SUFFIX)
                val entry = readEntry(key, directory)
                if (entry == null && removeInvalid) {
                    metadataFile.delete()
                    dataFile(directory, key).delete()
                }
                entry
            }
    }

    private fun readEntry(key: String): CacheEntry? =
        readEntry(key, offlineDirectory) ?: readEntry(key, temporaryDirectory)

    // The data and metadata files must both exist. A missing last-access time falls back to the
    // download time, and a blank encoding becomes null. Any parse error, a size different from the
    // data file's length, or a URL that no longer passes the allowlist gives null.
    private fun readEntry(key: String, directory: File): CacheEntry? {
        val dataFile = dataFile(directory, key)
        val metadataFile = metadataFile(directory, key)
        if (!dataFile.isFile || !metadataFile.isFile) return null
        return runCatching {
            val json = JSONObject(metadataFile.readText(Charsets.UTF_8))
            val metadata = TileMetadata(
                url = json.getString("url"),
                downloadedAtMs = json.getLong("downloaded_at_ms"),
                lastAccessedAtMs = json.optLong("last_accessed_at_ms", json.getLong("downloaded_at_ms")),
                sizeBytes = json.getLong("size_bytes"),
                mimeType = json.getString("mime_type"),
                encoding = json.optString("encoding").takeIf { it.isNotBlank() }
            )
            if (metadata.sizeBytes != dataFile.length() || !isSupportedTileUrl(metadata.url)) {
                null
            } else {
                CacheEntry(key = key, directory = directory, dataFile = dataFile, metadata = metadata)
            }
        }.getOrNull()
    }

    // A null encoding is stored as an empty string, which readEntry turns back into null.
    private fun writeMetadata(directory: File, key: String, metadata: TileMetadata) {
        val json = JSONObject()
            .put("url", metadata.url)
            .put("downloaded_at_ms", metadata.downloadedAtMs)
            .put("last_accessed_at_ms", metadata.lastAccessedAtMs)
            .put("size_bytes", metadata.sizeBytes)
            .put("mime_type", metadata.mimeType)
            .put("encoding", metadata.encoding.orEmpty())
        writeAtomically(
            metadataFile(directory, key),
            json.toString().toByteArray(Charsets.UTF_8)
        )
    }

    // Copies the bytes and metadata unchanged, so downloadedAtMs and the tile's age carry over to
    // the offline copy. Returns null when the offline limit would be passed.
    private fun promoteToOffline(entry: CacheEntry): CacheEntry? = synchronized(cacheMutationLock) {
        if (entry.directory == offlineDirectory) return@synchronized entry
        offlineDirectory.mkdirs()
        // The offline limit refuses a promotion as it refuses a download.
        val offlineBytes = scanEntries(offlineDirectory, removeInvalid = true).sumOf { it.metadata.sizeBytes }
        if (offlineBytes + entry.metadata.sizeBytes > maxOfflineCacheBytes) {
            MapCacheDebug.log("OFFLINE CACHE LIMIT key=${entry.key.take(12)}")
            return@synchronized null
        }
        writeAtomically(dataFile(offlineDirectory, entry.key), entry.dataFile.readBytes())
        writeMetadata(offlineDirectory, entry.key, entry.metadata)
        deleteEntryFiles(temporaryDirectory, entry.key)
        // error throws IllegalStateException if the copy cannot be read back, which reaches
        // cacheForOfflinePack's caller.
        readEntry(entry.key, offlineDirectory) ?: error("Could not promote offline tile")
    }

    // Metadata files in the cache root whose data file is missing are deleted. Otherwise both
    // files move to the offline directory for protected keys and to the temporary one for other
    // keys; if a file already exists there, the root copy is deleted. Leftover .tmp files in the
    // root are then removed.
    private fun migrateLegacyEntries() {
        synchronized(cacheMutationLock) {
            val protected = protectedTileKeys()
            cacheDirectory
                .listFiles { file -> file.hasSuffix(METADATA_SUFFIX) }
                .orEmpty()
                .forEach { metadataFile ->
                    val key = metadataFile.name.removeSuffix(METADATA_SUFFIX)
                    val legacyData = File(cacheDirectory, key + DATA_SUFFIX)
                    if (!legacyData.isFile) {
                        metadataFile.delete()
                        return@forEach
                    }
                    val nextDirectory = if (key in protected) {
                        offlineDirectory
                    } else {
                        temporaryDirectory
                    }
                    nextDirectory.mkdirs()
                    if (!dataFile(nextDirectory, key).exists()) {
                        legacyData.renameTo(dataFile(nextDirectory, key))
                    } else {
                        legacyData.delete()
                    }
                    if (!metadataFile(nextDirectory, key).exists()) {
                        metadataFile.renameTo(metadataFile(nextDirectory, key))
                    } else {
                        metadataFile.delete()
                    }
                }
            cacheDirectory
                .listFiles { file -> file.hasSuffix(TEMP_SUFFIX) }
                .orEmpty()
                .forEach { it.delete() }
        }
    }

    // The bytes are flushed with fd.sync before the rename, so a crash leaves either the old file,
    // no file, or the full new file, never a partial one. On failure the temp file is removed and
    // an IllegalStateException is thrown.
    private fun writeAtomically(target: File, bytes: ByteArray) {
        val temporaryFile = File(target.parentFile, "${target.name}$TEMP_SUFFIX")
        FileOutputStream(temporaryFile).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        if (target.exists() && !target.delete()) {
            temporaryFile.delete()
            error("Could not replace cache file")
        }
        if (!temporaryFile.renameTo(target)) {
            temporaryFile.delete()
            error("Could not commit cache file")
        }
    }

    // A FileInputStream is opened on each call, and whoever receives the response owns it. The
    // max-age of 86400 seconds is one day.
    private fun responseFor(dataFile: File, metadata: TileMetadata): WebResourceResponse =
        WebResourceResponse(
            metadata.mimeType,
            metadata.encoding,
            200,
            "OK",
            mapOf(
                "Cache-Control" to "public, max-age=86400",
                "Content-Length" to metadata.sizeBytes.toString(),
                "X-PrivaRel-Map-Cache" to "HIT"
            ),
            FileInputStream(dataFile)
        )

    private fun deleteEntryFiles(directory: File, key: String) {
        dataFile(directory, key).delete()
        metadataFile(directory, key).delete()
    }

    private fun dataFile(directory: File, key: String) = File(directory, key + DATA_SUFFIX)

    private fun metadataFile(directory: File, key: String) =
        File(directory, key + METADATA_SUFFIX)

    // Directories never match, even when their names end with the suffix.
    private fun File.hasSuffix(suffix: String) = isFile && name.endsWith(suffix)

    private fun isManagedCacheFile(file: File): Boolean =
        file.name.endsWith(DATA_SUFFIX) ||
            file.name.endsWith(METADATA_SUFFIX) ||
            file.name.endsWith(TEMP_SUFFIX)

    // Ties a key to the directory it was read from, which decides where touch writes and whether
    // promotion is needed.
    private data class CacheEntry(
        val key: String,
        val directory: File,
        val dataFile: File,
        val metadata: TileMetadata
    )

    private data class TileMetadata(
        val url: String,
        val downloadedAtMs: Long,
        val lastAccessedAtMs: Long,
        val sizeBytes: Long,
        val mimeType: String,
        val encoding: String?
    )

    // The byte limits are 3 GiB (3,221,225,472 bytes) for the temporary directory and 10 GiB for
    // the offline one; MAX_AGE_MS is 30 days, or 2,592,000,000 ms.
    companion object {
        const val CACHE_DIRECTORY_NAME = "map_cache"
        const val TEMP_VIEW_DIRECTORY_NAME = "view_tiles"
        const val DOWNLOADED_DIRECTORY_NAME = "offline_tiles"
        const val MAX_CACHE_BYTES = 3L * 1024L * 1024L * 1024L
        const val MAX_OFFLINE_CACHE_BYTES = 10L * 1024L * 1024L * 1024L
        const val MAX_AGE_MS = 30L * 24L * 60L * 60L * 1_000L
        private const val DAY_MS = 24L * 60L * 60L * 1_000L
        private const val MAX_SINGLE_TILE_BYTES = 10 * 1024 * 1024
        private const val TOUCH_INTERVAL_MS = 60L * 60L * 1_000L
        private const val DATA_SUFFIX = ".tile"
        private const val METADATA_SUFFIX = ".json"
        private const val TEMP_SUFFIX = ".tmp"
        private const val MIN_AVERAGE_SAMPLES = 5

        // Only https URLs pass, with a host of tile.openstreetmap.org or one of its subdomains, or
        // server.arcgisonline.com, and a path matching that host's pattern. The query is not part
        // of the path, so it does not affect the match. Any parse error gives false, and debug
        // tile URLs always pass.
        fun isSupportedTileUrl(url: String): Boolean = runCatching {
            if (DebugTileProvider.matches(url)) return@runCatching true
            val uri = URI(url)
            if (!uri.scheme.equals("https", ignoreCase = true)) return false
            val host = uri.host?.lowercase(Locale.US) ?: return false
            val path = uri.path ?: return false
            when {
                host == "tile.openstreetmap.org" || host.endsWith(".tile.openstreetmap.org") ->
                    OSM_PATH.matches(path)
                host == "server.arcgisonline.com" -> ESRI_PATH.matches(path)
                else -> false
            }
        }.getOrDefault(false)

        // Produces 64 lowercase hex characters used as the file name. The whole URL, query
        // included, is hashed, so URLs that differ only in the query get separate entries.
        fun cacheKeyForUrl(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
        }

        // The returned lambda asks ConnectivityManager on each call; it is true only when an
        // active network reports internet capability.
        private fun defaultNetworkCheck(context: Context): () -> Boolean = {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = manager.activeNetwork
            val capabilities = network?.let { manager.getNetworkCapabilities(it) }
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }

        private fun safeHost(url: String): String =
            // Журнал не содержит интерактивные токены, пользователей, пароли и query-строки.
            runCatching { URI(url).host ?: "unknown" }.getOrDefault("invalid")

        // Three numeric segments ending in .png; matching is case-sensitive.
        private val OSM_PATH = Regex("^/\\d+/\\d+/\\d+\\.png$")
        // Three numeric segments with no extension, under one of three service names; matching
        // ignores case.
        private val ESRI_PATH = Regex(
            "^/ArcGIS/rest/services/" +
                "(World_Imagery|Reference/World_Transportation|" +
                "Reference/World_Boundaries_and_Places)/MapServer/tile/\\d+/\\d+/\\d+$",
            RegexOption.IGNORE_CASE
        )
    }
}
