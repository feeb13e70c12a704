/*
 * Converts a packed color to meters: the 24 RGB bits times 0.1, minus 10000.
 */
package de.zalrarix.mpmappane.core.layers.tiles.postprocessors.terrainheights.decoders

class MapBoxRGBTerrainHeightDecoder : RGBTerrainHeightDecoder {
    override fun heightFromTerrainRGB(argb: Int): Double {
        val rgb = argb and 0x00FFFFFF
        return -10000 + rgb * 0.1
    }
}
