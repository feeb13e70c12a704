/*
 * Maps a rectangular image tile onto a target projection and passes a subclass the tile's origin
 * and extent in projected target coordinates. Setting a mapping first clears the old one. Only
 * when the projections are compatible is the mapping stored and the build run. The build samples
 * the tile's projected source bounds along their edges into a ring in geo target coordinates. The
 * mapping's splitter splits that ring, and each part is turned back into a clockwise projected
 * source ring. A part with exactly four sharp corners and equal opposite sides leads to a 3 × 3
 * target grid, whose first and last points give apply its origin, width and height.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.core.logging.Logger
import de.zalrarix.core.logging.logging
import de.zalrarix.gis.GISCoordinate
import de.zalrarix.gis.proj.ProjectedBounds
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.tiles.TileID
import org.locationtech.jts.algorithm.Angle
import org.locationtech.jts.algorithm.CGAlgorithms
import org.locationtech.jts.algorithm.Orientation
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryCollection
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.Polygon
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

abstract class AbstractRectangularImageTileTextureView(override val tileID: TileID) : TileTextureView {
    /**
     * Number of subdivisions per tile edge along x and y. Both are zero until a compatible mapping
     * is set; setMapping sets both to 2 before any division by them.
     */
    private var nix = 0
    private var niy = 0
    /**
     * Set from the first coordinate of the first non-empty ring handled after a mapping is set,
     * and reset to null by clearMapping.
     */
    private var projectedSourceReferenceCoordinate: Coordinate? = null
    /**
     * Null when no mapping is set or the last one had incompatible projections. The private steps
     * dereference it with !!, so they must only run after it is stored.
     */
    protected var mappingInfo: MappingInfo? = null

    override fun setMapping(mappingInfo: MappingInfo) {
        // Clearing first means an incompatible mapping leaves the view with no mapping rather than
        // with the previous one.
        clearMapping()
        if (mappingInfo.hasCompatibleProjections()) {
            this.mappingInfo = mappingInfo
            nix = 2
            niy = 2
            createTileTextureView()
        }
    }

    override fun clearMapping() {
        mappingInfo = null
        projectedSourceReferenceCoordinate = null
    }

    private fun createTileTextureView() {
        val prjSrcTileBnds = mappingInfo!!.getProjectedSourceTileBounds(tileID)
        // create boundary coordinates of target geometry based on given grid:
        val geoTargetBounds = createGeoTargetBoundary(prjSrcTileBnds)
        // split the target boundary and convert the parts into projected source coordinate rings;
        // only clockwise rings are used:
        val splittedPrjSrcTileBndsCoords = createSplittedPrjSrcTileBndsCoords(geoTargetBounds)
        for (bndsCoords in splittedPrjSrcTileBndsCoords) {
            // Parts that Orientation still reports as counter-clockwise after conversion are not
            // passed on.
            if (!Orientation.isCCW(bndsCoords.coordinates)) {
                addGeometry(bndsCoords, prjSrcTileBnds, mappingInfo!!)
            }
        }
    }

    /**
     * Plain LinearRing parts and the exterior rings of polygons inside collections become
     * projected source rings. Polygon holes are not used, and any other geometry type is logged
     * and skipped.
     */
    private fun createSplittedPrjSrcTileBndsCoords(geoTargetBounds: LinearRing): List<LinearRing> {
        val splittedGeoTargetBoundary =
            mappingInfo!!.geoTargetGeometrySplitter.split(geoTargetBounds)
        val splittedPrjSrcTileBndsCoords = mutableListOf<LinearRing>()
        for (n in 0 until splittedGeoTargetBoundary.numGeometries) {
            val geom = splittedGeoTargetBoundary.getGeometryN(n)
            if (geom is LinearRing) {
                splittedPrjSrcTileBndsCoords.add(toProjectedSourceCoordinateRing(geom))
            } else if (geom is GeometryCollection) {
                for (k in 0 until geom.numGeometries) {
                    val g = geom.getGeometryN(k)
                    if (g is Polygon) {
                        val bndsCoords = toProjectedSourceCoordinateRing(g.exteriorRing)
                        splittedPrjSrcTileBndsCoords.add(bndsCoords)
                    } else {
                        log.warn { "Unexpected geometry type: ${g::class.simpleName}" }
                    }
                }
            } else {
                log.warn { "Unexpected geometry type: ${geom::class.simpleName}" }
            }
        }
        return splittedPrjSrcTileBndsCoords
    }

    /**
     * Reads each coordinate as a geo target point and converts it to projected source coordinates.
     * If the ring is counter-clockwise it is reversed, so the result runs clockwise.
     */
    private fun toProjectedSourceCoordinateRing(geoCoordinateRing: LinearRing): LinearRing {
        val prjSrcTileBndsCoords = Array(geoCoordinateRing.numPoints) { nIdx ->
            val c = geoCoordinateRing.getCoordinateN(nIdx)
            val pc = mappingInfo!!.toProjectedSourceCoordinate(
                mappingInfo!!.createGeoTargetCoordinate(c.x, c.y)
            )
            Coordinate(pc.x, pc.y)
        }
        if (CGAlgorithms.isCCW(prjSrcTileBndsCoords)) {
            // Swapping index i with last - i reverses the array in place and keeps the ring
            // closed. For 9 points, 0↔8, 1↔7, 2↔6 and 3↔5 swap, and index 4 stays.
            val halfLength = prjSrcTileBndsCoords.size / 2
            val last = prjSrcTileBndsCoords.size - 1
            for (i in 0 until halfLength) {
                val c = prjSrcTileBndsCoords[i]
                val k = last - i
                prjSrcTileBndsCoords[i] = prjSrcTileBndsCoords[k]
                prjSrcTileBndsCoords[k] = c
            }
        }
        return mappingInfo!!.geometryFactory.createLinearRing(prjSrcTileBndsCoords)
    }

    /**
     * Walks the bounds clockwise in projected source coordinates: up the left edge, along the top,
     * down the right edge and back along the bottom. Each sample is converted to geo target
     * coordinates.
     */
    private fun createGeoTargetBoundary(prjSrcTileBnds: ProjectedBounds): LinearRing {
        // With nix = niy = 2 this gives 9 points: 8 edge samples plus the closing point.
        val numCoords = 1 + niy + nix + niy + nix
        val geoTargetBoundsCoords = Array(numCoords) { Coordinate(.0, .0) }
        var k = 0
        val xMin = prjSrcTileBnds.minX
        val yMin = prjSrcTileBnds.minY
        val xMax = prjSrcTileBnds.maxX
        val yMax = prjSrcTileBnds.maxY
        val dx = prjSrcTileBnds.width / nix
        val dy = prjSrcTileBnds.height / niy
        copyXY(mappingInfo!!.toGeoTargetCoordinate(mappingInfo!!.createProjectedSourceCoordinate(xMin, yMin)), geoTargetBoundsCoords[k++])
        var y = 0.0
        for (i in 1..niy) {
            y = yMin + i * dy
            copyXY(mappingInfo!!.toGeoTargetCoordinate(mappingInfo!!.createProjectedSourceCoordinate(xMin, y)), geoTargetBoundsCoords[k++])
        }
        var x = 0.0
        y = yMax
        for (i in 1..nix) {
            x = xMin + i * dx
            copyXY(mappingInfo!!.toGeoTargetCoordinate(mappingInfo!!.createProjectedSourceCoordinate(x, y)), geoTargetBoundsCoords[k++])
        }
        x = xMax
        for (i in 1..niy) {
            y = yMax - i * dy
            copyXY(mappingInfo!!.toGeoTargetCoordinate(mappingInfo!!.createProjectedSourceCoordinate(x, y)), geoTargetBoundsCoords[k++])
        }
        y = yMin
        for (i in 1..nix) {
            x = xMax - i * dx
            copyXY(mappingInfo!!.toGeoTargetCoordinate(mappingInfo!!.createProjectedSourceCoordinate(x, y)), geoTargetBoundsCoords[k++])
        }
        check(k == numCoords)
        // The closing point is overwritten with an exact copy of the first, so the ring is closed
        // even if converting the same corner twice gave slightly different values.
        geoTargetBoundsCoords[numCoords - 1].x = geoTargetBoundsCoords[0].x
        geoTargetBoundsCoords[numCoords - 1].y = geoTargetBoundsCoords[0].y
        // Any failure while building the ring is rethrown as a RuntimeException that keeps the
        // original cause.
        try {
            return mappingInfo!!.geometryFactory.createLinearRing(geoTargetBoundsCoords)
        } catch (e: Exception) {
            throw RuntimeException("Cannot create linear ring.", e)
        }
    }

    private fun addGeometry(
        projectedSourceCoordinateRing: LinearRing,
        prjSrcTileBnds: ProjectedBounds,
        mappingInfo: MappingInfo
    ) {
        // Empty rings are ignored.
        if (!projectedSourceCoordinateRing.isEmpty) {
            if (projectedSourceReferenceCoordinate == null) {
                // use the first coordinate of the linear ring as reference point:
                projectedSourceReferenceCoordinate = projectedSourceCoordinateRing.getCoordinateN(0)
            }
            val corners = getFourCorners(projectedSourceCoordinateRing, prjSrcTileBnds)
            // A null result means the part is not a four-cornered quadrilateral, and apply is not
            // called. Otherwise the grid is built from the tile bounds, not from the ring's
            // points.
            if (corners != null) {
                setGridPoints(mappingInfo, getPointGrid(prjSrcTileBnds, mappingInfo))
            }
        }
    }

    /**
     * Angle at pm between the legs to p0 and p1, by the law of cosines: cos = (a² + b² − c²) /
     * (2ab), where sqrt(4a²b²) = 2ab. A right angle gives 90 and three collinear points give 180.
     */
    private fun absAngleDeg(p0: Coordinate, pm: Coordinate, p1: Coordinate): Double {
        val dxa = pm.x - p0.x
        val dya = pm.y - p0.y
        val dxb = pm.x - p1.x
        val dyb = pm.y - p1.y
        val dxc = p0.x - p1.x
        val dyc = p0.y - p1.y
        val a2 = dxa * dxa + dya * dya
        val b2 = dxb * dxb + dyb * dyb
        val c2 = dxc * dxc + dyc * dyc
        // Clamping keeps rounding from pushing the cosine outside the range of acos. If pm
        // coincides with a neighbour, the division yields NaN, so the angle is NaN and the point
        // never counts as a corner.
        val arg = min(max((a2 + b2 - c2) / sqrt(4 * a2 * b2), -1.0), 1.0)
        return Angle.toDegrees(acos(arg))
    }

    // Returns the indices of exactly four corner points (angle below 120 degrees) whose opposite sides
    // have the same number of segments, otherwise null.
    private fun getFourCorners(
        projectedSourceCoordinateRing: LinearRing, prjSrcTileBnds: ProjectedBounds
    ): IntArray? {
        val corners = IntArray(4)
        var p0: Coordinate? = null
        var k = 0
        // np counts distinct vertices, since a closed ring repeats its first point at the end.
        val np = projectedSourceCoordinateRing.numPoints - 1
        var pm = projectedSourceCoordinateRing.getCoordinateN(np - 1)
        var p1  = projectedSourceCoordinateRing.getCoordinateN(0)
        // Each step shifts the window so that the vertex tested is i - 1. The first test is vertex
        // 0, with the last distinct vertex as its predecessor; the last test uses the closing
        // point as the successor.
        for (i in 1..np) {
            p0 = pm
            pm = p1
            p1 = projectedSourceCoordinateRing.getCoordinateN(i)
            val angle = absAngleDeg(p0, pm, p1)
            // A vertex under 120 degrees counts as a corner, and finding a fifth corner ends the
            // search with null.
            if (angle < 120.0) {
                if (k < 4) {
                    corners[k++] = i - 1
                } else {
                    return null
                }
            }
        }
        if (k != 4) {
            return null
        }
        val d1 = corners[1] - corners[0]
        val d2 = corners[2] - corners[1]
        val d3 = corners[3] - corners[2]
        // d4 wraps around the ring. For example, np = 8 with corners 0, 2, 4, 6 gives d1 = d2 = d3
        // = 2 and d4 = 8 + 0 − 6 = 2, so the corners are returned.
        val d4 = (np + corners[0]) - corners[3]
        if (d1 == d3 && d2 == d4) {
            return corners
        }
        return null
    }

    /**
     * Builds an (niy + 1) × (nix + 1) grid, with rows by y and columns by x, of evenly spaced
     * points within the tile bounds, each converted to projected target coordinates.
     */
    private fun getPointGrid(prjSrcTileBnds: ProjectedBounds, mappingInfo: MappingInfo): Array<Array<ProjectedCoordinate?>?> {
        val pointGrid: Array<Array<ProjectedCoordinate?>?> = Array(niy + 1) { arrayOfNulls<ProjectedCoordinate?>(nix + 1) }
        val xMin = prjSrcTileBnds.minX
        val yMin = prjSrcTileBnds.minY
        val dx = (prjSrcTileBnds.maxX - prjSrcTileBnds.minX) / nix
        val dy = (prjSrcTileBnds.maxY - prjSrcTileBnds.minY) / niy
        for (iy in 0..niy) {
            for (ix in 0..nix) {
                pointGrid[iy]!![ix] = mappingInfo.toProjectedTargetCoordinate(xMin + ix * dx, yMin + iy * dy)
            }
        }
        return pointGrid
    }

    private fun setGridPoints(mappingInfo: MappingInfo, projectedPoints: Array<Array<ProjectedCoordinate?>?>?) {
        projectedPoints?.let {
            val npx = projectedPoints[0]!!.size
            val npy = projectedPoints.size
            // Only the 3 × 3 grid produced with nix = niy = 2 passes this check.
            check(npx == 3 && npy == 3) { "Unexpected number of grid points: $npx $npy" }
            val x0 = projectedPoints[0]!![0]!!.x
            val y0 = projectedPoints[0]!![0]!!.y
            // Width and height come from the first grid point (xMin, yMin) and the last (xMax,
            // yMax), so they are negative where a target axis runs the other way.
            val prjWidth = projectedPoints[npy - 1]!![npx - 1]!!.x - x0
            val prjHeight = projectedPoints[npy - 1]!![npx - 1]!!.y - y0
            apply(x0, y0, prjWidth, prjHeight)
        }
    }

    /**
     * Receives the projected target origin and signed extent of the tile. It is called once per
     * accepted ring part, so a tile split into several parts can trigger several calls.
     */
    protected abstract fun apply(x0: Double, y0: Double, prjWidth: Double, prjHeight: Double)

    /**
     * Copies only x and y into the preallocated ring coordinate.
     */
    private fun copyXY(source: GISCoordinate, other: Coordinate) {
        other.x = source.x
        other.y = source.y
    }

    companion object {
        private val log: Logger = logging()
    }
}
