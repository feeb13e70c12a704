/*
 * Tests a longitude/latitude grid renderer through a view that records each line it is handed.
 * Each record holds interleaved x/y points, the closed flag, the width and the colour index. One
 * test draws a whole grid and checks the count, order, style and end points of its lines. The
 * other hands a closed line string straight to the view.
 */
package de.zalrarix.mpmappane.core.layers.graticules.lonlat

import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.grid.GridDefinition
import de.zalrarix.gis.proj.ProjectedLineGenerator
import de.zalrarix.mpmappane.core.map.MapState
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GridRendererTest {

    /**
     * Points are interleaved, with x at even and y at odd indices.
     */
    private class Line(val points: DoubleArray, val closed: Boolean, val width: Double, val colorIndex: Int)

    private class RecordingGridView : AbstractStandardGridView() {
        val lines = mutableListOf<Line>()
        override fun create() {}
        override fun clear() = lines.clear()
        override fun apply(points: DoubleArray?, closed: Boolean, width: Double, c: Int) {
            lines.add(Line(points!!, closed, width, c))
        }
    }

    private val gf = GeometryFactory()
    private val projection = MapState.DEFAULT.viewport.projection
    private val view = RecordingGridView()

    @Test
    fun gridHasOneLinePerStepWithMajorAndMinorStyles() {
        val lineGenerator = ProjectedLineGenerator(projection)
        // Meridians run every 30° from -180° to 180°, major every 90°; parallels every 20° from
        // -60° to 60°, major every 60°. The renderer gets colour indices 1 and 2 and widths 3.0
        // and 1.0, which the assertions below tie to major and minor lines.
        GridRenderer(gf, view, 1, 2).render(
            GeoBounds(-180.0, -60.0, 360.0, 60.0),
            GridDefinition(-180.0, 180.0, 30.0, 90.0),
            GridDefinition(-60.0, 60.0, 20.0, 60.0),
            true, lineGenerator, lineGenerator, 100.0, 3.0, 1.0
        )

        // Parallels come first: (60 - (-60)) / 20 + 1 = 7 of them, then (180 - (-180)) / 30 + 1 =
        // 13 meridians.
        val parallels = view.lines.take(7)
        val meridians = view.lines.drop(7)
        assertEquals(13, meridians.size)
        for ((i, line) in parallels.withIndex()) {
            val lat = -60.0 + 20.0 * i
            // -60, 0 and 60 are major; in Kotlin, -60.0 % 60.0 is -0.0, which equals 0.0.
            val major = lat % 60.0 == 0.0
            assertEquals(if (major) 1 else 2, line.colorIndex, "parallel $lat")
            assertEquals(if (major) 3.0 else 1.0, line.width)
            val start = projection.toProjectedCoordinate(-180.0, lat)
            val end = projection.toProjectedCoordinate(180.0, lat)
            assertEquals(start.x, line.points[0], 1e-3)
            assertEquals(end.x, line.points[line.points.size - 2], 1e-3)
            // Every y on a parallel is expected to equal the y of its start exactly.
            assertTrue(line.points.filterIndexed { k, _ -> k % 2 == 1 }.all { it == start.y })
        }
        for ((j, line) in meridians.withIndex()) {
            val lon = -180.0 + 30.0 * j
            val major = lon % 90.0 == 0.0
            assertEquals(if (major) 1 else 2, line.colorIndex, "meridian $lon")
            assertEquals(projection.toProjectedCoordinate(lon, -60.0).y, line.points[1], 1e-3)
            assertEquals(projection.toProjectedCoordinate(lon, 60.0).y, line.points[line.points.size - 1], 1e-3)
            // Every x on a meridian is expected to equal its first x exactly.
            assertTrue(line.points.filterIndexed { k, _ -> k % 2 == 0 }.all { it == line.points[0] })
        }
    }

    @Test
    fun closedLineStringIsHandedOnWithoutItsRepeatedLastPoint() {
        val ring = arrayOf(Coordinate(0.0, 0.0), Coordinate(1.0, 0.0), Coordinate(1.0, 1.0), Coordinate(0.0, 0.0))
        // The ring's fourth coordinate repeats the first, so three points and a closed flag of
        // true are expected.
        view.addLineString(gf.createLineString(ring), 2.0, 5)

        val line = view.lines.single()
        assertTrue(line.closed)
        assertEquals(listOf(0.0, 0.0, 1.0, 0.0, 1.0, 1.0), line.points.toList())
    }
}
