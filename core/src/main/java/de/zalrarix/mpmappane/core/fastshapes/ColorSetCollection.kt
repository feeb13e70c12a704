/*
 * Concatenates the colors of all sets in argument order and gives each set the list position of
 * its first color, so that set's globalColorIndex points into this combined list.
 */
package de.zalrarix.mpmappane.core.fastshapes

class ColorSetCollection<C> constructor(vararg colorSets: AbstractColorSet<*, C>) {

    private val colors = mutableListOf<C>()

    init {
        var colorIndexOffset = 0
        for (colorSet in colorSets) {
            colors.addAll(colorSet.colors())
            colorSet.setColorIndexOffset(colorIndexOffset)
            colorIndexOffset = colors.size
        }
    }

    fun colors(): List<C> = colors.toList()
}
