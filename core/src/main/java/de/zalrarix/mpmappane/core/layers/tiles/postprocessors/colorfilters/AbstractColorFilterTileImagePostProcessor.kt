package de.zalrarix.mpmappane.core.layers.tiles.postprocessors.colorfilters

import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImagePostProcessor

/**
 * Base class for post processors that remap the color of each pixel of a tile image.
 * Subclasses define the mapping of an input color to an output color.
 */
abstract class AbstractColorFilterTileImagePostProcessor : TileImagePostProcessor {

    companion object {

        private const val CACHE_COLOR_MAPPING: Boolean = true
    }

    /**
     * Set to true at the start of every process call and returned at its end. Subclasses may clear
     * it during mapping to report the image as unaltered.
     */
    protected var processValid: Boolean = false

    override fun process(
        tileImageCodec: TileImageCodec<*>,
        tileSchemeSettings: TileSchemeSettings,
        tileID: TileID
    ): Boolean {
        processValid = true

        // A fresh state for each call, so a cached mapping is never reused across tiles.
        val cms = ColorMapperState()

        for (x in 0 until tileImageCodec.imageWidth()) {

            // The inner loop walks down a column, so vertical runs of equal color hit the cache.
            for (y in 0 until tileImageCodec.imageHeight()) {

                setMappedColor(tileImageCodec, x, y, tileImageCodec.argb(x, y), cms)
            }

        }
        return processValid
    }

    /**
     * Implement this method to build a custom color mapper.
     *
     * @param argb The input color.
     * @return The color the input color shall be replaced by.
     */
    protected abstract fun mappedColor(argb: Int): Int

    /**
     * Helper: Stateful class for color mapping efficiency (for cases of many adjacent pixels mapping to the
     * same color)
     */
    private inner class ColorMapperState {

        var previousInputColor: Int = 0

        /**
         * Seeds the cache with the mapping for 0, so a first pixel of value 0 needs no extra
         * mappedColor call.
         */
        var previousMappedColor: Int = mappedColor(previousInputColor)
    }

    /**
     * Helper: Method to set a new pixel value, using the color mapping cache.
     */
    private fun setMappedColor(tileImageCodec: TileImageCodec<*>, x: Int, y: Int, argb: Int,
                               cms: ColorMapperState) {

        // Only the last color is remembered, so alternating colors call mappedColor for every
        // pixel.
        if( cms.previousInputColor != argb) {

            cms.previousInputColor = argb

            cms.previousMappedColor = mappedColor(argb)
        }

        tileImageCodec.setArgb(x, y, cms.previousMappedColor)

    }



}
