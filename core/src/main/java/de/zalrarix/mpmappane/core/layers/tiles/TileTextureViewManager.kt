/*
 * Contract for tracking tile texture views by tile ID and for reacting to a new mapping info.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.tiles.TileID

public interface TileTextureViewManager {

    fun setMappingInfo(mappingInfo: MappingInfo, newProjection: Boolean, newZoom: Boolean)

    fun getTileIDs(): Set<TileID>

    fun add(tileID: TileID, image: Any)

    fun remove(tileID: TileID)

    fun clear()

    fun isEmpty(): Boolean

}
