package de.zalrarix.mpmappane.vcgraphics

/**
 * buffer holds width × height pixels, top row first.
 */
interface VCImage {
    val width: Int
    val height: Int

    /** The ARGB pixels, row by row. */
    val buffer: IntArray
}
