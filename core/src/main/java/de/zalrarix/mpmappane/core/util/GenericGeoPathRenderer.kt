/*
 * Turns a geographic line segment into drawing calls on a path. A ProjectedLineGenerator fills a
 * fresh list of projected points, which are replayed onto the caller's path through the moveTo and
 * lineTo hooks; the GeoCoordinate overload only unpacks degrees and delegates.
 */
package de.zalrarix.mpmappane.core.util

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.ProjectedLineGenerator

abstract class GenericGeoPathRenderer<P>: GenericPathRenderer<P>() {

    fun addLineSegment(
        projectedLineGenerator: ProjectedLineGenerator,
        fromLon: Double,
        fromLat: Double,
        toLon: Double,
        toLat: Double,
        maxDist: Double,
        maxDepth: Int,
        path: P,
        append: Boolean,
    ) {
        val coordinateList = ArrayList<ProjectedCoordinate>()
        // The same append flag goes to the generator and to addToPath.
        projectedLineGenerator.addLineSegment(fromLon, fromLat, toLon, toLat, maxDist, maxDepth, coordinateList, append)
        addToPath(coordinateList, path, append)
    }

    fun addLineSegment(
        projectedLineGenerator: ProjectedLineGenerator,
        from: GeoCoordinate,
        to: GeoCoordinate,
        maxDist: Double,
        maxDepth: Int,
        path: P,
        append: Boolean,
    ) {
        addLineSegment(projectedLineGenerator, from.lonDeg, from.latDeg, to.lonDeg, to.latDeg, maxDist, maxDepth, path, append)
    }

    private fun addToPath(projLine: List<ProjectedCoordinate>, path: P, noMoveTo: Boolean) {
        // With append false the first point opens a new subpath via moveTo; with append true every
        // point, the first included, extends the current subpath with lineTo; an empty list draws
        // nothing.
        var insertMoveTo = !noMoveTo
        for(pc in projLine) {
            if(insertMoveTo) {
                insertMoveTo = false
                moveTo(pc.x, pc.y, path)
            } else {
                lineTo(pc.x, pc.y, path)
            }
        }
    }

}
