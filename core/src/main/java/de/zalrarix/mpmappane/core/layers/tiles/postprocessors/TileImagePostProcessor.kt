package de.zalrarix.mpmappane.core.layers.tiles.postprocessors

import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileSchemeSettings

/**
 * Implementations alter the image in place through the codec. The Boolean result tells callers
 * whether any pixels were changed.
 */
interface TileImagePostProcessor {

    /**
     * Process a tile image.
     *
     * @param tileImageCodec The codec to access the tile image.
     * @param tileSchemeSettings Specs of the tile scheme.
     * @param tileID ID of the tile being displayed.
     * @return True in case the tile image was altered by this post processor, false otherwise.
     */
    fun process(
        tileImageCodec: TileImageCodec<*>,
        tileSchemeSettings: TileSchemeSettings,
        tileID: TileID
    ): Boolean

}
