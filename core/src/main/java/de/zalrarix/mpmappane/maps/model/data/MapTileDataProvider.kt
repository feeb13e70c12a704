package de.zalrarix.mpmappane.maps.model.data

import de.zalrarix.gis.tiles.TileID

/**
 * Source of raw tile bytes. [format] tells the image decoder how to read them, and
 * [nominalTileSize] gives the tile edge in pixels.
 */
interface MapTileDataProvider {

    val nominalTileSize: Int

    val intRenderScale: Int

    /** Image format of the tile data, e.g. "png". */
    val format: String

    fun getMinZoom(): Int

    fun getMaxZoom(): Int

    /**
     * Obtains the data of each tile and hands it to [callback] with the [requestID]; null if a tile has none.
     */
    suspend fun requestTileData(callback: (TileID, Long, ByteArray?) -> Unit, requestID: Long, tileIDs: Set<TileID>)

    fun dispose()

}
