// Stands in for the maker's GIS library (de.zalrarix.gis.tiles): tile IDs and the XYZ tile scheme.
package de.zalrarix.gis.tiles

import de.zalrarix.gis.proj.ProjectedBounds
import de.zalrarix.gis.proj.Projection
import kotlin.math.floor

/** Tile [x] (column, from the west) and [y] (row, from the north) of zoom level [z]. */
data class TileID(val z: Int, val x: Int, val y: Int)

enum class TileScheme {
    /** 2^z × 2^z tiles over the projection's square, column 0 at the west, row 0 at the north. */
    XYZ
}

data class TileSchemeSettings(
    val tileScheme: TileScheme,
    val projection: Projection,
    val tileWidth: Int,
    val tileHeight: Int,
    val DPI: Double = 96.0,
    val zoomLevel: Int = 0
) {
    private val halfExtent = projection.toProjectedCoordinate(180.0, 0.0).x

    fun withDPI(dpi: Double) = copy(DPI = dpi)

    fun withZoomLevel(zoomLevel: Int) = copy(zoomLevel = zoomLevel)

    fun getTileID(x: Double, y: Double): TileID {
        val n = 1 shl zoomLevel
        val span = tileSpan(zoomLevel)
        return TileID(
            zoomLevel,
            floor((x + halfExtent) / span).toInt().coerceIn(0, n - 1),
            floor((halfExtent - y) / span).toInt().coerceIn(0, n - 1)
        )
    }

    fun getTileBounds(tileID: TileID): ProjectedBounds {
        val span = tileSpan(tileID.z)
        return ProjectedBounds(
            -halfExtent + tileID.x * span, halfExtent - (tileID.y + 1) * span,
            -halfExtent + (tileID.x + 1) * span, halfExtent - tileID.y * span
        )
    }

    private fun tileSpan(z: Int) = 2 * halfExtent / (1 shl z)
}
