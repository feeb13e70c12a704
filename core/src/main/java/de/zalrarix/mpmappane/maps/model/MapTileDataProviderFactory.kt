/*
 * Declares how a map tile data provider is obtained for a given map tile source.
 */
package de.zalrarix.mpmappane.maps.model

import de.zalrarix.mpmappane.maps.model.data.MapTileDataProvider
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource

interface MapTileDataProviderFactory {

    fun getMapTileDataProvider(tileSource: MapTileSource): MapTileDataProvider

}
