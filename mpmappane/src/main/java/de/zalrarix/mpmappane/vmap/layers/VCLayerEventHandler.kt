package de.zalrarix.mpmappane.vmap.layers

/**
 * Input events handed to a layer, topmost layer first; each returns whether it took the event.
 */
interface VCLayerEventHandler {
    fun select(location: CoordinateTriple): Boolean = false
    fun metaSelect(location: CoordinateTriple): Boolean = false
    fun action(location: CoordinateTriple): Boolean = false
    /**
     * gestureId is the same for every move of one gesture and changes with the next press.
     */
    fun move(location: CoordinateTriple, deltaX: Double, deltaY: Double, gestureId: Long): Boolean = false
    fun scale(location: CoordinateTriple, factor: Double): Boolean = false
}
