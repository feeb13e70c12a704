/*
 * Splits one ring with the given GeoGeometrySplitter and flattens the result into a list of rings.
 * Rings found directly at the top level are kept as they are, polygons in nested collections
 * contribute their exterior rings, and anything else is logged at debug level and skipped.
 */
package de.zalrarix.mpmappane.core.util

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.Polygon

class GeoGeometrySplitterUtil(
    private val splitter: GeoGeometrySplitter,
) {

    fun createSplittedGeoCoordinateRings(geoCoordinateRing: LinearRing): List<LinearRing> {

            val splittedGeoCoordinateGeom = splitter.split(geoCoordinateRing)
            val splittedGeoCoordinateRings = ArrayList<LinearRing>()

            val numGeometries = splittedGeoCoordinateGeom.numGeometries
            for (n in 0..<numGeometries) {
                // An unsplit input comes back as the ring itself, which is its own single
                // geometry.
                splittedGeoCoordinateGeom.getGeometryN(n).let { geom ->

                    if (geom is LinearRing) {
                        splittedGeoCoordinateRings.add(geom)
                    } else if (geom is GeometryCollection) { // Multi Polygon
                        val numGeometries = geom.numGeometries
                        for(k in 0 ..< numGeometries) {
                            val g = geom.getGeometryN(k)
                            if( g is Polygon) {
                                // Only the exterior ring is kept; the polygon's interior rings are
                                // not added.
                                splittedGeoCoordinateRings.add(g.exteriorRing)
                            } else {
                                log.debug {"Unexpected geometry type ignored: " + g::class.simpleName}
                            }
                        }
                    } else {
                        log.debug {"Unexpected geometry type ignored: " + geom::class.simpleName}
                    }

                }

            }
            return splittedGeoCoordinateRings
        }

    companion object {
        private val log: Logger = logging()
    }

}
