// Stands in for the maker's GIS library (de.zalrarix.gis): the factories and the common coordinate type.
package de.zalrarix.gis

import de.zalrarix.gis.geo.EllipsoidFactory
import de.zalrarix.gis.proj.ProjectionFactory
import de.zalrarix.gis.raster.ViewportFactory

object GIS {
    val viewportFactory = ViewportFactory()
    val projectionFactory = ProjectionFactory()
    val ellipsoidFactory = EllipsoidFactory()
}

interface GISCoordinate {
    val x: Double
    val y: Double
}
