/*
 * Splits a JTS line string or ring, in longitude/latitude degrees, at whichever cut meridian
 * (central meridian minus or plus half width) its geographic bounds span. split checks the western
 * cut first, then the eastern one. computeCutGeometry makes the longitudes numerically continuous,
 * builds a line or polygon, intersects it with a 360°-wide box on each side of the cut and brings
 * each piece back to normal longitudes. Changing centralMeridian or halfWidth validates the value
 * and recomputes both cut meridians through init, so later split calls use the new cuts. The
 * result is a collection of two collections, or the unchanged input if no cut is spanned.
 */
package de.zalrarix.mpmappane.core.util

import de.zalrarix.core.logging.logging
import de.zalrarix.gis.GIS
import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoBoundsBuilder
import de.zalrarix.gis.proj.CutInfo
import de.zalrarix.gis.util.normalizeLongitudeRelativeToPoint
import de.zalrarix.gis.util.normalizedLongitude
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.CoordinateSequence
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import kotlin.math.max
import kotlin.math.min

//------------------------------------------------------------------------------

/**
 * Removes the longitude discontinuity of a polygon along a cut-meridian (- or + 180°).
 * Polygons which are not crossing a cut-meridian will not be affected
 */
class GeoGeometrySplitter(
    centralMeridian: Double, halfWidthDeg: Double,
    private val gf: GeometryFactoryExt,
    private val ellipsoid: Ellipsoid
) {

    /**
     * Central meridian 0 and half width 180 put the cuts at -180 and +180.
     */
    constructor(gf: GeometryFactoryExt, ellipsoid: Ellipsoid) : this(0.0, 180.0, gf, ellipsoid)

    constructor(cutInfo: CutInfo, gf: GeometryFactoryExt, ellipsoid: Ellipsoid) :
            this(cutInfo.centralMeridian, cutInfo.halfWidthDeg, gf, ellipsoid)

    /**
     * Valid range is [-180, 180]; every assignment, including the one in the init block, goes
     * through this setter and recomputes the cuts.
     */
    var centralMeridian: Double = 0.0
        set(value) {
            if (value < -180.0 || value > 180.0) {
                throw IllegalArgumentException("Central meridian out of bounds [-180°, +180°]: " + value)
            }
            field = value
            init()
        }

    private var halfWidthDeg: Double = 0.0

    /**
     * Zero is rejected, so the valid range is (0, 180].
     */
    var halfWidth: Double
        get() = halfWidthDeg
        set(value) {
            if (value <= 0.0 || value > 180.0) {
                throw IllegalArgumentException("Half width out of bounds ]0°, +180°]: " + value)
            }
            halfWidthDeg = value
            init()
        }

    /**
     * These cuts are not wrapped into [-180, 180]: central meridian 170 with half width 180 gives
     * -10 and 350. They are compared with the de-normalized bounds of GeoBoundsBuilder.
     */
    private var deNormalizedWesternCutMeridian = 0.0
    private var deNormalizedEasternCutMeridian = 0.0

    fun setCutInfo(cutInfo: CutInfo) {
        // Each setter calls init, so the cuts are consistent only after both assignments.
        centralMeridian = cutInfo.centralMeridian
        halfWidth = cutInfo.halfWidthDeg
    }

    init {
        // On the right-hand side these names are the constructor parameters. The first setter call
        // runs init while halfWidthDeg is still 0, briefly putting both cuts on the central
        // meridian until the halfWidth assignment.
        this.centralMeridian = centralMeridian
        this.halfWidth = halfWidthDeg
        init()
    }

    private fun init() {
        // Example: central meridian 0 and half width 180 give -180 and +180.
        deNormalizedWesternCutMeridian = centralMeridian - halfWidthDeg
        deNormalizedEasternCutMeridian = centralMeridian + halfWidthDeg
    }

    /**
     * Feeds x as longitude and y as latitude into a bounds builder for this ellipsoid.
     */
    private fun getGeoBoundsBuilder(lineString: LineString): GeoBoundsBuilder {
        return GIS.ellipsoidFactory.createGeoBoundsBuilder(ellipsoid).apply {
            val cseq = lineString.coordinateSequence
            val size = cseq.size()
            for( n in 0 ..< size ) {
                addCoordinate(cseq.getX(n), cseq.getY(n))
            }
        }
    }

    fun split(lineString: LineString): Geometry {
        return split(lineString, getGeoBoundsBuilder(lineString))
    }

    fun split(lineString: LineString, geoBoundsBuilder: GeoBoundsBuilder): Geometry {
        val cseq = lineString.coordinateSequence
        // If the bounds span both cuts, only the western one is applied. Example: de-normalized
        // bounds 170..190 with cuts at ±180 contain 180, so the eastern cut is used.
        if (isInside(deNormalizedWesternCutMeridian, geoBoundsBuilder)) {
            return computeCutGeometry(cseq, lineString is LinearRing, deNormalizedWesternCutMeridian)
        }
        if (isInside(deNormalizedEasternCutMeridian, geoBoundsBuilder)) {
            return computeCutGeometry(cseq, lineString is LinearRing, deNormalizedEasternCutMeridian)
        }
        return lineString
    }

    // has to support crossing of +180 and -180 degree meridian

    private fun isInside(deNormalizedCutMeridian: Double, geoBoundsBuilder: GeoBoundsBuilder): Boolean =
        geoBoundsBuilder.deNormalizedMinLongitude <= deNormalizedCutMeridian &&
                deNormalizedCutMeridian <= geoBoundsBuilder.deNormalizedMaxLongitude

    //------------------------------------------------------------------------------

    private fun computeCutGeometry(
        cseq: CoordinateSequence,
        closed: Boolean,
        deNormalizedCutMeridian: Double
    ): Geometry {

        // Explicitly create a geometry with de-normalized longitude.
        // E.g. in order to support polygons with a longitude range greater than +-180°,
        // we need a numerical longitude continuity to convert the line string to a
        // polygon: Polygon openings cause invalid polygons!
        var prevDeNormalizedLonDeg = Double.NaN
        // Each longitude is re-expressed relative to the previous de-normalized one, so the chain
        // starts from the first point's own longitude.
        val size = cseq.size()
        val denormCoords = Array<Coordinate>(size) { i ->
            val c = cseq.getCoordinate(i)
            // Seeding the reference with the first point's longitude replaces the initial NaN.
            if (i == 0) {
                prevDeNormalizedLonDeg = c.x
            }
            val deNormalizedLonDeg: Double = normalizeLongitudeRelativeToPoint(c.x, prevDeNormalizedLonDeg)
            prevDeNormalizedLonDeg = deNormalizedLonDeg
            // Unchanged points reuse the original Coordinate; only shifted points allocate a new
            // one.
            if(deNormalizedLonDeg != c.x) {
                Coordinate(deNormalizedLonDeg, c.y)
            } else {
                c
            }
        }

        val denormLineString = if (closed) {
            try {
                // After de-normalization the last point may no longer equal the first, so the
                // first is overwritten with the last to keep the ring closed for createPolygon.
                denormCoords[0] = denormCoords[denormCoords.size - 1]
                gf.createPolygon(denormCoords)
            } catch (e: java.lang.IllegalArgumentException) {
                // On failure it logs the points, their count and whether the ends match in 2D,
                // then rethrows the exception.
                val numPts = denormCoords.size
                val isEffClosed = if (numPts > 0) denormCoords[0].equals2D( denormCoords[numPts -1]) else false
                log.error(e) {
                    "Cannot create polygon from: " + denormCoords.contentToString()
                }
                log.error(e) {
                    "Cannot create polygon. Num. Pts.: " + numPts + ", is eff. closed: " + isEffClosed
                }
                throw e
            }
        } else {
            gf.createLineString(denormCoords)
        }

        // The box spans 360° west of the cut and y from -100 to 100, beyond ±90, so it covers the
        // whole western side.
        val westernQuadrantCoordinates = arrayOf(
            Coordinate(deNormalizedCutMeridian, -100.0),
            Coordinate(deNormalizedCutMeridian - 360, -100.0),
            Coordinate(deNormalizedCutMeridian - 360, 100.0),
            Coordinate(deNormalizedCutMeridian, 100.0),
            Coordinate(deNormalizedCutMeridian, -100.0)
        )
        val westernQuadrant = gf.createPolygon(westernQuadrantCoordinates)
        // Only the part of the de-normalized geometry west of the cut remains.
        val westernGeom = denormLineString.intersection(westernQuadrant)
        val normalizedWesternGeom = normalizedGeometry(westernGeom, deNormalizedCutMeridian)

        // Mirror box covering 360° east of the cut.
        val easternQuadrantCoordinates = arrayOf(
            Coordinate(deNormalizedCutMeridian, -100.0),
            Coordinate(deNormalizedCutMeridian + 360, -100.0),
            Coordinate(deNormalizedCutMeridian + 360, 100.0),
            Coordinate(deNormalizedCutMeridian, 100.0),
            Coordinate(deNormalizedCutMeridian, -100.0)
        )
        val easternQuadrant = gf.createPolygon(easternQuadrantCoordinates)
        val easternGeom = denormLineString.intersection(easternQuadrant)
        val normalizedEasternGeom = normalizedGeometry(easternGeom, deNormalizedCutMeridian)

        // Either half may be an empty collection when the geometry lies on one side.
        return gf.createGeometryCollection(arrayOf(normalizedWesternGeom, normalizedEasternGeom))
    }

    //------------------------------------------------------------------------------

    private fun normalizedGeometry(geom: Geometry, deNormalizedCutMeridian: Double): Geometry {
        val normGeoms = ArrayList<Geometry>()
        // The intersection of the original de-normalized geometry with the western or eastern quadrant typically creates
        // a touching polygon exactly at the cut-meridian (of the west/east quadrant).
        // In order to avoid such polygons and invalid polygons (or MultiPolygon) instead
        // we ensure that the min and max longitude are slightly inside of the west/east quadrant
        // in order to compensate for numerical accuracy errors.
        val numGeometries = geom.numGeometries
        for (n in 0 ..< numGeometries) {
            val g = geom.getGeometryN(n)
            val e = g.envelopeInternal
            val coords = g.coordinates
            // A piece whose envelope starts exactly at the cut has every longitude raised to at
            // least the cut plus 10 ulps of halfWidthDeg. All other pieces are capped at the cut
            // minus that amount. With half width 180 the margin is about 2.8e-13°. The result is
            // then normalized.
            if (deNormalizedCutMeridian == e.minX) {
                // western quadrant: if a point is exactly on the meridian (because of
                // rounding issues >= -180°), shift points slightly eastward...
                val minBound = deNormalizedCutMeridian + 10 * Math.ulp(halfWidthDeg)
                for (i in coords.indices) {
                    val c = coords[i]
                    val newLon = normalizedLongitude(max(c.x, minBound))
                    if (newLon != c.x) {
                        coords[i] = Coordinate(newLon, c.y)
                    }
                }
            } else {
                // eastern quadrant: if a point is exactly on the meridian (because of
                // rounding issues <= +180°), shift points slightly westward...
                val maxBound = deNormalizedCutMeridian - 10 * Math.ulp(halfWidthDeg)
                for (i in coords.indices) {
                    val c = coords[i]
                    val newLon = normalizedLongitude(min(c.x, maxBound))
                    if (newLon != c.x) {
                        coords[i] = Coordinate(newLon, c.y)
                    }
                }
            }
            // Pieces are rebuilt by their type from the adjusted coordinates.
            if (g is Polygon) {
                normGeoms.add(gf.createPolygon(coords))
            } else if (g is LineString) {
                if (g is LinearRing) {
                    normGeoms.add(gf.createLinearRing(coords))
                } else {
                    normGeoms.add(gf.createLineString(coords))
                }
            } else if (g is Point) {
                // ignore
            } else {
                // Any other piece type stops the split with an exception.
                throw IllegalArgumentException("Unexpected geometry type detected: " + g::class.simpleName)
            }
        }
        return gf.createGeometryCollection(normGeoms.toTypedArray())
    }

    companion object {
        private  val log = logging()
    }

}
