/*
 * Builds the MappingInfo for one pair of projections and one tile scheme whose tile bounds are in
 * source projected units. Construction first requires compatible ellipsoids. It then tests whether
 * the two projections relate affinely and builds one geometry splitter per projection from its cut
 * info. Each projected conversion goes through geographic coordinates: it unprojects with one
 * projection and projects with the other.
 */
package de.zalrarix.mpmappane.core.layers.tiles.internal

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedBounds
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.MappingInfo
import de.zalrarix.mpmappane.core.util.GeoGeometrySplitter
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.util.AffineTransformationBuilder
import kotlin.math.abs

class MappingInfoImpl(
    private val targetProjection: Projection,
    private val sourceProjection: Projection,
    private val tileSchemeSettings: TileSchemeSettings,
    override val maxDist: Double,
    gf: GeometryFactoryExt
) : MappingInfo {

    override val geometryFactory = gf

    override val zoomLevel = tileSchemeSettings.zoomLevel

    private val compatibleProjections: Boolean

    override val geoTargetGeometrySplitter: GeoGeometrySplitter

    override val geoSourceGeometrySplitter: GeoGeometrySplitter

    init {
        // Runs first, so incompatible ellipsoids fail with IllegalArgumentException before any
        // conversion is tried.
        require(targetProjection.ellipsoid.isCompatibleWith(sourceProjection.ellipsoid)) {
            "Source and target ellipsoids are not compatible."
        }
        // && skips the affine test when the projection classes differ.
        compatibleProjections =
            targetProjection.javaClass == sourceProjection.javaClass && sourceToTargetTransformIsAffine()
        // A projection without cut info makes the !! throw, which fails construction.
        geoTargetGeometrySplitter = GeoGeometrySplitter(
            targetProjection.cutInfo!!,
            gf,
            targetProjection.ellipsoid
        )
        geoSourceGeometrySplitter = GeoGeometrySplitter(
            sourceProjection.cutInfo!!,
            gf,
            sourceProjection.ellipsoid
        )
    }

    // Compares the affine transformations derived from the two triangles of a tile;
    // if they agree, the source to target mapping is affine.
    private fun sourceToTargetTransformIsAffine(): Boolean {
        // Only the tile that holds the source origin is tested, so the result rests on that one
        // tile.
        val tileID = tileSchemeSettings.getTileID(0.0, 0.0)
        val tileBounds = tileSchemeSettings.getTileBounds(tileID)
        val s0 = Coordinate(tileBounds.minX, tileBounds.minY)
        val s1 = Coordinate(tileBounds.maxX, tileBounds.minY)
        val s2 = Coordinate(tileBounds.maxX, tileBounds.maxY)
        val s3 = Coordinate(tileBounds.minX, tileBounds.maxY)
        val t0 = toProjectedTargetCoordinate(s0.x, s0.y).toCoordinate()
        val t1 = toProjectedTargetCoordinate(s1.x, s1.y).toCoordinate()
        val t2 = toProjectedTargetCoordinate(s2.x, s2.y).toCoordinate()
        val t3 = toProjectedTargetCoordinate(s3.x, s3.y).toCoordinate()
        // The triangle s0, s1, s2 and the triangle s0, s3, s2 share the diagonal s0 to s2, so
        // their matrices can differ only through how s1 and s3 are mapped.
        val sToT1 = AffineTransformationBuilder(
            s0,
            s1,
            s2,
            t0,
            t1,
            t2
        ).transformation!!
        // JTS returns null for a degenerate triangle, in which case the !! throws.
        val sToT2 = AffineTransformationBuilder(
            s0,
            s3,
            s2,
            t0,
            t3,
            t2
        ).transformation!!
        val m1 = sToT1.matrixEntries
        val m2 = sToT2.matrixEntries
        var almostEqual = true
        for (i in m1.indices) {
            // The tolerance is absolute and applies to each matrix entry. A NaN difference fails
            // the comparison, so a non-finite conversion counts as not affine.
            almostEqual = almostEqual and (abs(m1[i] - m2[i]) < 1e-10)
            if (!almostEqual) {
                break
            }
        }
        return almostEqual
    }

    private fun ProjectedCoordinate.toCoordinate() = Coordinate(x, y)

    override fun hasCompatibleProjections() = compatibleProjections

    /**
     * Tile scheme bounds are already in source projected units, so they are returned unchanged.
     */
    override fun getProjectedSourceTileBounds(tileID: TileID): ProjectedBounds {
        return tileSchemeSettings.getTileBounds(tileID)
    }

    override fun createProjectedSourceCoordinate(x: Double, y: Double): ProjectedCoordinate {
        return sourceProjection.createProjectedCoordinate(x, y)
    }

    override fun createProjectedTargetCoordinate(x: Double, y: Double): ProjectedCoordinate {
        return targetProjection.createProjectedCoordinate(x, y)
    }

    override fun toProjectedSourceCoordinate(
        projectedTargetX: Double,
        projectedTargetY: Double
    ): ProjectedCoordinate {
        // Target projected goes to geographic with the target projection, then to source projected
        // with the source projection.
        return sourceProjection.toProjectedCoordinate(
            targetProjection.toGeoCoordinate(
                projectedTargetX,
                projectedTargetY
            )
        )
    }

    override fun toProjectedTargetCoordinate(
        projectedSourceX: Double,
        projectedSourceY: Double
    ): ProjectedCoordinate {
        return targetProjection.toProjectedCoordinate(
            sourceProjection.toGeoCoordinate(
                projectedSourceX,
                projectedSourceY
            )
        )
    }

    override fun toGeoTargetCoordinate(sourceCoordinate: ProjectedCoordinate): GeoCoordinate {
        return sourceProjection.toGeoCoordinate(sourceCoordinate)
    }

    override fun toProjectedSourceCoordinate(targetCoordinate: GeoCoordinate): ProjectedCoordinate {
        return sourceProjection.toProjectedCoordinate(targetCoordinate)
    }

    /**
     * Built on the target ellipsoid without any projection step.
     */
    override fun createGeoTargetCoordinate(x: Double, y: Double): GeoCoordinate {
        return targetProjection.ellipsoid.createGeoCoordinate(x, y)
    }

}
