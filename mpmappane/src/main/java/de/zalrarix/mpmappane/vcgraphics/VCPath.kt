/*
 * Declares path building by moves, lines and closing, plus adding whole circles and rectangles,
 * and clearing for reuse.
 */
package de.zalrarix.mpmappane.vcgraphics

interface VCPath {
    fun clear()
    fun close()
    fun moveTo(x: Double, y: Double)
    fun lineTo(x: Double, y: Double)
    fun addCircle(x: Double, y: Double, radius: Double, defaultDirection: Boolean)
    fun addRectangle(x: Double, y: Double, radius: Double, defaultDirection: Boolean)
    fun addRectangle(x: Double, y: Double, width: Double, height: Double, defaultDirection: Boolean)
}
