/*
 * Holds tile images in memory, keyed by TileID, in a cache4k Cache capped at 256 entries; every
 * method passes straight through to that cache.
 */
package de.zalrarix.mpmappane.core.layers.tiles.internal.caches

import de.zalrarix.gis.tiles.TileID

import io.github.reactivecircus.cache4k.Cache

internal class RamTileImageCache<I : Any> {

    companion object {
        private const val MAX_CACHED_TILE_IMAGES = 256L
    }

    /**
     * In-memory cache of tile images, limited to MAX_CACHED_TILE_IMAGES entries.
     */
    private val tileImageCache: Cache<TileID, I> =
        Cache.Builder<TileID, I>().maximumCacheSize(MAX_CACHED_TILE_IMAGES).build()

    /**
     * This is a full lookup, so it is true exactly when get would return a non-null image.
     */
    fun contains(tileID: TileID): Boolean = tileImageCache.get(tileID) != null

    operator fun get(tileID: TileID): I? = tileImageCache.get(tileID)

    /**
     * Always returns true, whether or not an entry was replaced.
     */
    fun put(tileID: TileID, image: I): Boolean {
        tileImageCache.put(tileID, image)
        return true
    }

    fun clear() = tileImageCache.invalidateAll()

}
