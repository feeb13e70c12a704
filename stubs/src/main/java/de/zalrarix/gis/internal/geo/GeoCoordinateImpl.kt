// Stands in for the maker's GIS library (de.zalrarix.gis.internal.geo): the geo coordinate backed by a JTS coordinate.
package de.zalrarix.gis.internal.geo

import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoCoordinate
import org.locationtech.jts.geom.Coordinate

class GeoCoordinateImpl(
    override val lonDeg: Double,
    override val latDeg: Double,
    override val ellipsoid: Ellipsoid
) : GeoCoordinate {

    val coordinate = Coordinate(lonDeg, latDeg)

    override val x: Double get() = lonDeg
    override val y: Double get() = latDeg
}
