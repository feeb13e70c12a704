package de.zalrarix.mpmappane.core.layers.tiles.postprocessors.terrainheights

import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.terrainheights.decoders.MapBoxRGBTerrainHeightDecoder
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.terrainheights.decoders.RGBTerrainHeightDecoder
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.terrainheights.decoders.TerrariumRGBTerrainHeightDecoder
import de.zalrarix.mpmappane.core.util.parallelFor

/**
 * Base for post processors that decode a terrain height in meters from each pixel's RGB and let a
 * subclass recolor that same pixel.
 */
abstract class AbstractTerrainHeightTileImagePostProcessor
/**
 * Constructor for sub-classes.
 *
 * @param decoderType The web map service type, determining the decoder.
 */
protected constructor(decoderType: RGBTerrainHeightDecoderType, private val initialProcessFlag: Boolean
) : TileImagePostProcessor {

    enum class RGBTerrainHeightDecoderType {

        MAPBOX,
        TERRARIUM
    }

    private val decoder: RGBTerrainHeightDecoder =
    when(decoderType) {
        RGBTerrainHeightDecoderType.MAPBOX -> MapBoxRGBTerrainHeightDecoder()
        RGBTerrainHeightDecoderType.TERRARIUM -> TerrariumRGBTerrainHeightDecoder()
    }

    protected var processFlag: Boolean = false

    // The pixel is read before setColorValue writes to it, so a subclass may overwrite it in
    // place.
    private fun processPixel(tileImageCodec: TileImageCodec<*>, x: Int, y: Int) {

        val argb: Int = tileImageCodec.argb(x,y)
        val terrainHeightMeters: Double = decoder.heightFromTerrainRGB(argb)
        setColorValue(tileImageCodec, x, y, terrainHeightMeters)
    }

    private fun processRow(tileImageCodec: TileImageCodec<*>, y: Int) {

        for (x in 0 until tileImageCodec.imageWidth()) {

            processPixel(tileImageCodec, x, y)
        }
    }

    override fun process(
        tileImageCodec: TileImageCodec<*>,
        tileSchemeSettings: TileSchemeSettings,
        tileID: TileID
    ): Boolean {

        // The flag is reset on every call. Subclasses may change it while pixels are processed,
        // and its final value is returned for this tile.
        processFlag = initialProcessFlag

        // Process the image rows in parallel.
        parallelFor(tileImageCodec.imageHeight(), { y ->
            processRow(tileImageCodec, y)
        })

        return processFlag
    }

    /**
     * Implement this method to set a color to an image pixel, based on some height value.
     *
     * @param tileImageCodec The codec to access the tile image.
     * @param x x ordinate
     * @param y y ordinate
     * @param height Terrain height in meters at (x,y)
     */
    protected abstract fun setColorValue(
        tileImageCodec: TileImageCodec<*>,
        x: Int,
        y: Int,
        height: Double)
}
