/*
 * Exposes a Compose ImageBitmap as a VCImage, reading width and height straight from the bitmap.
 */
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.ImageBitmap

import de.zalrarix.mpmappane.vcgraphics.VCImage

/**
 * [VCImage] by Compose Multiplatform [nativeImage].
 */
internal class CmpImage(
    val nativeImage: ImageBitmap
): VCImage {
    override val width: Int
        get() = nativeImage.width
    override val height: Int
        get() = nativeImage.height

    override val buffer: IntArray
        get() {
            // Each read allocates a new array of width*height ints and copies all pixels into it,
            // so repeated reads are costly.
            val pixelData = IntArray(width * height)
            nativeImage.readPixels(pixelData)
            return pixelData
        }
}
