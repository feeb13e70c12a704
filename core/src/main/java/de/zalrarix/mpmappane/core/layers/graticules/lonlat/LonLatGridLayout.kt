/*
 * Groups the geographic bounds with the longitude and latitude grid definitions. Equality and
 * hashing are both based on those three fields, so two layouts built from equal inputs compare
 * equal and produce the same hash code.
 */
package de.zalrarix.mpmappane.core.layers.graticules.lonlat

import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.grid.GridDefinition

class LonLatGridLayout(val geoBounds: GeoBounds, val lonGridDef: GridDefinition, val latGridDef: GridDefinition) {
  override fun toString(): String {
    return "GridLayout [geoBounds=$geoBounds, lonGridDef=$lonGridDef, latGridDef=$latGridDef]"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    val layout = other as LonLatGridLayout
    if (geoBounds != layout.geoBounds) return false
    return if (lonGridDef != layout.lonGridDef) false else latGridDef == layout.latGridDef
  }

  override fun hashCode(): Int {
    var result = geoBounds.hashCode()
    result = 31 * result + lonGridDef.hashCode()
    result = 31 * result + latGridDef.hashCode()
    return result
  }
}
