// Stands in for the maker's GIS library (de.zalrarix.gis.raster): display coordinates and the viewport.
package de.zalrarix.gis.raster

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformation

data class RasterCoordinate(val x: Double, val y: Double)

data class RasterBounds(val x: Double, val y: Double, val width: Double, val height: Double) {
    val isEmpty get() = width <= 0.0 || height <= 0.0
}

data class RelativePosition(val relX: Double, val relY: Double)

class ViewportFactory {

    fun createViewport(
        projection: Projection,
        displayBounds: RasterBounds,
        rotationDeg: Double,
        scale: Double,
        dpi: Double,
        displayRefPoint: RasterCoordinate,
        worldRefPoint: ProjectedCoordinate
    ) = Viewport(projection, displayBounds, rotationDeg, scale, dpi, displayRefPoint, worldRefPoint)

    fun createRasterCoordinate(x: Double, y: Double) = RasterCoordinate(x, y)

    fun createRasterBounds(x: Double, y: Double, width: Double, height: Double) = RasterBounds(x, y, width, height)
}

/**
 * Shows [worldRefPoint] at [displayRefPoint], at the map scale [scale] (1:N as 1/N) on a display of [dpi], turned
 * clockwise on screen by [rotation] degrees. Raster y grows downwards, world y upwards.
 */
class Viewport(
    val projection: Projection,
    val displayBounds: RasterBounds,
    val rotation: Double,
    val scale: Double,
    val dpi: Double,
    val displayRefPoint: RasterCoordinate,
    val worldRefPoint: ProjectedCoordinate
) {
    val worldMetersPerPixel = 0.0254 / dpi / scale

    val worldToRasterTransformation: AffineTransformation = AffineTransformation
        .translationInstance(-worldRefPoint.x, -worldRefPoint.y)
        .scale(1.0 / worldMetersPerPixel, -1.0 / worldMetersPerPixel)
        .rotate(Math.toRadians(rotation))
        .translate(displayRefPoint.x, displayRefPoint.y)

    private val rasterToWorldTransformation by lazy { worldToRasterTransformation.inverse }

    fun createRasterCoordinate(x: Double, y: Double) = RasterCoordinate(x, y)

    fun getDisplayRefPoint(relativePosition: RelativePosition) =
        RasterCoordinate(relativePosition.relX * displayBounds.width, relativePosition.relY * displayBounds.height)

    fun toWorldCoordinate(raster: RasterCoordinate): ProjectedCoordinate {
        val c = rasterToWorldTransformation.transform(Coordinate(raster.x, raster.y), Coordinate())
        return projection.createProjectedCoordinate(c.x, c.y)
    }

    fun toGeoCoordinate(raster: RasterCoordinate): GeoCoordinate = projection.toGeoCoordinate(toWorldCoordinate(raster))

    fun withBothRefPoints(relativePosition: RelativePosition) = withBothRefPoints(getDisplayRefPoint(relativePosition))

    fun withBothRefPoints(displayRefPoint: RasterCoordinate) =
        Viewport(projection, displayBounds, rotation, scale, dpi, displayRefPoint, toWorldCoordinate(displayRefPoint))

    fun withBothRefPoints(worldRefPoint: ProjectedCoordinate): Viewport {
        val c = worldToRasterTransformation.transform(Coordinate(worldRefPoint.x, worldRefPoint.y), Coordinate())
        return Viewport(projection, displayBounds, rotation, scale, dpi, RasterCoordinate(c.x, c.y), worldRefPoint)
    }
}
