/*
 * Names a fixed palette of twelve colours, including a transparent one, for a graphics
 * implementation to supply.
 */
package de.zalrarix.mpmappane.vcgraphics

interface VCColors {
    val Black: VCColor
    val DarkGray: VCColor
    val Gray: VCColor
    val LightGray: VCColor
    val White: VCColor
    val Red: VCColor
    val Green: VCColor
    val Blue: VCColor
    val Yellow: VCColor
    val Cyan: VCColor
    val Magenta: VCColor
    val Transparent: VCColor
}
