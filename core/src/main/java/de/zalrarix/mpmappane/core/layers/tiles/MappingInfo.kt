/*
 * Declares what a tile texture view needs to map a tile image from its source projection into the
 * target one: the zoom level, tile bounds in source projected units, and conversions between the
 * two projections.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedBounds
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import de.zalrarix.mpmappane.core.util.GeoGeometrySplitter

interface MappingInfo {

    val maxDist: Double

    val zoomLevel: Int

    /**
     * True only when both projections have the same class and the source to target mapping tested
     * as affine.
     */
    fun hasCompatibleProjections(): Boolean

    val geometryFactory: GeometryFactoryExt

    val geoTargetGeometrySplitter: GeoGeometrySplitter
    val geoSourceGeometrySplitter: GeoGeometrySplitter

    fun getProjectedSourceTileBounds(tileID: TileID): ProjectedBounds

    fun createProjectedSourceCoordinate(x: Double, y: Double): ProjectedCoordinate
    fun createProjectedTargetCoordinate(x: Double, y: Double): ProjectedCoordinate

    fun createGeoTargetCoordinate(x: Double, y: Double): GeoCoordinate

    /**
     * The implementation converts through geographic coordinates, so each direction takes two
     * projection calls.
     */
    fun toProjectedSourceCoordinate(projectedTargetX: Double, projectedTargetY: Double): ProjectedCoordinate

    fun toProjectedTargetCoordinate(projectedSourceX: Double, projectedSourceY: Double): ProjectedCoordinate

    fun toGeoTargetCoordinate(sourceCoordinate: ProjectedCoordinate): GeoCoordinate

    fun toProjectedSourceCoordinate(targetCoordinate: GeoCoordinate): ProjectedCoordinate

}
