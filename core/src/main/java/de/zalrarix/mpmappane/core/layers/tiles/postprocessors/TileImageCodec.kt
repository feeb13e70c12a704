/*
 * Gives post processors per-pixel ARGB read and write access to one tile image.
 */
package de.zalrarix.mpmappane.core.layers.tiles.postprocessors

interface TileImageCodec<I>{

    fun imageWidth(): Int

    fun imageHeight(): Int

    fun processedImage(): I?

    fun argb(x: Int, y: Int): Int

    fun setArgb(x: Int, y: Int, argb: Int)

}
