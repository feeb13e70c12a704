/*
 * Declares the image operations the map pane graphics code uses: decoding bytes, building from
 * ARGB pixels, loading resources and saving files.
 */
package de.zalrarix.mpmappane.cmpgraphics.util

import androidx.compose.ui.graphics.ImageBitmap

import de.zalrarix.mpcore.boot.services.Services

interface ImageHelper {
    fun imageBitmapFromBytes(encodedImageData: ByteArray): ImageBitmap
    fun imageBitmapFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): ImageBitmap
    fun imageBitmapFromResource(name: String): ImageBitmap
    fun saveImageBitmapToFile(image: ImageBitmap, filePath: String, format: String = "png", quality: Float = 1f)

    companion object {
        // Keeps no instance here; each call goes through Services.loadUniqueImplementation.
        fun get(): ImageHelper = Services.loadUniqueImplementation(ImageHelper::class.java)
    }
}
