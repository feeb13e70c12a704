/*
 * How stroke ends are drawn: flat, rounded, or squared past the endpoint.
 */
package de.zalrarix.mpmappane.vcgraphics

enum class VCStrokeLineCap {
    Butt,
    Round,
    Square
}
