/*
 * Declares drawing of rectangles, circles, paths and images with a global alpha, plus scoped
 * changes of transformation and clipping. Each with* method takes a block that receives a draw
 * scope to draw in.
 */
package de.zalrarix.mpmappane.vcgraphics

import org.locationtech.jts.geom.util.AffineTransformation

/**
 * Platform-neutral drawing surface; each shape is drawn once per shape style.
 */
interface VCDrawScope {
    fun drawRect(x: Double, y: Double, width: Double, height: Double, globalAlpha: Double, shapeStyles: List<VCShapeStyle>)
    /**
     * The example passes centre and radius in world units: projected coordinates and world metres.
     */
    fun drawCircle(x: Double, y: Double, radius: Double, globalAlpha: Double, shapeStyles: List<VCShapeStyle>)
    fun drawPath(path: VCPath, globalAlpha: Double, shapeStyles: List<VCShapeStyle>)
    fun drawImage(image: VCImage, globalAlpha: Double)

    fun withTransformation(affineTransformation: AffineTransformation, drawBlock: (VCDrawScope) -> Unit)
    fun withTranslation(deltaX: Double, deltaY: Double, drawBlock: (VCDrawScope) -> Unit)
    /**
     * x and y give the point that the rotation or scaling is about.
     */
    fun withRotation(x: Double, y: Double, deltaDegrees: Double, drawBlock: (VCDrawScope) -> Unit)
    fun withScaling(x: Double, y: Double, deltaScale: Double, drawBlock: (VCDrawScope) -> Unit)
    fun withClipPath(path: VCPath, drawBlock: (VCDrawScope) -> Unit)
}
