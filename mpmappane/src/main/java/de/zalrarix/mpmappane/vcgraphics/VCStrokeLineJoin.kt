/*
 * How corners between stroke segments are drawn: pointed, rounded or cut flat.
 */
package de.zalrarix.mpmappane.vcgraphics

enum class VCStrokeLineJoin {
    Miter,
    Round,
    Bevel
}
