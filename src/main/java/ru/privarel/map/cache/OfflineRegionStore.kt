/*
 * Keeps downloaded map regions as one JSON manifest plus one newline-separated tile list per pack,
 * in a single directory. Tile lists load lazily into an in-memory cache and afterwards only grow
 * by appending to the file. A concurrent set holds the cache keys of every tile that any pack
 * references. Every public method except protectedTileKeys runs under one lock, which also guards
 * the in-memory membership cache. Removing a pack reports only the tiles that no remaining pack
 * still needs.
 */
package ru.privarel.map.cache

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The clock supplies every timestamp written to a manifest, and the directory holds both file
 * kinds for each pack.
 */
internal class OfflineRegionStore(
    context: Context,
    private val directory: File = File(context.filesDir, "map_cache/regions"),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()
    /**
     * Concurrent so that protectedTileKeys can hand it out and be read without taking the lock.
     */
    private val protectedKeys = ConcurrentHashMap.newKeySet<String>()
    /**
     * Maps pack id to the live set of its tiles, read from disk once and then mutated in place;
     * only touch it under the lock.
     */
    private val membershipCache = mutableMapOf<String, MutableSet<TileCoordinate>>()

    init {
        directory.mkdirs()
        // Fills the key set from whatever packs are already on disk when the store is created.
        rebuildProtectedKeys()
    }

    fun packs(): List<DownloadedRegionPack> = synchronized(lock) {
        manifestFiles().mapNotNull(::readManifest).sortedBy { it.regionName }
    }

    fun get(packId: String): DownloadedRegionPack? = synchronized(lock) {
        readManifest(manifestFile(packId))
    }

    fun createOrResume(
        config: RegionDownloadConfig,
        regionName: String,
        expectedTileCount: Long,
    ): DownloadedRegionPack = synchronized(lock) {
        val existing = readManifest(manifestFile(config.packId))
        val now = clock()
        // A resumed pack keeps its config, name, stored count and both timestamps, and only the
        // expected count and the completed flag change; a new pack counts tiles from any list file
        // already on disk.
        val next = existing?.copy(
            expectedTileCount = expectedTileCount,
            completed = false,
        ) ?: DownloadedRegionPack(
            config = config,
            regionName = regionName,
            expectedTileCount = expectedTileCount,
            storedTileCount = membership(config.packId).size.toLong(),
            createdAtEpochMs = now,
            updatedAtEpochMs = now,
            completed = false,
        )
        writeManifest(next)
        next
    }

    fun membership(packId: String): Set<TileCoordinate> = synchronized(lock) {
        // Returns a copy, so callers cannot mutate the cached set.
        loadMembership(packId).toMutableSet()
    }

    fun appendMembership(
        pack: DownloadedRegionPack,
        tiles: Collection<TileCoordinate>,
    ) = synchronized(lock) {
        if (tiles.isEmpty()) return@synchronized
        directory.mkdirs()
        val source = loadMembership(pack.config.packId)
        // The filter adds into the cached set itself and keeps only tiles that were new, e.g.
        // cached {a, b} with [b, c, c] gives [c].
        val added = tiles.filter(source::add)
        if (added.isEmpty()) return@synchronized

        membershipFile(pack.config.packId).appendText(
            added.joinToString(separator = "\n", postfix = "\n", transform = TileCoordinate::stableId),
            Charsets.UTF_8,
        )
        added.forEach { tile ->
            protectedKeys += TileCacheManager.cacheKeyForUrl(pack.config.source.tileUrl(tile))
        }
        // The fields other than the count and timestamp come from the pack passed in, not from a
        // fresh read of the manifest.
        writeManifest(
            pack.copy(
                storedTileCount = source.size.toLong(),
                updatedAtEpochMs = clock(),
            ),
        )
    }

    fun markComplete(packId: String) = synchronized(lock) {
        // The lock is reentrant, so calling get and membership here is allowed.
        val pack = get(packId) ?: return@synchronized
        writeManifest(
            pack.copy(
                storedTileCount = membership(packId).size.toLong(),
                updatedAtEpochMs = clock(),
                completed = true,
            ),
        )
    }

    fun remove(packId: String): RemovedPackTiles? = synchronized(lock) {
        val pack = get(packId) ?: return@synchronized null
        val removedMembership = membership(packId)
        manifestFile(packId).delete()
        membershipFile(packId).delete()
        // The manifest is gone before packs() runs, so the removed pack cannot count as remaining.
        membershipCache.remove(packId)

        // Tiles still referenced by another pack must stay in the cache.
        val remainingKeys = packs()
            .flatMap { remaining ->
                membership(remaining.config.packId).map { tile ->
                    TileCacheManager.cacheKeyForUrl(remaining.config.source.tileUrl(tile))
                }
            }
            .toSet()
        // A tile stays in the cache when another pack maps it to the same key, even under a
        // different source.
        val physicallyRemovable = removedMembership.filterTo(linkedSetOf()) { tile ->
            TileCacheManager.cacheKeyForUrl(pack.config.source.tileUrl(tile)) !in remainingKeys
        }
        rebuildProtectedKeys()
        RemovedPackTiles(
            source = pack.config.source,
            tiles = physicallyRemovable,
        )
    }

    fun protectedTileKeys(): Set<String> = protectedKeys

    private fun rebuildProtectedKeys() = synchronized(lock) {
        val keys = HashSet<String>()
        manifestFiles().mapNotNull(::readManifest).forEach { pack ->
            membership(pack.config.packId).forEach { tile ->
                keys += TileCacheManager.cacheKeyForUrl(pack.config.source.tileUrl(tile))
            }
        }
        // Only keys no pack uses are dropped, so a reader without lock never misses a kept key.
        protectedKeys.retainAll(keys)
        protectedKeys += keys
    }

    private fun loadMembership(packId: String): MutableSet<TileCoordinate> {
        membershipCache[packId]?.let { return it }
        // A missing list file yields an empty set, and lines that fail to parse are skipped.
        val file = membershipFile(packId).takeIf(File::isFile)
        val values = file?.useLines { lines ->
            lines.mapNotNull(TileCoordinate::parse).toMutableSet()
        } ?: mutableSetOf()
        membershipCache[packId] = values
        return values
    }

    private fun manifestFiles(): List<File> = directory.listFiles { file ->
        file.isFile && file.name.endsWith(MANIFEST_SUFFIX)
    }?.toList().orEmpty()

    private fun readManifest(file: File): DownloadedRegionPack? {
        if (!file.isFile) return null
        // Malformed JSON, a missing key or an unknown source makes the result null, so packs()
        // silently skips that manifest.
        return runCatching {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            // A radius of 0 or less reads back as null, matching the 0 written for null.
            DownloadedRegionPack(
                config = RegionDownloadConfig(
                    regionId = json.getString("region_id"),
                    source = OfflineMapSource.fromId(json.getString("source")),
                    minZoom = json.getInt("min_zoom"),
                    maxZoom = json.getInt("max_zoom"),
                    radiusKm = json.optInt("radius_km", 0).takeIf { it > 0 },
                ),
                regionName = json.getString("region_name"),
                expectedTileCount = json.getLong("expected_tile_count"),
                storedTileCount = json.getLong("stored_tile_count"),
                createdAtEpochMs = json.getLong("created_at_ms"),
                updatedAtEpochMs = json.getLong("updated_at_ms"),
                completed = json.optBoolean("completed", false),
            )
        }.getOrNull()
    }

    private fun writeManifest(pack: DownloadedRegionPack) {
        directory.mkdirs()
        val json = JSONObject()
            .put("region_id", pack.config.regionId)
            .put("region_name", pack.regionName)
            .put("source", pack.config.source.id)
            .put("min_zoom", pack.config.minZoom)
            .put("max_zoom", pack.config.maxZoom)
            .put("radius_km", pack.config.radiusKm ?: 0)
            .put("expected_tile_count", pack.expectedTileCount)
            .put("stored_tile_count", pack.storedTileCount)
            .put("created_at_ms", pack.createdAtEpochMs)
            .put("updated_at_ms", pack.updatedAtEpochMs)
            .put("completed", pack.completed)
        val target = manifestFile(pack.config.packId)
        // Write to a temporary file first, then swap it in place of the manifest.
        val temporary = File(target.parentFile, "${target.name}.tmp")
        temporary.writeText(json.toString(), Charsets.UTF_8)
        // Throws IllegalStateException; between this delete and the rename the pack has no
        // manifest at all.
        if (target.exists() && !target.delete()) error("Could not replace region manifest")
        if (!temporary.renameTo(target)) {
            temporary.delete()
            error("Could not commit region manifest")
        }
    }

    /**
     * The pack id is used verbatim as the file name prefix.
     */
    private fun manifestFile(packId: String): File =
        File(directory, "$packId$MANIFEST_SUFFIX")

    private fun membershipFile(packId: String): File =
        File(directory, "$packId$MEMBERSHIP_SUFFIX")

    internal data class RemovedPackTiles(
        val source: OfflineMapSource,
        val tiles: Set<TileCoordinate>,
    )

    private companion object {
        const val MANIFEST_SUFFIX = ".region.json"
        const val MEMBERSHIP_SUFFIX = ".tiles"
    }
}
