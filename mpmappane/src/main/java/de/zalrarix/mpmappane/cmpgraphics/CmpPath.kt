/*
 * Forwards VCPath commands to a Compose Path, narrowing every Double coordinate to Float. Circles
 * and squares are built from a center and a half-size; a boolean flag selects the winding
 * direction.
 */
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

import de.zalrarix.mpmappane.vcgraphics.VCPath

/**
 * [VCPath] adapter to Compose Multiplatform [nativePath].
 */
internal class CmpPath(
    val nativePath: Path
): VCPath {
    override fun clear() = nativePath.reset()
    override fun close() = nativePath.close()
    override fun moveTo(x: Double, y: Double) = nativePath.moveTo(x.toFloat(), y.toFloat())
    override fun lineTo(x: Double, y: Double) = nativePath.lineTo(x.toFloat(), y.toFloat())

    override fun addCircle(x: Double, y: Double, radius: Double, defaultDirection: Boolean) {
        // Rect(center, radius) spans 2*radius on each side, so the oval is a circle: x=10, y=5,
        // radius=3 gives bounds 7,2 to 13,8.
        nativePath.addOval(oval = Rect(center = center(x, y), radius = radius.toFloat()), direction = direction(defaultDirection))
    }
    override fun addRectangle(x: Double, y: Double, radius: Double, defaultDirection: Boolean) {
        // The same square bounds as addCircle, so radius here is half the side length.
        nativePath.addRect(rect = Rect(center = center(x, y), radius = radius.toFloat()), direction = direction(defaultDirection))
    }
    /**
     * (x, y) is the top-left corner; the right and bottom edges are summed in Double before
     * narrowing.
     */
    override fun addRectangle(x: Double, y: Double, width: Double, height: Double, defaultDirection: Boolean) {
        nativePath.addRect(
            rect = Rect(left = x.toFloat(), top = y.toFloat(), right = (x + width).toFloat(), bottom = (y + height).toFloat()),
            direction = direction(defaultDirection)
        )
    }
    /**
     * true gives CounterClockwise and false gives Clockwise; winding matters where overlapping
     * shapes in one path are filled.
     */
    private fun direction(defaultDirection: Boolean): Path.Direction =
        if (defaultDirection) Path.Direction.CounterClockwise
        else Path.Direction.Clockwise

    /**
     * The origin yields Offset.Zero, which equals Offset(0f, 0f).
     */
    private fun center(x: Double, y: Double): Offset =
        if ((x == 0.0) && (y == 0.0)) {
            Offset.Zero
        } else {
            Offset(x.toFloat(), y.toFloat())
        }
}
