// Stands in for the maker's JTS support library (de.zalrarix.kts.support.geom).
package de.zalrarix.kts.support.geom

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.LinearRing

open class GeometryFactoryExt : GeometryFactory() {

    fun createLinearRing(coordinates: List<Coordinate>): LinearRing = createLinearRing(coordinates.toTypedArray())

    fun createLineString(coordinates: List<Coordinate>): LineString = createLineString(coordinates.toTypedArray())
}
