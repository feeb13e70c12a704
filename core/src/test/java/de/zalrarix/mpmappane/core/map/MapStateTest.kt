/*
 * Tests that map state changes move, scale and rotate the picture as expected. The check is which
 * world coordinate lies under a display point before and after the change. Each with* call returns
 * a new state and leaves the old one usable, as the tests compare both viewports within 1e-6.
 */
package de.zalrarix.mpmappane.core.map

import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.raster.RasterBounds
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.gis.raster.RelativePosition
import kotlin.test.Test
import kotlin.test.assertEquals

class MapStateTest {

    private fun assertSameWorld(expected: ProjectedCoordinate, actual: ProjectedCoordinate) {
        assertEquals(expected.x, actual.x, 1e-6)
        assertEquals(expected.y, actual.y, 1e-6)
    }

    private val pivot = RasterCoordinate(700.0, 300.0)

    @Test
    fun translationMovesThePictureByItsDelta() {
        val before = MapState.DEFAULT.viewport
        val after = MapState.DEFAULT.withTranslationBy(40.0, -25.0).viewport
        // The point that lay under (700, 300) is expected under (740, 275) after moving by (40,
        // -25).
        assertSameWorld(before.toWorldCoordinate(pivot), after.toWorldCoordinate(RasterCoordinate(740.0, 275.0)))
    }

    /** Grid north turned 10° from true north everywhere. */
    private class TurnedProjection(mercator: Projection) : Projection by mercator {
        /**
         * Only the azimuth conversion is changed; everything else delegates to the wrapped
         * projection.
         */
        override fun toProjectedAzimuthDeg(projected: ProjectedCoordinate, azimuthDeg: Double) = azimuthDeg + 10.0
    }

    @Test
    fun scaleAndRotationAboutAPivotKeepTheWorldPointUnderThePivot() {
        // the default state keeps its display ref point relative to the display
        val state = MapState.DEFAULT
        val underPivot = state.viewport.toWorldCoordinate(pivot)
        // Setting both ref points to the world point under the pivot is expected to leave that
        // point where it was.
        assertSameWorld(underPivot, state.withBothRefPoints(underPivot).viewport.toWorldCoordinate(pivot))

        val scaled = state.withScaleBy(1.2, pivot)
        assertSameWorld(underPivot, scaled.viewport.toWorldCoordinate(pivot))
        // Scaling by 1.2 divides the world metres per pixel by 1.2.
        assertEquals(state.viewport.worldMetersPerPixel / 1.2, scaled.viewport.worldMetersPerPixel, 1e-9)

        val rotated = scaled.withRotationBy(30.0, pivot)
        assertSameWorld(underPivot, rotated.viewport.toWorldCoordinate(pivot))
        assertEquals(30.0, rotated.viewport.rotation)
    }

    @Test
    fun rotationUnderNorthUpTurnsTheMapOrientationByItsDelta() {
        val state = MapState.DEFAULT.withProjection(TurnedProjection(MapState.DEFAULT.viewport.projection))
            .withMapOrientationNorthUp(true)
        val rotated = state.withRotationBy(30.0).withRotationBy(30.0, pivot)
        assertEquals(60.0, rotated.mapOrientation)
        // Under north-up, the map orientation takes both 30° steps, and the viewport rotation
        // grows by the same 60° from the state's own.
        assertEquals(state.viewport.rotation + 60.0, rotated.viewport.rotation, 1e-9)
    }

    @Test
    fun bothRefPointsKeepThePicture() {
        val state = MapState.DEFAULT.withTranslationBy(10.0, 10.0).withRotationBy(45.0)
        val moved = state.withBothRefPoints(RelativePosition(0.25, 0.75))
        // 256 and 768 are 0.25 × 1024 and 0.75 × 1024, so the default display measures 1024 ×
        // 1024.
        assertEquals(RasterCoordinate(256.0, 768.0), moved.viewport.displayRefPoint)
        for (p in listOf(pivot, RasterCoordinate(0.0, 0.0), RasterCoordinate(1000.0, 20.0))) {
            assertSameWorld(state.viewport.toWorldCoordinate(p), moved.viewport.toWorldCoordinate(p))
        }
    }

    @Test
    fun newDisplaySizeKeepsARelativeRefPointAtItsRelativePlace() {
        val resized = MapState.DEFAULT.withDisplayBounds(RasterBounds(0.0, 0.0, 800.0, 600.0))
        // (400, 300) is half of 800 × 600, so the ref point keeps its relative place at the
        // centre.
        assertEquals(RasterCoordinate(400.0, 300.0), resized.viewport.displayRefPoint)
        assertSameWorld(
            MapState.DEFAULT.viewport.worldRefPoint,
            resized.viewport.toWorldCoordinate(RasterCoordinate(400.0, 300.0))
        )
    }
}
