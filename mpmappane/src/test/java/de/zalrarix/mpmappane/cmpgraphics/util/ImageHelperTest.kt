/*
 * Checks the desktop image helper and the CmpGraphics image conversions against the 3×2 marker.png
 * resource. It covers ARGB round trips, PNG decoding from bytes and from a resource, and saving a
 * PNG that ImageIO reads back to the same pixels.
 */
package de.zalrarix.mpmappane.cmpgraphics.util

import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ImageHelperTest {

    /** The pixels of the test resource marker.png, 3 × 2. */
    private val marker = listOf(0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF000000, 0xFFFFFFFF).map { it.toInt() }

    private val helper = ImageHelper.get()

    @Test
    fun imageHelperIsFoundAsService() {
        // ImageHelper.get() must resolve to the desktop implementation.
        assertIs<ImageHelperDesktop>(helper)
    }

    @Test
    fun argbImageReadsBackTheSamePixels() {
        // Alpha values 0x80, 0x00 and 0x40 check that the buffer gives back each ARGB int
        // unchanged.
        val pixels = intArrayOf(0x80FF0000.toInt(), 0xFF00FF00.toInt(), 0x00000000, 0xFF123456.toInt(), 0x40204060, 0xFFFFFFFF.toInt())
        val image = CmpGraphics.imageFromArgb(pixels, 3, 2)
        assertEquals(3 to 2, image.width to image.height)
        assertEquals(pixels.toList(), image.buffer.toList())
    }

    @Test
    fun pngBytesAndResourceDecodeToTheirSizeAndPixels() {
        val image = CmpGraphics.imageFromBytes(ImageHelperTest::class.java.getResource("/marker.png")!!.readBytes())
        assertEquals(3 to 2, image.width to image.height)
        assertEquals(marker, image.buffer.toList())

        val fromResource = helper.imageBitmapFromResource("/marker.png")
        // Six ints hold all 3 × 2 pixels, compared in the same row order as marker.
        assertEquals(marker, IntArray(6).also { fromResource.readPixels(it) }.toList())
    }

    @Test
    fun savedPngReadsBackTheSame() {
        val file = File.createTempFile("saved", ".png").apply { deleteOnExit() }
        helper.saveImageBitmapToFile(helper.imageBitmapFromResource("/marker.png"), file.path)

        val saved = ImageIO.read(file)
        // Reads row by row, y outer and x inner, to match the order of marker.
        assertEquals(marker, (0 until 2).flatMap { y -> (0 until 3).map { x -> saved.getRGB(x, y) } })
    }
}
