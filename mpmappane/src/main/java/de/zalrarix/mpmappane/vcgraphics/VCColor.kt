/*
 * A colour held as a packed ARGB integer.
 */
package de.zalrarix.mpmappane.vcgraphics

interface VCColor {
    val argb: Int
}
