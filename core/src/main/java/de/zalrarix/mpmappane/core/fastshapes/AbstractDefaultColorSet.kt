/*
 * Gives each distinct constructor color a local index in order of first appearance. It keeps a map
 * from color to index and a list from index to color, and checks at construction that the two
 * agree. For example, (red, blue, red) yields red=0 and blue=1.
 */
package de.zalrarix.mpmappane.core.fastshapes

abstract class AbstractDefaultColorSet<C> constructor(vararg colors: C) : AbstractColorSet<C, C>() {

    private val colorMap = LinkedHashMap<C, Int>()
    private val colorList = mutableListOf<C>()

    init {
        for (color in colors) {
            addColor(color)
        }
        colorList.addAll(colorMap.keys)
        if (sizesDiffer() || indicesDiffer() || colorsDiffer()) {
            throw IllegalStateException("Initialization of default color set failed.")
        }
    }

    /**
     * The index is the map size before insertion, so a duplicate color leaves both the index count
     * and the map unchanged.
     */
    private fun addColor(color: C) {
        val colorIndex = colorMap.size
        if (!colorMap.containsKey(color)) {
            colorMap[color] = colorIndex
        }
    }

    /**
     * Also true for an empty map, so constructing with no colors throws IllegalStateException.
     */
    private fun sizesDiffer(): Boolean = (colorMap.size == 0 || colorMap.size != colorList.size)

    private fun indicesDiffer(): Boolean {
        for (i in 0 until colorMap.size) {
            val c = colorList[i]
            val m = colorMap[c]!!
            if (i != m) {
                return true
            }
        }
        return false
    }

    private fun colorsDiffer(): Boolean {
        for (c in colorMap.keys) {
            val m = colorMap[c]!!
            if (colorList[m] != c) {
                return true
            }
        }
        return false
    }

    /**
     * A color that is not in the set makes the !! throw a NullPointerException.
     */
    override fun localColorIndex(selection: C): Int = colorMap[selection]!!

    override fun numLocalColorIndeces(): Int = colorMap.size

    /**
     * <p>Liefert eine Kopie der Farben in der Reihenfolge ihrer Indizes.</p>
     */
    override fun colors(): List<C> = colorList.toList()
}
