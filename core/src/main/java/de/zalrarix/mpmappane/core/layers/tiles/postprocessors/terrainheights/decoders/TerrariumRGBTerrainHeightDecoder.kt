/*
 * Converts a packed color to meters: the 24 RGB bits divided by 256, minus 32768.
 */
package de.zalrarix.mpmappane.core.layers.tiles.postprocessors.terrainheights.decoders

class TerrariumRGBTerrainHeightDecoder : RGBTerrainHeightDecoder {
    override fun heightFromTerrainRGB(argb: Int): Double {
        val rgb = argb and 0x00FFFFFF
        return rgb / 256.0 - 32768
    }
}
