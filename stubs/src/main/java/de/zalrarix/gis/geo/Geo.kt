// Stands in for the maker's GIS library (de.zalrarix.gis.geo): ellipsoid, geo coordinates and bounds, great-circle lines.
package de.zalrarix.gis.geo

import de.zalrarix.gis.GISCoordinate
import de.zalrarix.gis.internal.geo.GeoCoordinateImpl
import de.zalrarix.gis.util.normalizeLongitudeRelativeToPoint
import de.zalrarix.gis.util.normalizedLongitude
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

interface GeoCoordinate : GISCoordinate {
    val lonDeg: Double
    val latDeg: Double
    val ellipsoid: Ellipsoid
}

data class Ellipsoid(val semiMajorAxis: Double, val inverseFlattening: Double) {

    fun createGeoCoordinate(lonDeg: Double, latDeg: Double): GeoCoordinate = GeoCoordinateImpl(lonDeg, latDeg, this)

    fun isCompatibleWith(other: Ellipsoid) = this == other

    companion object {
        val WGS84 = Ellipsoid(6378137.0, 298.257223563)
    }
}

data class GeoBounds(
    val westBoundLongitude: Double,
    val southBoundLatitude: Double,
    val widthDeg: Double,
    val northBoundLatitude: Double
)

/**
 * Follows the longitudes continuously, each taken relative to the one before, so that a line over 180° gives
 * e.g. 170..190.
 */
class GeoBoundsBuilder {
    var deNormalizedMinLongitude = Double.POSITIVE_INFINITY
        private set
    var deNormalizedMaxLongitude = Double.NEGATIVE_INFINITY
        private set
    private var previousLonDeg = Double.NaN

    fun addCoordinate(lonDeg: Double, latDeg: Double) {
        val lon = if (previousLonDeg.isNaN()) lonDeg else normalizeLongitudeRelativeToPoint(lonDeg, previousLonDeg)
        previousLonDeg = lon
        deNormalizedMinLongitude = min(deNormalizedMinLongitude, lon)
        deNormalizedMaxLongitude = max(deNormalizedMaxLongitude, lon)
    }
}

class EllipsoidFactory {
    fun createGeoBoundsBuilder(ellipsoid: Ellipsoid) = GeoBoundsBuilder()
}

/**
 * Great-circle lines on the sphere of the ellipsoid's semi-major axis, as lon/lat points.
 */
class GeoLineGenerator {

    fun addLineSegment(
        from: GeoCoordinate,
        to: GeoCoordinate,
        maxDist: Double,
        maxDepth: Int,
        list: MutableList<GeoCoordinate>,
        append: Boolean
    ) {
        if (!append) list.add(from)
        addHalves(from, to, maxDist, maxDepth, list)
        list.add(to)
    }

    // adds the great-circle midpoint and recurses while the lon/lat line strays more than maxDist from it
    private fun addHalves(from: GeoCoordinate, to: GeoCoordinate, maxDist: Double, depth: Int, list: MutableList<GeoCoordinate>) {
        if (depth <= 0) return
        val a = unitVector(from.lonDeg, from.latDeg)
        val b = unitVector(to.lonDeg, to.latDeg)
        val m = DoubleArray(3) { a[it] + b[it] }
        val mid = from.ellipsoid.createGeoCoordinate(
            Math.toDegrees(atan2(m[1], m[0])),
            Math.toDegrees(atan2(m[2], sqrt(m[0] * m[0] + m[1] * m[1])))
        )
        val lonLatMid = unitVector(
            normalizedLongitude((from.lonDeg + normalizeLongitudeRelativeToPoint(to.lonDeg, from.lonDeg)) / 2),
            (from.latDeg + to.latDeg) / 2
        )
        val c = unitVector(mid.lonDeg, mid.latDeg)
        val chord = sqrt((0..2).sumOf { (c[it] - lonLatMid[it]) * (c[it] - lonLatMid[it]) })
        if (chord * from.ellipsoid.semiMajorAxis <= maxDist) return
        addHalves(from, mid, maxDist, depth - 1, list)
        list.add(mid)
        addHalves(mid, to, maxDist, depth - 1, list)
    }

    private fun unitVector(lonDeg: Double, latDeg: Double): DoubleArray {
        val lon = Math.toRadians(lonDeg)
        val lat = Math.toRadians(latDeg)
        return doubleArrayOf(cos(lat) * cos(lon), cos(lat) * sin(lon), sin(lat))
    }
}
