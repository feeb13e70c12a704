/*
 * Maps tap gestures onto the layers' event handlers: a single tap selects, a long press
 * meta-selects and a double tap triggers an action. Each gesture is offered to layers in reverse
 * order of the layers map until one returns true. A double tap that no layer claims falls back to
 * the optional controls-hidden callback. Every press increments gestureId, a counter that can also
 * be given to the transform handler, which passes it to move.
 */
package de.zalrarix.mpmappane.cmpmap

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import de.zalrarix.mpmappane.vcmap.map.VCMapPane

internal class MapPaneTapHandler(
    private val mapPane: VCMapPane,
    private val onControlsHiddenStateTrigger: (() -> Unit)?,
    private val gestureId: MutableState<Long>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // onPress runs as soon as a finger goes down, before the tap, double tap or long press is
        // decided, so each gesture gets a new gestureId value.
        detectTapGestures(
            onDoubleTap = { offset ->
                val viewport = mapPane.mapState.value.viewport
                val location = locationTriple(offset, viewport)
                var handled = false
                for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                    if (layer.eventHandler == null) continue
                    // handled stays false when no layer accepts, and only then is the controls
                    // callback run; a null callback makes that case a no-op.
                    if (layer.eventHandler!!.action(location)) {
                        handled = true
                        break
                    }
                }
                if (!handled) onControlsHiddenStateTrigger?.invoke()
            },
            onLongPress = { offset ->
                val viewport = mapPane.mapState.value.viewport
                val location = locationTriple(offset, viewport)
                for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                    if (layer.eventHandler == null) continue
                    // This mirrors the mouse handler's secondary-button press, so touch and mouse
                    // reach metaSelect the same way.
                    if (layer.eventHandler!!.metaSelect(location)) break
                }
            },
            onPress = {
                gestureId.value++
                gestureId.value
            },
            onTap = { offset ->
                val viewport = mapPane.mapState.value.viewport
                val location = locationTriple(offset, viewport)
                for (layer in mapPane.mapContentState.value.layers.values.reversed()) {
                    if (layer.eventHandler == null) continue
                    // Unlike the double tap, an unhandled single tap has no fallback.
                    if (layer.eventHandler!!.select(location)) break
                }
            },
        )
    }
}
