/*
 * Maps the VC drawing interface onto a Compose DrawScope, turning Double coordinates into Float
 * and unwrapping the Cmp types behind paths, images and shape styles. Each shape call loops over
 * its styles and makes one Compose draw per style, so styles stack in list order. The with*
 * methods apply a transform or clip, run the block with this same adapter and then restore the
 * earlier state, so nested calls combine their effects. Callers must pass only Cmp-backed objects,
 * because each one is cast directly.
 */
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform

import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcgraphics.VCImage
import de.zalrarix.mpmappane.vcgraphics.VCPath
import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle
import de.zalrarix.mpmappane.vcmap.layers.geom.toMatrix

import org.locationtech.jts.geom.util.AffineTransformation

internal class CmpDrawScope(
    val drawScope: DrawScope
): VCDrawScope {
    override fun drawRect(
        x: Double,
        y: Double,
        width: Double,
        height: Double,
        globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>
    ) {
        val cmpTopLeft = Offset(x = x.toFloat(), y = y.toFloat())
        val cmpSize = Size(width = width.toFloat(), height = height.toFloat())

        // An empty style list draws nothing; otherwise each style paints the same shape again, so
        // a fill style followed by a stroke style puts the outline on top.
        for (shapeStyle in shapeStyles) {
            // Throws ClassCastException if a style from another backend is passed.
            val cmpShapeStyle = (shapeStyle as CmpShapeStyle).nativeShapeStyle

            // The effective alpha is the product of both values; for example, globalAlpha 0.5 with
            // a style alpha of 0.8 gives 0.4.
            drawScope.drawRect(
                color = cmpShapeStyle.color,
                topLeft = cmpTopLeft,
                size = cmpSize,
                alpha = globalAlpha.toFloat() * cmpShapeStyle.alpha,
                style = cmpShapeStyle.style,
                colorFilter = cmpShapeStyle.colorFilter,
                blendMode = cmpShapeStyle.blendMode
            )
        }
    }

    override fun drawCircle(
        x: Double,
        y: Double,
        radius: Double,
        globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>
    ) {
        val cmpCenter = Offset(x = x.toFloat(), y = y.toFloat())
        val cmpRadius = radius.toFloat()
        val cmpGlobalAlpha = globalAlpha.toFloat()

        for (shapeStyle in shapeStyles) {
            val cmpShapeStyle = (shapeStyle as CmpShapeStyle).nativeShapeStyle

            drawScope.drawCircle(
                color = cmpShapeStyle.color,
                radius = cmpRadius,
                center = cmpCenter,
                alpha = cmpGlobalAlpha * cmpShapeStyle.alpha,
                style = cmpShapeStyle.style,
                colorFilter = cmpShapeStyle.colorFilter,
                blendMode = cmpShapeStyle.blendMode
            )
        }
    }

    override fun drawPath(
        path: VCPath,
        globalAlpha: Double,
        shapeStyles: List<VCShapeStyle>
    ) {
        // The path must be a CmpPath, and one native path is reused for every style.
        val cmpPath = (path as CmpPath).nativePath
        val cmpGlobalAlpha = globalAlpha.toFloat()

        for (shapeStyle in shapeStyles) {
            val cmpShapeStyle = (shapeStyle as CmpShapeStyle).nativeShapeStyle

            drawScope.drawPath(
                path = cmpPath,
                color = cmpShapeStyle.color,
                alpha = cmpGlobalAlpha * cmpShapeStyle.alpha,
                style = cmpShapeStyle.style,
                colorFilter = cmpShapeStyle.colorFilter,
                blendMode = cmpShapeStyle.blendMode
            )
        }
    }

    override fun withTransformation(
        affineTransformation: AffineTransformation,
        drawBlock: (VCDrawScope) -> Unit
    ) {
        // withTransform saves the canvas state, applies the matrix, runs the block and restores
        // the state, so the transformation ends with the block.
        drawScope.withTransform(
            transformBlock = {
                transform(affineTransformation.toMatrix())
            },
            drawBlock = {
                drawBlock(this@CmpDrawScope)
            }
        )
    }

    override fun withTranslation(
        deltaX: Double,
        deltaY: Double,
        drawBlock: (VCDrawScope) -> Unit
    ) {
        val translateX = deltaX.toFloat()
        val translateY = deltaY.toFloat()

        // Shifts the shared transform in place instead of saving the canvas state; the finally
        // block undoes the shift even if the block throws, for example translating by (10, -5) and
        // then by (-10, 5).
        drawScope.drawContext.transform.translate(translateX, translateY)
        try {
            drawBlock(this@CmpDrawScope)
        } finally {
            // rewind translation:
            drawScope.drawContext.transform.translate(-translateX, -translateY)
        }
    }

    override fun withRotation(
        x: Double,
        y: Double,
        deltaDegrees: Double,
        drawBlock: (VCDrawScope) -> Unit
    ) {
        val rotationDegrees = deltaDegrees.toFloat()
        // The rotation is in degrees around this pivot, not around the origin.
        val rotationPivot = Offset(x=x.toFloat(), y=y.toFloat())

        drawScope.withTransform(
            transformBlock = {
                rotate(rotationDegrees, rotationPivot)
            },
            drawBlock = {
                drawBlock(this@CmpDrawScope)
            }
        )
    }

    override fun withScaling(
        x: Double,
        y: Double,
        deltaScale: Double,
        drawBlock: (VCDrawScope) -> Unit
    ) {
        // The same factor is used on both axes, so the scaling is uniform about the pivot.
        val scaleFactor = deltaScale.toFloat()
        val scalePivot = Offset(x=x.toFloat(), y=y.toFloat())

        drawScope.withTransform(
            transformBlock = {
                scale(scaleFactor, scaleFactor, scalePivot)
            },
            drawBlock = {
                drawBlock(this@CmpDrawScope)
            }
        )
    }

    override fun withClipPath(
        path: VCPath,
        drawBlock: (VCDrawScope) -> Unit
    ) {
        val cmpPath = (path as CmpPath).nativePath

        drawScope.withTransform(
            transformBlock = {
                clipPath(cmpPath, ClipOp.Intersect)
            },
            drawBlock = {
                drawBlock(this@CmpDrawScope)
            }
        )
    }

    /**
     * Draws the image at its natural size at the origin of the current transform, so callers place
     * it with the with* methods.
     */
    override fun drawImage(image: VCImage, globalAlpha: Double) {
        val cmpImage = (image as CmpImage).nativeImage
        val cmpGlobalAlpha = globalAlpha.toFloat()

        drawScope.drawImage(
            image = cmpImage,
            alpha = cmpGlobalAlpha
        )
    }
}
