/*
 * Turns point lists into JTS polygons and line strings built by the caller's GeometryFactory.
 * Geographic inputs are first converted to planar x/y through the given Projection, while
 * projected inputs are copied straight into JTS coordinates. Polygon builders also close the ring,
 * and line builders keep the points exactly as given.
 */
package de.zalrarix.mpmappane.core.util

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.internal.geo.GeoCoordinateImpl
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Polygon

object GeoJTSUtils {

    /**
     * Every element must be a GeoCoordinateImpl, because any other GeoCoordinate implementation
     * makes the cast throw ClassCastException.
     */
    fun toCoordinateList(geoCoordinates: List<GeoCoordinate>) = geoCoordinates.map { (it as GeoCoordinateImpl).coordinate }

    fun toPolygon(projection: Projection, geoPoints: List<GeoCoordinate>, gf: GeometryFactory): Polygon {
        val coordinates = ArrayList<Coordinate>()
        geoPoints.forEach { geoPoint ->
            val mp = projection.toProjectedCoordinate(geoPoint)
            coordinates.add(Coordinate(mp.x, mp.y))
        }

        // Close polygon
        if (coordinates[0] != coordinates[coordinates.size - 1]) {
            coordinates.add(coordinates[0])
        }
        return gf.createPolygon(coordinates.toTypedArray())
    }

    fun toLineString(projection: Projection, geoPoints: List<GeoCoordinate>, gf: GeometryFactory): LineString {
        val coordinates = ArrayList<Coordinate>()
        geoPoints.forEach { geoPoint ->
            val mp = projection.toProjectedCoordinate(geoPoint)
            coordinates.add(Coordinate(mp.x, mp.y))
        }
        // JTS rejects a single point here, but zero points or at least two points are accepted.
        return gf.createLineString(coordinates.toTypedArray())
    }

    fun toPolygon(projPoints: List<ProjectedCoordinate>, gf: GeometryFactory): Polygon {
        val coordinates = ArrayList<Coordinate>()
        projPoints.forEach { projPoint ->
            coordinates.add(Coordinate(projPoint.x, projPoint.y))
        }

        // Close polygon
        if (coordinates[0] != coordinates[coordinates.size - 1]) {
            coordinates.add(coordinates[0])
        }
        return gf.createPolygon(coordinates.toTypedArray())
    }

    fun toLineString(projPoints: List<ProjectedCoordinate>, gf: GeometryFactory): LineString {
        val coordinates = ArrayList<Coordinate>()
        projPoints.forEach { projPoint ->
            coordinates.add(Coordinate(projPoint.x, projPoint.y))
        }
        return gf.createLineString(coordinates.toTypedArray())
    }
}
