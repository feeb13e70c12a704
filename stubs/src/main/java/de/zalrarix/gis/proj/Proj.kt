// Stands in for the maker's GIS library (de.zalrarix.gis.proj): spherical Mercator and projected lines.
package de.zalrarix.gis.proj

import de.zalrarix.gis.geo.Ellipsoid
import de.zalrarix.gis.geo.GeoCoordinate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asinh
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.sinh
import kotlin.math.tan

data class ProjectedCoordinate(val x: Double, val y: Double)

data class ProjectedBounds(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double) {
    val width get() = maxX - minX
    val height get() = maxY - minY
}

data class CutInfo(val centralMeridian: Double, val halfWidthDeg: Double)

interface Projection {
    val ellipsoid: Ellipsoid
    val cutInfo: CutInfo?

    fun createProjectedCoordinate(x: Double, y: Double) = ProjectedCoordinate(x, y)

    fun toProjectedCoordinate(lonDeg: Double, latDeg: Double): ProjectedCoordinate

    fun toProjectedCoordinate(geo: GeoCoordinate) = toProjectedCoordinate(geo.lonDeg, geo.latDeg)

    fun toGeoCoordinate(x: Double, y: Double): GeoCoordinate

    fun toGeoCoordinate(projected: ProjectedCoordinate) = toGeoCoordinate(projected.x, projected.y)

    /** The azimuth against grid north (+y) of a direction given by its azimuth against true north. */
    fun toProjectedAzimuthDeg(geo: GeoCoordinate, azimuthDeg: Double): Double

    fun toProjectedAzimuthDeg(projected: ProjectedCoordinate, azimuthDeg: Double) =
        toProjectedAzimuthDeg(toGeoCoordinate(projected), azimuthDeg)
}

/**
 * Spherical Mercator on the ellipsoid's semi-major axis, cut at ±180° around central meridian 0.
 */
class SphericalMercatorProjection(override val ellipsoid: Ellipsoid) : Projection {

    private val radius = ellipsoid.semiMajorAxis

    override val cutInfo = CutInfo(0.0, 180.0)

    override fun toProjectedCoordinate(lonDeg: Double, latDeg: Double) = ProjectedCoordinate(
        radius * Math.toRadians(lonDeg - cutInfo.centralMeridian),
        radius * asinh(tan(Math.toRadians(latDeg)))
    )

    override fun toGeoCoordinate(x: Double, y: Double): GeoCoordinate = ellipsoid.createGeoCoordinate(
        180.0 * x / (radius * PI) + cutInfo.centralMeridian,
        Math.toDegrees(atan(sinh(y / radius)))
    )

    // conformal, with the meridians as vertical lines: grid north is true north everywhere
    override fun toProjectedAzimuthDeg(geo: GeoCoordinate, azimuthDeg: Double) = azimuthDeg
}

class ProjectionFactory {
    fun createDefaultProjection(): Projection = SphericalMercatorProjection(Ellipsoid.WGS84)
}

/**
 * Projects lon/lat segments, halved until the projected line keeps within maxDist of the projected curve.
 */
class ProjectedLineGenerator(private val projection: Projection) {

    fun addLineSegment(
        fromLon: Double,
        fromLat: Double,
        toLon: Double,
        toLat: Double,
        maxDist: Double,
        maxDepth: Int,
        list: MutableList<ProjectedCoordinate>,
        append: Boolean
    ) {
        val from = projection.toProjectedCoordinate(fromLon, fromLat)
        val to = projection.toProjectedCoordinate(toLon, toLat)
        if (!append) list.add(from)
        addHalves(fromLon, fromLat, from, toLon, toLat, to, maxDist, maxDepth, list)
        list.add(to)
    }

    private fun addHalves(
        fromLon: Double, fromLat: Double, from: ProjectedCoordinate,
        toLon: Double, toLat: Double, to: ProjectedCoordinate,
        maxDist: Double, depth: Int, list: MutableList<ProjectedCoordinate>
    ) {
        if (depth <= 0) return
        val midLon = (fromLon + toLon) / 2
        val midLat = (fromLat + toLat) / 2
        val mid = projection.toProjectedCoordinate(midLon, midLat)
        // distance of the projected midpoint from the chord
        val dx = to.x - from.x
        val dy = to.y - from.y
        val length = hypot(dx, dy)
        val dist = if (length == 0.0) hypot(mid.x - from.x, mid.y - from.y)
        else abs(dx * (mid.y - from.y) - dy * (mid.x - from.x)) / length
        if (dist <= maxDist) return
        addHalves(fromLon, fromLat, from, midLon, midLat, mid, maxDist, depth - 1, list)
        list.add(mid)
        addHalves(midLon, midLat, mid, toLon, toLat, to, maxDist, depth - 1, list)
    }
}
