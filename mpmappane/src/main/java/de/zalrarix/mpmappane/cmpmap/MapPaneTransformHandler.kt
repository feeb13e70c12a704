/*
 * Turns multi-touch pan, zoom and rotate gestures into map changes. On each gesture update, layers
 * in reverse order of the layers map are offered move with the pan and the current gestureId, then
 * scale with the zoom, and the first true ends the update. Otherwise the pane is translated,
 * scaled and, when allowed, rotated about the centroid's raster location, and its reference points
 * are then reset if a relative centre is supplied.
 */
package de.zalrarix.mpmappane.cmpmap

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import de.zalrarix.gis.raster.RelativePosition
import de.zalrarix.mpmappane.vcmap.map.VCMapPane

internal class MapPaneTransformHandler(
    private val mapPane: VCMapPane,
    private val handleTransformGestures: (() -> Boolean)?,
    private val applyRotationGestures: (() -> Boolean)?,
    private val relativeCenterPosition: (() -> RelativePosition)?,
    private val gestureId: MutableState<Long>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { centroid, pan, zoom, rotation ->
            val location = locationTriple(centroid, mapPane.mapState.value.viewport)
            var handled = false
            for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                if (layer.eventHandler == null) continue
                // A layer that accepts move never receives scale for the same update.
                if (layer.eventHandler!!.move(location, pan.x.toDouble(), pan.y.toDouble(), gestureId.value)) {
                    handled = true
                    break
                }
                if (layer.eventHandler!!.scale(location, zoom.toDouble())) {
                    handled = true
                    break
                }
            }
            // A null handleTransformGestures callback, or one that returns false, leaves the pane
            // unchanged for gestures no layer handled.
            if (!handled && handleTransformGestures?.invoke() == true) {
                mapPane.setTranslationBy(pan.x.toDouble(), pan.y.toDouble())
                // zoom is the factor since the previous update, e.g. 1.0 when the fingers only
                // pan.
                mapPane.setScaleBy(zoom.toDouble(), location.rasterLocation)
                if (applyRotationGestures?.invoke() == true) {
                    mapPane.setRotationBy(rotation.toDouble(), location.rasterLocation)
                }
                // A null relativeCenterPosition leaves the reference points as they were.
                relativeCenterPosition?.let { mapPane.setBothRefPoints(it()) }
            }
        }
    }
}
