/*
 * Turns raw mouse events into map actions: a vertical wheel scroll zooms, and a secondary-button
 * press triggers a meta-select. Each event is offered to the layers' event handlers in reverse
 * order of the layers map, and the first handler that returns true consumes it. A scroll that no
 * layer handles zooms the pane itself about the pointer's raster location. Only the first pointer
 * change's position and scroll delta are read.
 */
package de.zalrarix.mpmappane.cmpmap

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isSecondaryPressed
import de.zalrarix.mpmappane.vcmap.map.VCMapPane

internal class MapPaneMouseHandler(
    private val mapPane: VCMapPane,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                val firstChange = event.changes.first()
                val position = firstChange.position
                val scrollDelta = firstChange.scrollDelta
                when (event.type) {
                    // A scroll with zero vertical delta, such as a purely horizontal one, does
                    // nothing.
                    PointerEventType.Scroll -> if (scrollDelta.y != 0f) {
                        val viewport = mapPane.mapState.value.viewport
                        val location = locationTriple(position, viewport)
                        val scale = 0.2
                        // A negative y (wheel up) gives 1.2 and zooms in, and a positive y gives
                        // 1/1.2 ≈ 0.833, so one step up and then one down multiply back to 1.0.
                        val factor =
                            if (scrollDelta.y < 0f) 1.0 + scale else 1.0 / (1.0 + scale)
                        var handled = false
                        for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                            if (layer.eventHandler == null) continue
                            if (layer.eventHandler!!.scale(location, factor)) {
                                handled = true
                                break
                            }
                        }
                        if (!handled) {
                            // The fallback zoom is centred on the raster location under the
                            // pointer, so that spot stays in place on screen.
                            mapPane.setScaleBy(factor, location.rasterLocation)
                        }
                    }

                    PointerEventType.Press ->
                        if (event.buttons.isSecondaryPressed) {
                            val viewport = mapPane.mapState.value.viewport
                            val location = locationTriple(position, viewport)
                            for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                                if (layer.eventHandler == null) continue
                                // The loop stops at the first layer that accepts; if none does,
                                // the press has no further effect.
                                if (layer.eventHandler!!.metaSelect(location)) break
                            }
                        }
                }
            }
        }
    }
}
