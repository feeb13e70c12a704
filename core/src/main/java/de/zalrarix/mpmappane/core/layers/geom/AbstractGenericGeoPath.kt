/*
 * Draws a polyline or ring of geographic points as a renderer path. createRootGeometry densifies
 * each segment to the tolerance maxDist, splits the result at the projection's cut meridian, and
 * createRootPath projects each split part into rootPath. Viewport changes decide between a full
 * rebuild and only reapplying styles, depending on how far the meters-per-pixel tolerance has
 * drifted. Outline selection tests the stored split geometry against a small lon/lat box. The
 * viewport must be set through prepare before any of this runs.
 */
package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.geo.GeoLineGenerator
import de.zalrarix.gis.internal.geo.GeoCoordinateImpl
import de.zalrarix.gis.proj.ProjectedLineGenerator
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import de.zalrarix.mpmappane.core.util.GenericGeoPathRenderer
import de.zalrarix.mpmappane.core.util.GeoGeometrySplitter
import de.zalrarix.mpmappane.core.util.GeoJTSUtils
import org.locationtech.jts.algorithm.Angle
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.Polygon

abstract class AbstractGenericGeoPath<S, P> protected constructor(
    points: List<GeoCoordinate>,
    closed: Boolean,
    shapeStyles: List<S>,
    pathRenderer: GenericGeoPathRenderer<P>?
) : AbstractGeoGeometry() {

    companion object {
        /**
         * The tolerance in pixels; multiplying it by world meters per pixel gives maxDist in
         * meters.
         */
        protected const val ACC_PIX = 0.1
        protected const val MAX_DEPTH = 20
        protected val gf = GeometryFactoryExt()
        private const val UPPER_LIMIT = 2.0
    }

    /**
     * The geometry is rebuilt only when the ratio of the old maxDist to the new one leaves the
     * range 0.5 to 2.0.
     */
    protected var maxDistRatioUpperLimit = UPPER_LIMIT
    protected var maxDistRatioLowerLimit = 0.5
    protected val points: List<GeoCoordinate>
    protected val closed: Boolean
    protected var rootPath: P? = null
    protected var geometrySplitter: GeoGeometrySplitter? = null
    protected var shapeStyles: List<S>
    protected var maxDist = 0.0
    protected var previousScale = 0.0
    protected var pathRenderer: GenericGeoPathRenderer<P>? = null
    protected var geoGeometry: Geometry? = null

    protected abstract val geoLineGenerator: GeoLineGenerator

    protected abstract val projectedLineGenerator: ProjectedLineGenerator

    protected abstract fun copyGeometry()

    protected abstract fun applyStylesToGeometry()

    /**
     * Creates the root path only once, then rebuilds it, and only after that lets the subclass
     * copy and style the result.
     */
    protected open fun initGeometry() {
        if (rootPath == null) rootPath = pathRenderer!!.newPath()
        createRootGeometry()
        copyGeometry()
        applyStylesToGeometry()
    }

    protected open fun updateGeometry() {
        applyStylesToGeometry()
    }

    public override fun onViewportAndProjectionChange() {
        // A new projection invalidates the old densification and cut, so the tolerance is reset
        // and everything is rebuilt.
        maxDist = viewport!!.worldMetersPerPixel * ACC_PIX
        previousScale = viewport!!.scale
        initGeometry()
    }

    public override fun onViewportChange()
    {
        val newMaxDist = viewport!!.worldMetersPerPixel * ACC_PIX
        // For example, from 10 m/px (maxDist 1.0) to 4 m/px (0.4) the ratio is 2.5, which triggers
        // a rebuild. Going to 6 m/px gives about 1.67, so only the styles are updated, and only if
        // the scale changed.
        val maxDistRatio = maxDist / newMaxDist
        if (maxDistRatio < maxDistRatioLowerLimit || maxDistRatio > maxDistRatioUpperLimit) {
            maxDist = newMaxDist
            initGeometry()
        } else if (previousScale != viewport!!.scale) {
            updateGeometry()
        }
        // This is recorded after either branch, so the next call compares against the current
        // scale.
        previousScale = viewport!!.scale
    }

    private fun createSelectionArea(location: GeoCoordinate, radiusMeters: Double): Polygon {
        // The equator length of the projection's ellipsoid converts radiusMeters into degrees of
        // latitude.
        val circumference = viewport!!.projection.ellipsoid.semiMajorAxis * 2 * Math.PI
        val lonDeg = location.lonDeg
        val latDeg = location.latDeg
        // Near the poles cos(lat) approaches zero and deltaLonDeg would explode, so an empty
        // polygon is returned, which intersects nothing.
        return if (latDeg > -89.999 && latDeg < 89.999) {
            // A radius of 1000 m on an ellipsoid with a semi-major axis of 6378137 gives about
            // 0.009 degrees. At 60 degrees latitude deltaLonDeg doubles to about 0.018.
            val deltaLatDeg = radiusMeters * 360.0 / circumference
            val deltaLonDeg =
                deltaLatDeg / Math.cos(Angle.toRadians(latDeg)) // Längengrade schrumpfen Richtung Pole
            gf.createPolygon(
                arrayOf(
                    Coordinate(lonDeg - deltaLonDeg, latDeg - deltaLatDeg),
                    Coordinate(lonDeg + deltaLonDeg, latDeg - deltaLatDeg),
                    Coordinate(lonDeg + deltaLonDeg, latDeg + deltaLatDeg),
                    Coordinate(lonDeg - deltaLonDeg, latDeg + deltaLatDeg),
                    Coordinate(lonDeg - deltaLonDeg, latDeg - deltaLatDeg)
                )
            )
        } else {
            gf.createPolygon()
        }
    }

    /**
     * <p>Prueft, ob die Geometrie den Auswahlbereich um eine bestimmte Location beruehrt.</p>
     */
    fun selectsOutline(location: GeoCoordinate, radiusMeters: Double): Boolean {
        // geoGeometry stays null until createRootGeometry has run, so selection fails before the
        // first viewport.
        return if (geoGeometry != null) {
            geoGeometry!!.intersects(createSelectionArea(location, radiusMeters))
        } else {
            false
        }
    }

    fun selectsArea(location: GeoCoordinate, radiusMeters: Double): Boolean {
        return false
    }

    /**
     * <p>Erzeugt aus den Punkten die an der Schnittlinie der Projektion aufgeteilte
     * Geo-Geometrie und daraus den Root-Pfad.</p>
     */
    protected fun createRootGeometry() {
        // The path is cleared first so that a rebuild replaces the old segments instead of adding
        // to them.
        pathRenderer!!.clear(rootPath!!)
        if (points.isEmpty()) {
            this.geometrySplitter = null
        } else {
            // The NaN values are replaced on the next two lines by the projection's cut info,
            // which must be non-null here.
            this.geometrySplitter =
                GeoGeometrySplitter(Double.NaN, Double.NaN, gf, points[0].ellipsoid)
            geometrySplitter!!.centralMeridian = viewport!!.projection.cutInfo!!.centralMeridian
            geometrySplitter!!.halfWidth = viewport!!.projection.cutInfo!!.halfWidthDeg
            val crdList = ArrayList<GeoCoordinate>()
            var gc1: GeoCoordinate? = null
            var gc2: GeoCoordinate? = null
            val lineGenerator = geoLineGenerator
            var firstPiece = true
            var append = false
            // The first iteration only sets up gc2. Every later point adds the segment from the
            // previous point, with append false only for the first segment. A single point
            // therefore leaves crdList empty.
            for (gc in points) {
                gc1 = gc2
                gc2 = gc
                if (firstPiece) {
                    firstPiece = false
                    continue
                }
                lineGenerator.addLineSegment(gc1!!, gc2, maxDist, MAX_DEPTH, crdList, append)
                append = true
            }
            // The result of the split can hold several parts; each one is handled separately by
            // createRootPath.
            geoGeometry =
                if (closed) {  // closed
                    geometrySplitter!!.split(gf.createLinearRing(GeoJTSUtils.toCoordinateList(crdList)))
                } else { // open
                    geometrySplitter!!.split(gf.createLineString(GeoJTSUtils.toCoordinateList(crdList)))
                }
            createRootPath(geoGeometry!!, closed)
        }
    }

    /**
     * For each split part, consecutive coordinates are turned back into geo coordinates. The first
     * point that is kept starts the piece, and each later one adds a projected, densified segment
     * from the previous point into rootPath.
     */
    protected fun createRootPath(geom: Geometry, closed: Boolean) {
        val projection = viewport!!.projection
        for (n in 0 until geom.numGeometries) {
            val projLineGenerator = projectedLineGenerator
            val g = geom.getGeometryN(n)
            var gc1: GeoCoordinate? = null
            var append = false
            var firstPiece = true
            for (c2 in g.coordinates) {
                val gc2 = projection.ellipsoid.createGeoCoordinate(c2.x, c2.y)
                // Punkte, die mit dem vorherigen praktisch zusammenfallen, ueberspringen
                if (gc1 != null &&
                    (gc2 as GeoCoordinateImpl).coordinate.equals2D((gc1 as GeoCoordinateImpl).coordinate, 1e-06)
                ) {
                    continue
                }
                if (!firstPiece) {
                    pathRenderer!!.addLineSegment(
                        projLineGenerator, gc1!!, gc2, maxDist, MAX_DEPTH, rootPath!!, append
                    )
                    append = true
                } else {
                    firstPiece = false
                }
                gc1 = gc2
            }
            // A closed path closes each non-empty part on its own.
            if (closed && g.numPoints > 0) pathRenderer!!.close(rootPath!!)
        }
    }

    /**
     * Throws IllegalStateException for an empty list. The points are copied, so later changes to
     * the caller's list do not affect the path.
     */
    init {
        check(points.isNotEmpty()) { "Points must not be empty." }
        this.pathRenderer = pathRenderer
        this.shapeStyles = shapeStyles
        this.closed = closed
        this.points = points.toList()
    }
}
