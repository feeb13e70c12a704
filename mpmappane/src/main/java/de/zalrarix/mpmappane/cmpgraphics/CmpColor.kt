/*
 * Wraps a Compose Color as a VCColor and exposes it as a packed ARGB Int.
 */
package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

import de.zalrarix.mpmappane.vcgraphics.VCColor

internal class CmpColor(val nativeColor: Color): VCColor {
    override val argb: Int
        get() = nativeColor.toArgb()
}

/**
 * Builds a color from a Long literal in 0xAARRGGBB form.
 */
internal fun CmpColor(argb: Long): CmpColor = CmpColor(Color(argb))
