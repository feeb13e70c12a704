package de.zalrarix.mpmappane.core.fastshapes

abstract class AbstractColorSet<S, C> {

    /**
     * Zero until a ColorSetCollection assigns the number of colors held by the sets before this
     * one.
     */
    private var _colorIndexOffset = 0

    fun setColorIndexOffset(colorIndexOffset: Int) {
        _colorIndexOffset = colorIndexOffset
    }

    abstract fun numLocalColorIndeces(): Int

    abstract fun colors(): List<C>

    /**
     * <p>Die erste Ordnungsnummer fuer lokale Farbwerte muss '0' sein.</p>
     */
    abstract fun localColorIndex(selection: S): Int

    /**
     * <p>Ermittelt die Farbe eines bestimmten Punktes im Rahmen einer Menge von Farben.</p>
     * @param selection Markiert den interessierenden Datenpunkt.
     * @return Ordnungsnummer der Farbe innerhalb einer Collection von Farbmengen.
     */
    fun globalColorIndex(selection: S): Int {
        // Example: offset 5 and local index 2 give global index 7.
        return _colorIndexOffset + localColorIndex(selection)
    }
}
