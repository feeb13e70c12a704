package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Native CMP style: Color, alpha, style, colorFilter, blendMode.
 * A default ShapeStyle draws in black with Stroke(1px).
 */
data class ShapeStyle(
    val color: Color = Color.Black,
    val alpha: Float = 1f,
    val style: DrawStyle = Stroke(1f),
    val colorFilter: ColorFilter? = null,
    val blendMode: BlendMode = BlendMode.SrcOver,
)
