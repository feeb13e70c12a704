/*
 * Flattens a JTS line string into an interleaved x,y array and passes it to a subclass's apply,
 * together with the closure flag, width and color index.
 */
package de.zalrarix.mpmappane.core.layers.graticules.lonlat

import org.locationtech.jts.geom.LineString

abstract class AbstractStandardGridView : GridView {
  override fun addLineString(
    lineString: LineString,
    width: Double,
    c: Int
  ) {
    val coords = lineString.coordinates
    // a closed ring repeats its first coordinate at the end; skip it
    val numCoords = if (lineString.isClosed) coords.size - 1 else coords.size
    val points = DoubleArray(numCoords * 2)
    run {
      var i = 0
      var k = 0
      while (i < numCoords) {
        points[k] = coords[i].x
        points[k + 1] = coords[i].y
        // Advances i and moves k to the matching slot, so point 2 lands at indices 4 and 5.
        k = 2 * ++i
      }
    }
    apply(points, lineString.isClosed, width, c)
  }

  protected abstract fun apply(
    points: DoubleArray?,
    closed: Boolean,
    width: Double,
    c: Int
  )
}
