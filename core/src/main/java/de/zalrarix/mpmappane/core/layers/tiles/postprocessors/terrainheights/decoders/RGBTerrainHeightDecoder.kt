package de.zalrarix.mpmappane.core.layers.tiles.postprocessors.terrainheights.decoders

/**
 * Decoders here mask off alpha, so only the 24 RGB bits carry height.
 */
interface RGBTerrainHeightDecoder {
    /**
     * @param argb: The color as 0 - 255 values for alpha, red, green, blue packed into 32 bit
     * @return The height in meters
     */
    fun heightFromTerrainRGB(argb: Int): Double
}
