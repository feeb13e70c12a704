/*
 * Tests a tile manager end to end with in-memory parts. These are a source of 2×2-pixel tiles, a
 * provider that answers every request with grey pixels and is its own factory, texture views that
 * record their placement, and a manager that decodes tile bytes into ARGB arrays. Tiles requested
 * through setNewTileIDs are loaded asynchronously, run through a colour filter, cached and handed
 * to the view manager, and the test polls until the provider has answered. A second test checks
 * the mapping from projected to texture coordinates.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.proj.ProjectedBounds
import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileScheme
import de.zalrarix.kts.support.geom.GeometryFactoryExt
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.colorfilters.ColorFilterTileImagePostProcessor
import de.zalrarix.mpmappane.core.map.MapState
import de.zalrarix.mpmappane.maps.model.MapTileDataProviderFactory
import de.zalrarix.mpmappane.maps.model.data.MapTileDataProvider
import de.zalrarix.mpmappane.maps.model.sources.MapTileSource
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

private val projection = MapState.DEFAULT.viewport.projection

/** An ARGB image of [size] × [size] pixels, row by row. */
class PixelCodec(private val pixels: IntArray, private val size: Int) : TileImageCodec<IntArray> {
    override fun imageWidth() = size
    override fun imageHeight() = size
    override fun processedImage() = pixels
    /**
     * Row-major: in a 2×2 image, (1, 1) is index 3. The array passed in is edited in place, so the
     * caller sees the processed pixels in it.
     */
    override fun argb(x: Int, y: Int) = pixels[y * size + x]
    override fun setArgb(x: Int, y: Int, argb: Int) {
        pixels[y * size + x] = argb
    }
}

class TileManagerTest {

    private class Source(override val theme: String = "day") : MapTileSource {
        override val tileScheme = TileScheme.XYZ
        override val tileProjection = projection
        override val nominalTileSize = 2
        override fun withTheme(theme: String) = Source(theme)
        override fun getLocalTileUri(tileID: TileID) = "$theme/${tileID.z}/${tileID.x}/${tileID.y}"
    }

    /** Serves every tile as grey pixels; [answered] lists the tiles handed to the callback. */
    private class Provider : MapTileDataProvider, MapTileDataProviderFactory {
        /**
         * Concurrent lists, so awaitUntil can read them while the tile requests add to them.
         */
        val answered = CopyOnWriteArrayList<TileID>()
        val themes = CopyOnWriteArrayList<String>()
        override val nominalTileSize = 2
        override val intRenderScale = 1
        override val format = "argb"
        override fun getMinZoom() = 0
        override fun getMaxZoom() = 19
        override suspend fun requestTileData(callback: (TileID, Long, ByteArray?) -> Unit, requestID: Long, tileIDs: Set<TileID>) {
            for (tileID in tileIDs) {
                // 16 bytes hold the four 32-bit pixels of a 2×2 tile. The callback runs before
                // answered is updated, so once answered counts a tile, its data has been handed
                // over.
                callback(tileID, requestID, ByteBuffer.allocate(16).apply { repeat(4) { putInt(GREY) } }.array())
                answered.add(tileID)
            }
        }
        override fun dispose() {}
        /**
         * Returns itself and records the theme of each source it is asked for.
         */
        override fun getMapTileDataProvider(tileSource: MapTileSource) = also { themes.add(tileSource.theme) }
    }

    private class TextureView(tileID: TileID, val image: IntArray) : AbstractRectangularImageTileTextureView(tileID) {
        var placement: List<Double>? = null
        override fun apply(x0: Double, y0: Double, prjWidth: Double, prjHeight: Double) {
            placement = listOf(x0, y0, prjWidth, prjHeight)
        }
    }

    private class TextureViewManager : AbstractTileTextureViewManager<TextureView>(true) {
        /**
         * getValue throws NoSuchElementException if no view exists for the tile.
         */
        fun view(tileID: TileID) = textureViews.getValue(tileID)
        override fun doAdd(textureView: TextureView) {}
        override fun doRemove(textureView: TextureView?) {}
        override fun doClear() {}
        /**
         * setMapping receives the manager's current mappingInfo, which must not be null when views
         * are created.
         */
        override fun createTextureView(tileID: TileID, image: Any) =
            TextureView(tileID, image as IntArray).apply { setMapping(mappingInfo!!) }
    }

