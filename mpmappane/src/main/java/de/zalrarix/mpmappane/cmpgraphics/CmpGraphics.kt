/*
 * Adapts the VCGraphics factory to Compose Multiplatform by wrapping each Compose object (Path,
 * ImageBitmap, Color, ShapeStyle) in a Cmp adapter, so shared drawing code sees only VC
 * interfaces. The style builders cast their color back to CmpColor to get the native value, so
 * colors must come from this object; a VCColor of another type fails the cast. Image decoding and
 * ARGB conversion go through ImageHelper.get().
 */
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

import de.zalrarix.mpmappane.cmpgraphics.util.ImageHelper
import de.zalrarix.mpmappane.vcgraphics.VCColor
import de.zalrarix.mpmappane.vcgraphics.VCColors
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCGraphics
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcgraphics.VCStrokeLineCap
import de.zalrarix.mpmappane.vcgraphics.VCStrokeLineJoin

/**
 * Compose Multiplatform implementation of [VCGraphics].
 */
object CmpGraphics: VCGraphics {

    /**
     * Not part of VCGraphics; each Compose DrawScope must be wrapped here before VC drawing code
     * can use it.
     */
    fun drawScope(drawScope: DrawScope): VCDrawScope = CmpDrawScope(drawScope)
    override fun path(): VCPath = CmpPath(nativePath = Path())
    override fun imageFromBytes(encodedImageData: ByteArray): VCImage =
        CmpImage(ImageHelper.get().imageBitmapFromBytes(encodedImageData))
    override fun imageFromArgb(rawArgbImageData: IntArray, width: Int, height: Int): VCImage =
        CmpImage(ImageHelper.get().imageBitmapFromArgb(rawArgbImageData, width, height))
    /**
     * Takes one packed int with alpha in the top byte, e.g. 0xFF00FF00 for opaque green; the
     * four-int overload takes separate 0..255 channels, with alpha given last.
     */
    override fun colorFromArgb(argb: Int): VCColor = CmpColor(Color(argb))
    override fun colorFromArgb(red: Int, green: Int, blue: Int, alpha: Int): VCColor = CmpColor(Color(red, green, blue, alpha))

    /**
     * Built once, because this object is a singleton, so every caller shares the same instance.
     */
    override val colors: VCColors = CmpColors()

    /**
     * The style's own alpha is fixed at 1f, so any transparency comes only from the color's alpha
     * channel.
     */
    override fun fillStyle(fillColor: VCColor): VCShapeStyle =
        CmpShapeStyle(
            nativeShapeStyle = ShapeStyle(
                color = (fillColor as CmpColor).nativeColor,
                alpha = 1f,
                style = Fill
            )
        )

    /**
     * Every Double argument is narrowed to Float, so very precise widths or dash lengths lose
     * digits.
     */
    override fun strokeStyle(
        strokeColor: VCColor,
        strokeWidth: Double,
        strokeDashOffset: Double,
        strokeDashArray: DoubleArray,
        strokeLineCap: VCStrokeLineCap,
        strokeLineJoin: VCStrokeLineJoin,
        strokeMiterLimit: Double,
    ): VCShapeStyle =
        CmpShapeStyle(
            nativeShapeStyle = ShapeStyle(
                color = (strokeColor as CmpColor).nativeColor,
                alpha = 1f,
                style = Stroke(
                    width = strokeWidth.toFloat(),
                    miter = strokeMiterLimit.toFloat(),
                    cap = when (strokeLineCap) {
                        VCStrokeLineCap.Butt -> StrokeCap.Butt
                        VCStrokeLineCap.Round -> StrokeCap.Round
                        VCStrokeLineCap.Square -> StrokeCap.Square
                    },
                    join = when (strokeLineJoin) {
                        VCStrokeLineJoin.Miter -> StrokeJoin.Miter
                        VCStrokeLineJoin.Round -> StrokeJoin.Round
                        VCStrokeLineJoin.Bevel -> StrokeJoin.Bevel
                    },
                    pathEffect = if (strokeDashArray.isEmpty()) {
                        null
                    } else {
                        // Entries alternate dash and gap lengths, and the offset shifts where the
                        // pattern starts: for [4.0, 2.0] with offset 1.0, the pattern repeats a
                        // 4-unit dash and a 2-unit gap, starting 1 unit into the first dash.
                        PathEffect.dashPathEffect(strokeDashArray.map { it.toFloat() }.toFloatArray(), strokeDashOffset.toFloat())
                    }
                )
            )
        )
}
