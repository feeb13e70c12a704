package de.zalrarix.mpmappane.cmpgraphics

import de.zalrarix.mpmappane.vcgraphics.VCShapeStyle

/**
 * [VCShapeStyle] by Compose Multiplatform [nativeShapeStyle].
 */
internal class CmpShapeStyle(
    val nativeShapeStyle: ShapeStyle
): VCShapeStyle
