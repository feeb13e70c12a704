/*
 * Holds the map view and the layer set as state flows for callers to observe, and draws both in
 * renderCanvas. Every view change goes through MutableStateFlow.update, which reruns its lambda if
 * another write came in between, so overlapping gestures keep each other's changes. renderCanvas
 * fits the given state to the canvas size and density, writes a changed fit back, then lets each
 * layer draw in world coordinates under the viewport's transformation.
 */
package de.zalrarix.mpmappane.vcmap.map

import de.zalrarix.gis.GIS
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.gis.raster.RelativePosition
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcmap.layers.VCLayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The map pane's model: its [MapState] and its layers, drawn by [renderCanvas].
 */
class VCMapPane(mapState: MapState = MapState.DEFAULT) {

    private val _mapState = MutableStateFlow(mapState)
    val mapState: StateFlow<MapState> = _mapState.asStateFlow()

    private val _mapContentState = MutableStateFlow(VCMapContentState(emptyMap()))
    val mapContentState: StateFlow<VCMapContentState> = _mapContentState.asStateFlow()

    fun setLayers(layers: Map<String, VCLayer>) {
        // The copy keeps the given map's iteration order, which is the draw order, and later
        // changes to the caller's map don't reach the pane.
        _mapContentState.value = VCMapContentState(LinkedHashMap(layers))
    }

    var mapOrientation: Double
        get() = mapState.value.mapOrientation
        set(value) = _mapState.update { it.withMapOrientation(value) }

    fun setTranslationBy(deltaX: Double, deltaY: Double) = _mapState.update { it.withTranslationBy(deltaX, deltaY) }

    fun setScaleBy(factor: Double, pivot: RasterCoordinate) = _mapState.update { it.withScaleBy(factor, pivot) }

    fun setRotationBy(deltaDeg: Double, pivot: RasterCoordinate) = _mapState.update { it.withRotationBy(deltaDeg, pivot) }

    fun setBothRefPoints(relativePosition: RelativePosition) = _mapState.update { it.withBothRefPoints(relativePosition) }

    fun renderCanvas(
        drawScope: VCDrawScope,
        mapState: MapState,
        mapContentState: VCMapContentState,
        densityDpi: Double,
        width: Double,
        height: Double
    ) {
        val state = fitToCanvas(mapState, densityDpi, width, height)
        // Refits the flow's current value rather than writing `state`, so an update that arrived
        // after the caller's snapshot survives; the !== check skips the write when fitting
        // returned the same instance.
        if (state !== mapState) _mapState.update { fitToCanvas(it, densityDpi, width, height) }
        val viewport = state.viewport
        drawScope.withTransformation(viewport.worldToRasterTransformation) { worldScope ->
            for (layer in mapContentState.layers.values) layer.draw(worldScope, viewport)
        }
    }

    private fun fitToCanvas(mapState: MapState, densityDpi: Double, width: Double, height: Double): MapState {
        val bounds = mapState.viewport.displayBounds
        // An exact size match keeps the state; a 400×300 state on a 400×301 canvas gets new bounds
        // (0, 0, 400, 301).
        val sized = if (bounds.width == width && bounds.height == height) mapState
        else mapState.withDisplayBounds(GIS.viewportFactory.createRasterBounds(0.0, 0.0, width, height))
        return sized.withDPI(densityDpi)
    }
}
