/*
 * Opens a desktop window with a map pane in its default state and one vector layer. The layer is
 * its own event handler. Its draw method converts each lon/lat pair to world coordinates with the
 * viewport's projection and draws a circle there.
 */
package de.zalrarix.mpmappane.example

import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import de.zalrarix.gis.raster.Viewport
import de.zalrarix.mpmappane.cmpgraphics.CmpGraphics
import de.zalrarix.mpmappane.cmpmap.MapPane
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.vcgraphics.VCDrawScope
import de.zalrarix.mpmappane.vcmap.layers.VCLayer
import de.zalrarix.mpmappane.vcmap.map.VCMapPane
import de.zalrarix.mpmappane.vmap.layers.CoordinateTriple
import de.zalrarix.mpmappane.vmap.layers.VCLayerEventHandler

/**
 * Marks a few places on the Gulf of Guinea as red circles and prints where a tap hits the map.
 */
private class PlacesLayer : VCLayer, VCLayerEventHandler {
    /**
     * Each pair is longitude first, then latitude.
     */
    private val places = listOf(-0.19 to 5.6, 3.38 to 6.45, -4.01 to 5.32, 6.73 to 0.34, 8.78 to 3.75)
    private val style = listOf(CmpGraphics.fillStyle(CmpGraphics.colors.Red))

    override val eventHandler = this

    override fun draw(drawScope: VCDrawScope, viewport: Viewport) {
        // 6 pixels expressed in world metres, so the circles keep their size on screen at any
        // zoom.
        val radius = 6 * viewport.worldMetersPerPixel
        for ((lon, lat) in places) {
            val world = viewport.projection.toProjectedCoordinate(lon, lat)
            drawScope.drawCircle(world.x, world.y, radius, 1.0, style)
        }
    }

    override fun select(location: CoordinateTriple): Boolean {
        println("lon %.4f, lat %.4f".format(location.geoLocation.lonDeg, location.geoLocation.latDeg))
        return true
    }
}

fun main() = application {
    // remember keeps the same pane across recompositions; the layer is registered under the key
    // "places".
    val mapPane = remember { VCMapPane(MapState.DEFAULT).apply { setLayers(mapOf("places" to PlacesLayer())) } }
    Window(onCloseRequest = ::exitApplication, title = "mpmappane example") {
        MapPane(CmpGraphics, mapPane, 96.0 * LocalDensity.current.density)
    }
}
