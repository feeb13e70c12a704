/*
 * Hosts a VCMapPane inside a Compose Canvas. It collects the pane's map and content state flows so
 * that each emission redraws the canvas. It also installs a ViewConfiguration whose touch slop can
 * be shrunk, and layers tap, transform and mouse pointer handlers, where the tap and transform
 * handlers share one gestureId state. UpdateMapPaneOrientation eases the orientation toward zero
 * by scaling a starting angle, and locationTriple turns a screen offset into geo, world and raster
 * coordinates through a viewport.
 */
package de.zalrarix.mpmappane.cmpmap

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.dp
import de.zalrarix.gis.raster.RelativePosition
import de.zalrarix.gis.raster.Viewport
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple

@Composable
fun MapPane(
    graphics: CmpGraphics,
    mapPane: VCMapPane,
    densityDpi: Double,
    // lambdas are nullable!
    handleTransformGestures: (() -> Boolean)? = { true },
    applyRotationGestures: (() -> Boolean)? = { true },
    relativeCenterPosition: (() -> RelativePosition)? = {
        MapState.RELATIVE_CENTER_POINT
    },
    onControlsHiddenStateTrigger: (() -> Unit)? = {},
    useDefaultTouchSlop: Boolean = true
) {
    // Reading both flows through delegated state makes the Canvas draw block run again whenever
    // either flow emits a new value.
    val mapState by mapPane.mapState.collectAsState()
    val mapContentState by mapPane.mapContentState.collectAsState()
    // One remembered counter is handed to both the tap and the transform handler, so both work on
    // the same state object across recompositions.
    val gestureId = remember { mutableStateOf(0L) }

    // custom LocalViewConfiguration with an adjustable touch slop
    val originalViewConfiguration = LocalViewConfiguration.current
    val density = LocalDensity.current
    // With the default off, the slop becomes 0.125 dp converted to pixels, so almost any pointer
    // movement counts as a drag rather than a tap.
    val localTouchSlop = if (useDefaultTouchSlop)
        originalViewConfiguration.touchSlop else
        with(density) { 0.125f.dp.toPx() }
    // The object is rebuilt only when the slop value changes; every other timeout is read from the
    // original configuration.
    val localViewConfiguration = remember(localTouchSlop) {
        object : ViewConfiguration {
            override val longPressTimeoutMillis: Long
                get() = originalViewConfiguration.longPressTimeoutMillis
            override val doubleTapTimeoutMillis: Long
                get() = originalViewConfiguration.doubleTapTimeoutMillis
            override val doubleTapMinTimeMillis: Long
                get() = originalViewConfiguration.doubleTapMinTimeMillis
            override val touchSlop: Float
                get() = localTouchSlop
        }
    }

    // Recreated only when the pane or the trigger lambda changes identity, so unstable lambda
    // arguments cause a new handler on each recomposition.
    val tapHandler = remember(mapPane, onControlsHiddenStateTrigger) {
        MapPaneTapHandler(mapPane, onControlsHiddenStateTrigger, gestureId)
    }

    val transformHandler = remember(
        mapPane, handleTransformGestures, applyRotationGestures, relativeCenterPosition
    ) {
        MapPaneTransformHandler(
            mapPane, handleTransformGestures, applyRotationGestures, relativeCenterPosition,
            gestureId
        )
    }

    val mouseHandler = remember(mapPane) {
        MapPaneMouseHandler(mapPane)
    }

    CompositionLocalProvider(LocalViewConfiguration provides localViewConfiguration) {
        Canvas(
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .pointerInput(Unit, tapHandler)
                .pointerInput(Unit, transformHandler)
                .pointerInput(Unit, mouseHandler)
        ) {
            // The Compose DrawScope is wrapped on every draw, and the canvas size is passed in
            // pixels together with the given dpi.
            val graphicsScope = graphics.drawScope(this)
            mapPane.renderCanvas(
                graphicsScope, mapState, mapContentState, densityDpi,
                size.width.toDouble(), size.height.toDouble()
            )
        }
    }
}

@Composable
fun UpdateMapPaneOrientation(
    mapPane: VCMapPane,
    initialMapOrientation: Double,
    isAnimating: Boolean,
    finishedListener: ((Float) -> Unit)?
) {
    // The factor animates toward 0 while animating and back toward 1 otherwise; for example, a
    // start of 90 and a factor of 0.5 give an orientation of 45.
    val angleFactor by animateFloatAsState(
        targetValue = if (isAnimating) 0f else 1f,
        finishedListener = finishedListener
    )
    // The orientation is written only during the animation, so it is left untouched when idle.
    if (isAnimating) {
        val mapOrientation = angleFactor * initialMapOrientation
        mapPane.mapOrientation = mapOrientation
    }
}

/**
 * The pixel offset becomes a raster coordinate first, and both the geo and the world coordinates
 * are derived from that same raster point.
 */
internal fun locationTriple(
    offset: Offset,
    viewport: Viewport
) =
    viewport.createRasterCoordinate(offset.x.toDouble(), offset.y.toDouble()).let { rasterLocation ->
        val geoLocation = viewport.toGeoCoordinate(rasterLocation)
        val worldLocation = viewport.toWorldCoordinate(rasterLocation)
        CoordinateTriple(geoLocation, worldLocation, rasterLocation)
    }
