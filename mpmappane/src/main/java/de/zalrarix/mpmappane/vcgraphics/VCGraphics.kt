/*
 * Creates paths, images from encoded bytes or from raw ARGB arrays with width and height, colours
 * from a packed ARGB value or separate channels, and fill or stroke styles. colors supplies the
 * named palette.
 */
package de.zalrarix.mpmappane.vcgraphics

/**
 * Platform-neutral factory of paths, images, colors and shape styles.
 */
interface VCGraphics {
    fun path(): VCPath
    fun imageFromBytes(encodedImageData: ByteArray): VCImage
    fun imageFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): VCImage
    fun colorFromArgb(argb: Int): VCColor
    fun colorFromArgb(red: Int, green: Int, blue: Int, alpha: Int): VCColor

    val colors: VCColors

    fun fillStyle(fillColor: VCColor): VCShapeStyle
    fun strokeStyle(
        strokeColor: VCColor,
        strokeWidth: Double,
        strokeDashOffset: Double,
        strokeDashArray: DoubleArray,
        strokeLineCap: VCStrokeLineCap,
        strokeLineJoin: VCStrokeLineJoin,
        strokeMiterLimit: Double,
    ): VCShapeStyle
}
