package de.zalrarix.mpmappane.core.layers.tiles.postprocessors.colorfilters

import kotlin.math.sqrt

/**
 * A color filter that maps each pixel to a shade of a fixed target color, keeping the alpha value.
 * The brightness of the shade depends on the intensity of the input color.
 */
class ColorFilterTileImagePostProcessor : AbstractColorFilterTileImagePostProcessor() {

    companion object {

        /**
         * This is one over the largest RGB vector length (sqrt(3)*255), which keeps the scaled
         * length within 0..1.
         */
        private val GREY_NORM: Double = 1.0 / (sqrt(3.0) * 255.0)
    }

    override fun mappedColor(argb: Int): Int {

        val b: Int = argb and 255
        val g: Int = argb shr 8 and 255
        val r: Int = argb shr 16 and 255
        val a: Int = argb shr 24 and 255

        val minB = 243
        val minG = 150
        val minR = 33

        // Intensity runs from 0.3 for black to about 1.0 for white. For example, blue goes from 72
        // up to about 243.
        val intensity: Double = sqrt((b * b + g * g + r * r).toDouble()) * GREY_NORM * 0.70 + 0.3

        val eb = (minB * intensity).toInt()
        val eg = (minG * intensity).toInt()
        val er = (minR * intensity).toInt()

        return (a shl 24) or er.shl(16) or eg.shl(8) or eb

    }




}
