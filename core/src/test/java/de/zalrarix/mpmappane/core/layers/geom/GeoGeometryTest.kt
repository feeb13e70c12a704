/*
 * Tests how a geo path is projected, split at the date line, densified and rebuilt, and how a geo
 * marker takes its world location, rotation and scale from a viewport. The test path records its
 * geometry as a list of sub-paths. The renderer starts a new sub-path on each moveTo and appends
 * to the last one on each lineTo, so the sub-paths show where the path was broken. Each prepare
 * call with a viewport may rebuild the geometry, and the path counts these rebuilds through
 * copyGeometry.
 */
package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.geo.GeoLineGenerator
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.ProjectedLineGenerator
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.core.util.GenericGeoPathRenderer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

private typealias SubPaths = MutableList<MutableList<ProjectedCoordinate>>

class GeoGeometryTest {

    private class SubPathRenderer : GenericGeoPathRenderer<SubPaths>() {
        override fun newPath(): SubPaths = mutableListOf()
        override fun clear(path: SubPaths) = path.clear()
        override fun close(path: SubPaths) {}
        override fun moveTo(x: Double, y: Double, path: SubPaths) {
            path.add(mutableListOf(ProjectedCoordinate(x, y)))
        }
        /**
         * Needs a preceding moveTo: on an empty path, last() throws NoSuchElementException.
         */
        override fun lineTo(x: Double, y: Double, path: SubPaths) {
            path.last().add(ProjectedCoordinate(x, y))
        }
    }

    private class GeoPath(points: List<GeoCoordinate>) :
        AbstractGenericGeoPath<String, SubPaths>(points, false, listOf("line"), SubPathRenderer()) {
        override val geoLineGenerator = GeoLineGenerator()
        /**
         * A getter, so the generator is made from the viewport of the current prepare call; a
         * viewport must be set by then.
         */
        override val projectedLineGenerator get() = ProjectedLineGenerator(viewport!!.projection)
        var builds = 0
        /**
         * Counts geometry builds, so the tests can tell whether a prepare call rebuilt the path.
         */
        override fun copyGeometry() {
            builds++
        }
        override fun applyStylesToGeometry() {}
        val subPaths get() = rootPath!!.map { it.toList() }
    }

    private class GeoMarker(location: GeoCoordinate, azimuthDeg: Double) : AbstractGeoMarker() {
        init {
            this.location = location
            this.azimuthDeg = azimuthDeg
        }
        val world get() = worldLocation
        val rotation get() = rotateDeg
        val scale get() = scaleFactor
    }

    private val state = MapState.DEFAULT
    private val projection = state.viewport.projection
    private fun geo(lon: Double, lat: Double) = projection.ellipsoid.createGeoCoordinate(lon, lat)

    @Test
    fun pathOverTheDateLineIsProjectedDensifiedWithOneSubPathPerSide() {
        val path = GeoPath(listOf(geo(170.0, 10.0), geo(-170.0, 10.0)))
        path.prepare(state.viewport)

        // Going from 170° to -170° crosses ±180°, so two sub-paths are expected: the first on the
        // 170° side with positive x, the second on the -170° side with negative x.
        val (east, west) = path.subPaths.let { assertEquals(2, it.size); it }
        assertEquals(projection.toProjectedCoordinate(170.0, 10.0), east.first())
        assertEquals(projection.toProjectedCoordinate(-170.0, 10.0), west.last())
        assertTrue(east.size > 2 && east.all { it.x > 0.0 }, "$east")
        assertTrue(west.size > 2 && west.all { it.x < 0.0 }, "$west")
        // the great circle bends towards the pole, up to 10.15° at the date line
        assertEquals(projection.toProjectedCoordinate(180.0, 10.15).y, (east + west).maxOf { it.y }, 2000.0)

        // With a tolerance of 20000, a point at 10.1° near the bent curve is selected, but one at
        // 9.0°, about a degree off, is not.
        assertTrue(path.selectsOutline(geo(175.0, 10.1), 20000.0))
        assertFalse(path.selectsOutline(geo(175.0, 9.0), 20000.0))

        // without a viewport the path stays as it was prepared
        path.prepare(null)
        assertTrue(path.selectsOutline(geo(175.0, 10.1), 20000.0))
    }

    @Test
    fun zoomBeyondTheAccuracyLimitsRebuildsThePath() {
        val path = GeoPath(listOf(geo(170.0, 10.0), geo(-170.0, 10.0)))
        path.prepare(state.viewport)
        val coarse = path.subPaths.sumOf { it.size }

        // Zooming by 1.5 stays within the accuracy of the first build, so copyGeometry is not
        // called again. Zooming by 6 exceeds it, and the rebuilt path has more points.
        path.prepare(state.withScaleBy(1.5).viewport)
        assertEquals(1, path.builds)

        path.prepare(state.withScaleBy(6.0).viewport)
        assertEquals(2, path.builds)
        assertTrue(path.subPaths.sumOf { it.size } > coarse)
    }

    @Test
    fun pathWithoutPointsIsRefused() {
        // The point list is checked by construction itself, before any prepare call.
        assertFailsWith<IllegalStateException> { GeoPath(emptyList()) }
    }

    @Test
    fun markerFollowsLocationAzimuthAndScale() {
        val marker = GeoMarker(geo(10.0, 50.0), 30.0)
        marker.prepare(state.viewport)

        assertEquals(projection.toProjectedCoordinate(10.0, 50.0), marker.world)
        // The rotation is the negated azimuth: 30° gives -30°.
        assertEquals(-30.0, marker.rotation)
        // The scale factor equals the viewport's world metres per pixel and is taken anew on each
        // prepare, as the zoomed case shows.
        assertEquals(state.viewport.worldMetersPerPixel, marker.scale)

        val zoomed = state.withScaleBy(2.0).viewport
        marker.prepare(zoomed)
        assertEquals(zoomed.worldMetersPerPixel, marker.scale)
    }
}
