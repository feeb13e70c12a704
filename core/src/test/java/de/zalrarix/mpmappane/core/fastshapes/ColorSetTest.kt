/*
 * Checks that a default colour set drops repeated colours but keeps their first order. It also
 * checks that a collection of sets joins their colour lists and gives each set an offset for its
 * global colour indices. Two private subclasses supply a fixed palette and a hue scale for this.
 */
package de.zalrarix.mpmappane.core.fastshapes

import kotlin.test.Test
import kotlin.test.assertEquals

class ColorSetTest {

    private class Palette(vararg colors: String) : AbstractDefaultColorSet<String>(*colors)

    /** Colours by hue, selected by a value between 0 and 1. */
    private class HueScale(numIntervals: Int) : AbstractHSBColorSet<Double, String>(0.0, 360.0, numIntervals) {
        override fun hsb(h: Double, s: Double, b: Double) = "hsb($h,$s,$b)"
        /**
         * Maps 0 to index 0 and 1 to the last index: with 4 intervals, 1.0 gives (1.0 × 3).toInt()
         * = 3.
         */
        override fun localColorIndex(selection: Double) = (selection * (numIntervals - 1)).toInt()
    }

    @Test
    fun repeatedColourCountsOnceAndIndicesFollowFirstAppearance() {
        val palette = Palette("red", "green", "red", "blue", "green")

        assertEquals(listOf("red", "green", "blue"), palette.colors())
        assertEquals(3, palette.numLocalColorIndeces())
        assertEquals(listOf(0, 1, 2), listOf("red", "green", "blue").map { palette.localColorIndex(it) })
    }

    @Test
    fun collectionGivesEachSetItsOffset() {
        val first = Palette("red", "green")
        val hues = HueScale(4)
        val last = Palette("red", "black")

        val collection = ColorSetCollection(first, hues, last)

        assertEquals(listOf("hsb(0.0,1.0,1.0)", "hsb(90.0,1.0,1.0)", "hsb(180.0,1.0,1.0)", "hsb(270.0,1.0,1.0)"), hues.colors())
        assertEquals(first.colors() + hues.colors() + last.colors(), collection.colors())
        val global = listOf(first.globalColorIndex("red"), first.globalColorIndex("green"), hues.globalColorIndex(0.0),
            hues.globalColorIndex(1.0), last.globalColorIndex("red"), last.globalColorIndex("black"))
        // Offsets follow the order of the sets. first holds 2 colours, so hues start at 2 and
        // hues(1.0) gives 2 + 3 = 5. last starts at 2 + 4 = 6 and keeps its own red apart from the
        // first set's.
        assertEquals(listOf(0, 1, 2, 5, 6, 7), global)
        assertEquals("red", collection.colors()[last.globalColorIndex("red")])
    }
}
