/*
 * Compose UI tests that host a VCMapPane in a 400×300 dp MapPane and drive it with touch and mouse
 * input. Layer wraps an optional handler and drawing lambda, and Recorder logs each event into the
 * shared log and answers with a fixed flag. Each test reads the viewport before and after input
 * and judges pan, zoom and turn by whether a world point stays under the pointer or fingers.
 */
package de.zalrarix.mpmappane.cmpmap

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.gis.raster.Viewport
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcmap.layers.VCLayer
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import de.zalrarix.mpmappane.vmap.layers.VCLayerEventHandler
import org.locationtech.jts.geom.Coordinate
import kotlin.math.cos
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MapPaneTest {

    private val mapPane = VCMapPane()
    /**
     * This is a getter, so each read gives the current state's viewport; tests keep a copy in a
     * val to compare before and after input.
     */
    private val viewport get() = mapPane.mapState.value.viewport

    /**
     * Maps a world point onto the display with the world-to-raster transformation, the inverse of
     * toWorldCoordinate, to see where a remembered point is shown after a gesture.
     */
    private fun Viewport.toRaster(world: ProjectedCoordinate) =
        worldToRasterTransformation.transform(Coordinate(world.x, world.y), Coordinate()).let { RasterCoordinate(it.x, it.y) }

    private class Layer(override val eventHandler: VCLayerEventHandler? = null, val drawing: (VCDrawScope, Viewport) -> Unit = { _, _ -> }) : VCLayer {
        override fun draw(drawScope: VCDrawScope, viewport: Viewport) = drawing(drawScope, viewport)
    }

    /**
     * Hosts the pane in a 400×300 dp box tagged map at 96 dpi, and waits for idle so layout has
     * settled before a test reads the viewport or sends input.
     */
    private fun ComposeUiTest.showMap(useDefaultTouchSlop: Boolean = true, onControlsHiddenStateTrigger: (() -> Unit)? = {}) {
        setContent {
            Box(Modifier.size(400.dp, 300.dp).testTag("map")) {
                MapPane(CmpGraphics, mapPane, 96.0, onControlsHiddenStateTrigger = onControlsHiddenStateTrigger,
                    useDefaultTouchSlop = useDefaultTouchSlop)
            }
        }
        waitForIdle()
    }

    @Test
    fun layerDrawsInWorldCoordinatesAtItsRasterPosition() = runComposeUiTest {
        val world = MapState.DEFAULT.viewport.projection.toProjectedCoordinate(2.0, 1.0)
        // half is five pixels in world meters, so the red square is about 10 pixels wide on screen
        // around the point.
        mapPane.setLayers(mapOf("square" to Layer { scope, viewport ->
            val half = 5 * viewport.worldMetersPerPixel
            scope.drawRect(world.x - half, world.y - half, 2 * half, 2 * half, 1.0, listOf(CmpGraphics.fillStyle(CmpGraphics.colors.Red)))
        }))
        showMap()

        val raster = viewport.toRaster(world)
        val pixels = onNodeWithTag("map").captureToImage().toPixelMap()
        assertEquals(Color.Red, pixels[raster.x.toInt(), raster.y.toInt()])
        // Pixels 10 to the right and 10 up lie outside the square, since even a turned square
        // reaches only 5·√2 ≈ 7.1 pixels from its centre.
        assertNotEquals(Color.Red, pixels[raster.x.toInt() + 10, raster.y.toInt()])
        assertNotEquals(Color.Red, pixels[raster.x.toInt(), raster.y.toInt() - 10])
    }

    /** Records each event in [log] as name.event; takes it when [takes]. */
    private class Recorder(val name: String, val takes: Boolean, val log: MutableList<String>) : VCLayerEventHandler {
        var location: CoordinateTriple? = null
        /**
         * Logs and stores the location before answering, so a handler that declines still shows up
         * in the log; the answer is the takes flag.
         */
        private fun record(event: String, location: CoordinateTriple) = takes.also {
            log.add("$name.$event")
            this.location = location
        }
        override fun select(location: CoordinateTriple) = record("select", location)
        override fun metaSelect(location: CoordinateTriple) = record("metaSelect", location)
        override fun action(location: CoordinateTriple) = record("action", location)
        override fun move(location: CoordinateTriple, deltaX: Double, deltaY: Double, gestureId: Long) = record("move", location)
        override fun scale(location: CoordinateTriple, factor: Double) = record("scale", location)
    }

    private val log = mutableListOf<String>()
    private val tapped = Offset(100f, 80f)
    private val tappedRaster = RasterCoordinate(100.0, 80.0)

    @Test
    fun tapReachesTheTopmostLayerFirstAndStopsAtTheFirstThatTakesIt() = runComposeUiTest {
        val middle = Recorder("middle", true, log)
        // mapOf keeps insertion order, so top is topmost and gets the tap first. Top declines and
        // plain has no handler, so middle takes the tap and bottom never sees it.
        mapPane.setLayers(mapOf("bottom" to Layer(Recorder("bottom", true, log)), "middle" to Layer(middle),
            "plain" to Layer(), "top" to Layer(Recorder("top", false, log))))
        showMap()

        onNodeWithTag("map").performTouchInput { click(tapped) }
        mainClock.advanceTimeBy(1000) // past the double tap timeout

        assertEquals(listOf("top.select", "middle.select"), log)
        val location = middle.location!!
        assertEquals(tappedRaster, location.rasterLocation)
        assertEquals(viewport.toWorldCoordinate(tappedRaster), location.worldLocation)
        val geo = viewport.toGeoCoordinate(tappedRaster)
        // Geo coordinates are compared by lonDeg and latDeg, not as objects.
        assertEquals(listOf(geo.lonDeg, geo.latDeg), listOf(location.geoLocation.lonDeg, location.geoLocation.latDeg))
    }

    @Test
    fun doubleTapLongPressAndRightClickReachTheirHandlers() = runComposeUiTest {
        var controlsTriggered = 0
        mapPane.setLayers(mapOf("layer" to Layer(Recorder("layer", false, log))))
        // The trailing lambda is onControlsHiddenStateTrigger; it counts its calls.
        showMap { controlsTriggered++ }

        onNodeWithTag("map").performTouchInput { doubleClick(tapped) }
        waitForIdle()
        assertEquals(listOf("layer.action"), log)
        // A double tap yields action alone, with no select before it, and fires the trigger
        // exactly once.
        assertEquals(1, controlsTriggered)

        log.clear()
        onNodeWithTag("map").performTouchInput { longClick(tapped) }
        waitForIdle()
        assertEquals(listOf("layer.metaSelect"), log)

        log.clear()
        onNodeWithTag("map").performMouseInput { rightClick(tapped) }
        waitForIdle()
        // Only membership is checked, so a right click may log more than metaSelect; the log is
        // printed on failure.
        assertTrue("layer.metaSelect" in log, "$log")
    }

    @Test
    fun dragMovesTheMapWithIt() = runComposeUiTest {
        showMap()
        val start = RasterCoordinate(150.0, 150.0)
        val world = viewport.toWorldCoordinate(start)

        // Drags 100 pixels right and 60 up over 500 ms. The world point first under (150, 150)
        // should end within 20 pixels of (250, 90).
        onNodeWithTag("map").performTouchInput { swipe(Offset(150f, 150f), Offset(250f, 90f), 500) }
        waitForIdle()

        val moved = viewport.toRaster(world)
        assertEquals(250.0, moved.x, 20.0)
        assertEquals(90.0, moved.y, 20.0)
    }

    @Test
    fun handlerThatTakesTheMoveKeepsTheMapStill() = runComposeUiTest {
        mapPane.setLayers(mapOf("layer" to Layer(Recorder("layer", true, log))))
        showMap()
        val world = viewport.toWorldCoordinate(tappedRaster)

        onNodeWithTag("map").performTouchInput { swipe(Offset(150f, 150f), Offset(250f, 90f), 500) }
        waitForIdle()

        assertTrue("layer.move" in log)
        // The recorder takes every move, so the pane must not pan: the world point under
        // tappedRaster is unchanged.
        assertEquals(world, viewport.toWorldCoordinate(tappedRaster))
    }

    @Test
    fun wheelZoomsAboutThePointer() = runComposeUiTest {
        showMap()
        val before = viewport
        onNodeWithTag("map").performMouseInput {
            moveTo(tapped)
            // One wheel step zooms in by 1.2, so 12 m per pixel before gives 10 after.
            scroll(-1f)
        }
        waitForIdle()

        assertEquals(before.worldMetersPerPixel / 1.2, viewport.worldMetersPerPixel, 1e-9)
        val world = before.toWorldCoordinate(tappedRaster)
        val now = viewport.toWorldCoordinate(tappedRaster)
        // The world point under the pointer stays put within a millimetre, so the zoom pivots on
        // the pointer.
        assertEquals(world.x, now.x, 1e-3)
        assertEquals(world.y, now.y, 1e-3)
    }

    @Test
    fun pinchZoomsAboutTheFingersOnAMapThatWasNeverPanned() = runComposeUiTest {
        showMap(useDefaultTouchSlop = false) // the small touch slop loses next to nothing of the pinch
        val before = viewport
        val pinched = RasterCoordinate(120.0, 100.0)
        val world = before.toWorldCoordinate(pinched)

        onNodeWithTag("map").performTouchInput {
            // On y = 100 the fingers move from 40 and 200 to 0 and 240. Their gap grows from 160
            // to 240, a factor of 1.5, while their midpoint stays at (120, 100).
            pinch(Offset(40f, 100f), Offset(0f, 100f), Offset(200f, 100f), Offset(240f, 100f), 500)
        }
        waitForIdle()

        assertEquals(1.5, before.worldMetersPerPixel / viewport.worldMetersPerPixel, 0.05)
        val moved = viewport.toRaster(world)
        assertEquals(pinched.x, moved.x, 2.0)
        assertEquals(pinched.y, moved.y, 2.0)
    }

    @Test
    fun twoFingerTurnTurnsAboutTheFingersOnAMapThatWasNeverPanned() = runComposeUiTest {
        showMap(useDefaultTouchSlop = false)
        val turned = RasterCoordinate(120.0, 100.0)
        val world = viewport.toWorldCoordinate(turned)

        onNodeWithTag("map").performTouchInput {
            down(0, Offset(60f, 100f))
            down(1, Offset(180f, 100f))
            for (step in 1..10) { // by 3° a step, about (120, 100)
                val angle = Math.toRadians(3.0 * step)
                // The fingers stay 60 pixels from the centre on opposite sides. As the angle
                // grows, finger 1 moves down from the right, which with y growing downward turns
                // clockwise on screen.
                val offset = Offset((60 * cos(angle)).toFloat(), (60 * sin(angle)).toFloat())
                updatePointerTo(0, Offset(120f, 100f) - offset)
                updatePointerTo(1, Offset(120f, 100f) + offset)
                move()
            }
            up(0)
            up(1)
        }
        waitForIdle()

        // Ten steps of 3° give 30°, checked within half a degree, with (120, 100) held within 2
        // pixels.
        assertEquals(30.0, viewport.rotation, 0.5)
        val moved = viewport.toRaster(world)
        assertEquals(turned.x, moved.x, 2.0)
        assertEquals(turned.y, moved.y, 2.0)
    }

    @Test
    fun updateMapPaneOrientationTurnsTheMapNorthUp() = runComposeUiTest {
        mapPane.mapOrientation = 90.0
        var isAnimating by mutableStateOf(false)
        var finished = false
        setContent { UpdateMapPaneOrientation(mapPane, 90.0, isAnimating) { finished = true } }
        waitForIdle()
        assertEquals(90.0, mapPane.mapOrientation)

        isAnimating = true
        waitForIdle()
        // Once animating, the orientation ends at 0, north up, and the finish callback has run.
        assertEquals(0.0, mapPane.mapOrientation)
        assertTrue(finished)
    }
}
