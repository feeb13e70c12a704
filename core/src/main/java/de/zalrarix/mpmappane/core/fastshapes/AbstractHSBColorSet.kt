/*
 * Builds numIntervals colors at full saturation and brightness, with hues stepping evenly from
 * minAngle, and leaves the conversion to the subclass hsb.
 */
package de.zalrarix.mpmappane.core.fastshapes

abstract class AbstractHSBColorSet<S, C> protected constructor(
    protected val minAngle: Double,
    protected val maxAngle: Double,
    protected val numIntervals: Int
) : AbstractColorSet<S, C>() {

    protected val colors = mutableListOf<C>()
    /**
     * For example, 0 to 360 degrees over 6 intervals gives 60-degree steps and hues 0, 60, …, 300,
     * so maxAngle itself is never used.
     */
    protected val deltaDeg = (maxAngle - minAngle) / numIntervals

    init {
        for (i in 0 until numIntervals) {
            val hueDeg = minAngle + i * deltaDeg
            val color = hsb(hueDeg, 1.0, 1.0)
            colors.add(color)
        }
        if (colors.size != numIntervals) {
            throw IllegalStateException("Wrong number of intervals.")
        }
    }

    protected abstract fun hsb(h: Double, s: Double, b: Double): C

    override fun numLocalColorIndeces(): Int = colors.size

    /**
     * <p>Liefert eine Kopie der Farben, beginnend mit Index '0'.</p>
     */
    override fun colors(): List<C> = colors.toList()
}
