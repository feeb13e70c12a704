/*
 * Supplies the fixed VCColors palette as Compose-backed CmpColor values, each built from an ARGB
 * Long literal.
 */
package de.zalrarix.mpmappane.cmpgraphics

import de.zalrarix.mpmappane.vcgraphics.VCColors

internal class CmpColors: VCColors {
    /**
     * Each property is created once per CmpColors instance, so repeated reads of one palette
     * return the same object rather than a new wrapper.
     */
    override val Black: CmpColor = CmpColor(0xFF000000)

    override val DarkGray: CmpColor = CmpColor(0xFF444444)

    override val Gray: CmpColor = CmpColor(0xFF888888)

    override val LightGray: CmpColor = CmpColor(0xFFCCCCCC)

    override val White: CmpColor = CmpColor(0xFFFFFFFF)

    override val Red: CmpColor = CmpColor(0xFFFF0000)

    override val Green: CmpColor = CmpColor(0xFF00FF00)

    override val Blue: CmpColor = CmpColor(0xFF0000FF)

    override val Yellow: CmpColor = CmpColor(0xFFFFFF00)

    override val Cyan: CmpColor = CmpColor(0xFF00FFFF)

    override val Magenta: CmpColor = CmpColor(0xFFFF00FF)

    override val Transparent: CmpColor = CmpColor(0x00000000)

}
