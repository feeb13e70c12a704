package de.zalrarix.mpmappane.vcmap.layers

import de.zalrarix.gis.raster.Viewport
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vmap.layers.VCLayerEventHandler

/**
 * A layer of the map pane, written by the library's caller.
 */
interface VCLayer {
    /**
     * Null means the layer gets no input. Dispatch skips it and goes on to the layer below.
     */
    val eventHandler: VCLayerEventHandler?

    /**
     * Draws the layer in world (projected) coordinates; [drawScope] already maps them onto the display.
     */
    fun draw(drawScope: VCDrawScope, viewport: Viewport)
}
