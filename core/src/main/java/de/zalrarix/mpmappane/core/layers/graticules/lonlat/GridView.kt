/*
 * Receives graticule lines as line strings with a stroke width and color index.
 */
package de.zalrarix.mpmappane.core.layers.graticules.lonlat

import org.locationtech.jts.geom.LineString

interface GridView {
    fun create()
    fun clear()

    fun addLineString(
            lineString: LineString,
            width: Double,
            c: Int
    )
}
