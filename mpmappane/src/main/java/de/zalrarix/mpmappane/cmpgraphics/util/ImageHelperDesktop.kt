/*
 * Implements ImageHelper for the desktop using Skia and AWT. Encoded bytes and resources are
 * decoded by Image.makeFromEncoded and wrapped as Compose bitmaps, and resource loading reuses the
 * byte reader from ImageHelperBase. Integer ARGB pixels are repacked into a byte buffer and handed
 * to the ByteArray overload, which installs them into an unpremultiplied Skia Bitmap. Saving
 * converts the bitmap to an AWT image and writes it with ImageIO.
 */
package de.zalrarix.mpmappane.cmpgraphics.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.io.FileOutputStream

import javax.imageio.ImageIO

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

class ImageHelperDesktop : ImageHelperBase(), ImageHelper {
    override fun imageBitmapFromBytes(encodedImageData: ByteArray): ImageBitmap {
        return Image.makeFromEncoded(encodedImageData).toComposeImageBitmap()
    }

    override fun imageBitmapFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): ImageBitmap {
        val bytesPerPixel = 4
        // Each ARGB int is repacked as B, G, R, A bytes.
        val pixels = ByteArray(width * height * bytesPerPixel)
        var pixelsIndex = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                val argb = rawArgbImageData[y * width + x]
                // Masking after the arithmetic shift drops sign-extended bits, so 0x80FF0000 gives
                // a=0x80, r=0xFF, g=0, b=0 and is stored as 00 00 FF 80.
                val a = (argb shr 24) and 0xFF
                val r = (argb shr 16) and 0xFF
                val g = (argb shr 8) and 0xFF
                val b = (argb shr 0) and 0xFF
                pixels[pixelsIndex++] = b.toByte()
                pixels[pixelsIndex++] = g.toByte()
                pixels[pixelsIndex++] = r.toByte()
                pixels[pixelsIndex++] = a.toByte()
            }
        }
        return imageBitmapFromArgb(pixels, width, height)
    }

    override fun imageBitmapFromResource(name: String): ImageBitmap {
        return imageBitmapFromBytes(encodedImageDataFromResource(name))
    }

    override fun saveImageBitmapToFile(
        image: ImageBitmap,
        filePath: String,
        format: String,
        quality: Float
    ) {
        // use closes the stream even when writing throws, and an existing file at filePath is
        // overwritten.
        FileOutputStream(filePath).use { out ->
            ImageIO.write(image.toAwtImage(), format, out)
        }
    }

    fun imageFromBytes(encodedImageData: ByteArray): Image {
        return Image.makeFromEncoded(encodedImageData)
    }

    fun bitmapFromBytes(encodedImageData: ByteArray): Bitmap {
        return Image.makeFromEncoded(encodedImageData).toComposeImageBitmap().asSkiaBitmap()
    }

    fun imageBitmapFromArgb(rawArgbImageData: ByteArray, width: Int, height: Int): ImageBitmap {
        val bitmap = Bitmap()
        // UNPREMUL marks the colour channels as not scaled by alpha, which matches plain ARGB
        // input.
        bitmap.allocPixels(ImageInfo.makeS32(width, height, ColorAlphaType.UNPREMUL))
        bitmap.installPixels(rawArgbImageData)
        return bitmap.asComposeImageBitmap()
    }
}