    private class TileManager(provider: Provider, views: TextureViewManager) :
        AbstractTileManager<IntArray>(Source(), provider, views, GeometryFactoryExt()) {
        override fun doCreateImage(tileContentBytes: ByteArray, tileSize: Int, format: String) =
            IntArray(tileSize * tileSize) { ByteBuffer.wrap(tileContentBytes).getInt(4 * it) }
        /**
         * The codec size 2 matches the source's nominal tile size.
         */
        override fun getTileImageCodec(image: IntArray) = PixelCodec(image, 2)
    }

    private fun awaitUntil(condition: () -> Boolean) {
        // Polls every 5 ms and fails with IllegalStateException after 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
    }

    private fun assertPlacement(expected: List<Double>, actual: List<Double>?) {
        // Compares element by element with a tolerance of 1e-3.
        expected.zip(actual!!).forEach { (e, a) -> assertEquals(e, a, 1e-3) }
    }

    @Test
    fun tilesOfTheZoomLevelAreLoadedProcessedCachedAndPlaced() {
        val provider = Provider()
        val views = TextureViewManager()
        val manager = TileManager(provider, views)
        try {
            manager.setTileImagePostProcessor(ColorFilterTileImagePostProcessor())
            manager.createMappingInfo(projection, 2, 100.0, 96.0, newProjection = true, newZoom = true)
            val west = TileID(2, 1, 1)
            val east = TileID(2, 2, 1)
            // a tile of an outer column touches -180°
            val outer = TileID(2, 0, 1)
            // The zoom-3 tile is fetched too, so four answers are awaited, but only the three
            // tiles of zoom level 2 get views.
            manager.setNewTileIDs(setOf(west, east, outer, TileID(3, 0, 0)))
            awaitUntil { provider.answered.size == 4 }

            assertEquals(setOf(west, east, outer), views.getTileIDs())
            // half is the projected x of 180° halved, the width of one of the four columns at zoom
            // 2.
            val half = projection.toProjectedCoordinate(180.0, 0.0).x / 2
            // Column 1 spans -half to 0. y0 = 0 is its lower edge, since row 1 of four, counted
            // from the top, ends at the equator.
            assertPlacement(listOf(-half, 0.0, half, half), views.view(west).placement)
            assertPlacement(listOf(0.0, 0.0, half, half), views.view(east).placement)
            // Column 0 starts at -2 × half, the world's western edge.
            assertPlacement(listOf(-2 * half, 0.0, half, half), views.view(outer).placement)
            // Each grey pixel has passed through the colour filter before the view got the image.
            assertEquals(List(4) { PROCESSED_GREY }, views.view(east).image.toList())

            // Dropping tiles takes effect at once. Adding east back is served without another
            // provider request, since answered stays at 4.
            manager.setNewTileIDs(setOf(west))
            assertEquals(setOf(west), views.getTileIDs())
            manager.setNewTileIDs(setOf(west, east))
            assertEquals(setOf(west, east), views.getTileIDs())
            assertEquals(4, provider.answered.size)

            // a new theme takes its tiles from a data provider for the themed source, at the same zoom level
            manager.setTheme("night")
            // The factory was asked for the day source before setTheme and for the night source by
            // it.
            assertEquals(listOf("day", "night"), provider.themes)
            manager.setNewTileIDs(setOf(west))
            // The themed tile loads asynchronously, so the test waits for the view.
            awaitUntil { views.getTileIDs() == setOf(west) }

            manager.clear()
            assertTrue(manager.isClear())
        } finally {
            manager.dispose()
        }
    }

    @Test
    fun nativeToTextureTransformMapsTileCornersOntoTexelCentres() {
        // Bounds of 100..300 in x and 200..600 in y map onto a texture of 4 × 8 texels.
        val transform = NativeToTextureTransform(ProjectedBounds(100.0, 200.0, 300.0, 600.0), 4.0, 8.0)
        // Edges land on texel centres: 100 gives 0.5 / 4 = 0.125 and 300 gives 3.5 / 4 = 0.875.
        assertEquals(listOf(0.125f, 0.875f), listOf(transform.tx(100.0), transform.tx(300.0)))
        // y is flipped: the upper edge 600 gives 0.5 / 8 = 0.0625 and the lower edge 200 gives 7.5
        // / 8 = 0.9375.
        assertEquals(listOf(0.0625f, 0.9375f), listOf(transform.ty(600.0), transform.ty(200.0)))
    }

    companion object {
        private const val GREY = 0xFF808080.toInt()
        // ColorFilterTileImagePostProcessor's shade of grey: intensity 128/255 * 0.7 + 0.3 of (33, 150, 243)
        private const val PROCESSED_GREY = 0xFF15619E.toInt()
    }
}
