package de.zalrarix.mpmappane.vmap.layers

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.raster.RasterCoordinate

/**
 * One point of the map pane as geo, world (projected) and raster (display) coordinate.
 */
data class CoordinateTriple(
    val geoLocation: GeoCoordinate,
    val worldLocation: ProjectedCoordinate,
    val rasterLocation: RasterCoordinate
)
