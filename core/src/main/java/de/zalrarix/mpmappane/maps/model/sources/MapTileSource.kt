/*
 * Describes a map tile source by tile scheme, projection, nominal tile size and theme, gives a
 * copy for another theme and a local URI per tile.
 */
package de.zalrarix.mpmappane.maps.model.sources

import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileScheme

interface MapTileSource {

    val tileScheme: TileScheme

    val tileProjection: Projection

    val nominalTileSize: Int

    val theme: String

    fun withTheme(theme: String): MapTileSource

    fun getLocalTileUri(tileID: TileID): String

}
