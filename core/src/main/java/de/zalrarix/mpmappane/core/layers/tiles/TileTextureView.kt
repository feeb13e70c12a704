package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.tiles.TileID

/**
 * Pairs one tile with mapping state that can be set and cleared.
 */
interface TileTextureView {

    val tileID: TileID

    /**
     * Obtains all data from [mappingInfo] that is needed to map the source tile image into the target projection.
     */
    fun setMapping(mappingInfo: MappingInfo)

    /**
     * Removes all projection related information.
     */
    fun clearMapping()

}
