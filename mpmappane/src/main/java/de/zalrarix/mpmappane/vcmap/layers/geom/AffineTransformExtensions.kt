package de.zalrarix.mpmappane.vcmap.layers.geom

import androidx.compose.ui.graphics.Matrix
import org.locationtech.jts.geom.util.AffineTransformation

/**
 * Conversion from Transformation, represented as row-major array of [m00, m01, m02, m10, m11, m12],
 * to a 4x4 matrix in OpenGL form (column major).
 * The transform layout is:
 *
 * ```
 * m00 m01 0 m02
 * m10 m11 0 m12
 * 0   0   1 0
 * 0   0   0 1
 * ```
 */
private fun toMatrix(m: DoubleArray): Matrix {
    // For example, a translation by (10, 20) has entries [1, 0, 10, 0, 1, 20]; 10 and 20 land in
    // slots 12 and 13. Values are narrowed to Float.
    return Matrix(
        floatArrayOf(
            m[0].toFloat(), m[3].toFloat(), 0f, 0f,
            m[1].toFloat(), m[4].toFloat(), 0f, 0f,
            0f, 0f, 1f, 0f,
            m[2].toFloat(), m[5].toFloat(), 0f, 1f
        )
    )
}

fun AffineTransformation.toMatrix(): Matrix {
    return toMatrix(matrixEntries)
}
