/*
 * Holds the tile texture views of the current zoom level, keyed by tile ID, and leaves creating,
 * attaching, detaching and clearing them to the subclass hooks. Every public method works under
 * one private lock, and the hooks run while that lock is held. A mapping info must be set before
 * add accepts any tile.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.gis.tiles.TileID

public abstract class AbstractTileTextureViewManager<T : TileTextureView>(
    protected val useDoubleBuffer: Boolean
) : TileTextureViewManager {

    protected companion object {

        private val log: Logger = logging()

        const val USE_DOUBLE_BUFFER = true

    }

    private val lock = Any()
    protected val textureViews = mutableMapOf<TileID, T>()

    protected var mappingInfo: MappingInfo? = null

    override fun setMappingInfo(mappingInfo: MappingInfo, newProjection: Boolean, newZoom: Boolean) {
        synchronized(lock) {
            this.mappingInfo = mappingInfo
            when {
                // Without double buffering every change clears all views. With it, a zoom change
                // wins over a projection change, and when neither flag is set only the stored info
                // is replaced.
                useDoubleBuffer -> {
                    when {
                        newZoom -> swapDoubleBuffer()
                        newProjection -> if (!updateTextureViews()) clear()
                    }
                }
                else -> clear()
            }
        }
    }

    protected fun updateTextureViews() = try {
        // If one view throws, the views before it already carry the new mapping; on false the
        // caller clears them all.
        textureViews.values.forEach {
            it.setMapping(mappingInfo!!)
        }
        true
    } catch (e: Exception) {
        false
    }

    protected fun swapDoubleBuffer() {
        textureViews.clear()
    }

    override fun getTileIDs(): Set<TileID> {
        return synchronized(lock) { textureViews.keys.toSet() }
    }

    override fun add(tileID: TileID, image: Any) {
        synchronized(lock) {
            // A tile of another zoom is skipped without a log. With no mapping info set yet, the
            // !! throws and the catch logs it, so the tile is dropped.
            try {
                // Do we already manage a tile with that ID ?
                if (tileID !in textureViews) {
                    // Are we at that zoom level ?
                    if (tileID.z == mappingInfo!!.zoomLevel) {
                        // Create and add it now.
                        val textureView = createTextureView(tileID, image)
                        // The hook runs before the map entry is written, so a doAdd that throws
                        // leaves the tile unregistered.
                        doAdd(textureView)
                        textureViews[tileID] = textureView
                    }
                }
            } catch (e: Exception) {
                log.error(e) { "Rejected tile ID: $tileID (${textureViews.size})" }
            }
        }
    }

    protected abstract fun doAdd(textureView: T)

    override fun remove(tileID: TileID) {
        synchronized(lock) {
            // An unknown ID passes null to doRemove.
            doRemove(textureViews.remove(tileID))
        }
    }

    protected abstract fun doRemove(textureView: T?)

    override fun clear() {
        synchronized(lock) {
            textureViews.clear()
            doClear()
        }
    }

    protected abstract fun doClear()

    override fun isEmpty(): Boolean {
        return synchronized(lock) { textureViews.isEmpty() }
    }

    protected abstract fun createTextureView(tileID: TileID, image: Any): T

}
