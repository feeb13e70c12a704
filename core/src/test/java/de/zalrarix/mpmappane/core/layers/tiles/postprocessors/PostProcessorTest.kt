/*
 * Runs tile image post-processors over 2×2 ARGB tiles and checks the returned flag and the pixels
 * they leave. The colour filter shades each pixel by its intensity and keeps its alpha. The
 * terrain alert decodes heights from Terrarium or Mapbox RGB pixels. It colours each pixel by how
 * far it lies below the current altitude and clears it beyond the outer band.
 */
package de.zalrarix.mpmappane.core.layers.tiles.postprocessors

import de.zalrarix.gis.tiles.TileID
import de.zalrarix.gis.tiles.TileScheme
import de.zalrarix.gis.tiles.TileSchemeSettings
import de.zalrarix.mpmappane.core.layers.tiles.PixelCodec
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.colorfilters.ColorFilterTileImagePostProcessor
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.terrainheights.AbstractTerrainHeightTileImagePostProcessor.RGBTerrainHeightDecoderType
import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.terrainheights.TerrainAlertTileImagePostProcessor
import de.zalrarix.mpmappane.core.map.MapState
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PostProcessorTest {

    private val settings = TileSchemeSettings(TileScheme.XYZ, MapState.DEFAULT.viewport.projection, 2, 2)
    private val tileID = TileID(0, 0, 0)

    private fun process(processor: TileImagePostProcessor, vararg argb: Int): Pair<Boolean, List<Int>> {
        val codec = PixelCodec(argb, 2)
        // process edits the array in place and runs before argb.toList(), so the list shows the
        // processed pixels.
        return processor.process(codec, settings, tileID) to argb.toList()
    }

    @Test
    fun colorFilterGivesEachPixelItsShadeAndKeepsAlpha() {
        val (processed, pixels) = process(ColorFilterTileImagePostProcessor(),
            0xFF808080.toInt(), 0x40000000, 0x80808080.toInt(), 0xFF808080.toInt())

        // Channels are cut, not rounded: 33 × 0.3 = 9.9 gives 0x09 and 243 × 0.3 = 72.9 gives
        // 0x48.
        assertTrue(processed)
        // shade of (33, 150, 243): 0.3 for black, 0.3 + 0.7 * 128/255 for grey
        assertEquals(listOf(0xFF15619E.toInt(), 0x40092D48, 0x8015619E.toInt(), 0xFF15619E.toInt()), pixels)
    }

    /**
     * Terrarium packs height + 32768 into red and green: 1000 m gives 33768 shifted left by 8.
     */
    private fun terrarium(heightMeters: Int) = 0xFF000000.toInt() or ((heightMeters + 32768) shl 8)

    /**
     * Mapbox packs (height + 10000) × 10 into red, green and blue, a step of 0.1 m.
     */
    private fun mapBox(heightMeters: Int) = 0xFF000000.toInt() or ((heightMeters + 10000) * 10)

    @Test
    fun terrainAlertColoursEachPixelByItsHeightAgainstTheAltitude() {
        // alerts 150 m (rural) and 300 m (urban) below the altitude, heights taken 50 m higher
        for ((type, encode) in listOf(RGBTerrainHeightDecoderType.TERRARIUM to ::terrarium, RGBTerrainHeightDecoderType.MAPBOX to ::mapBox)) {
            val processor = TerrainAlertTileImagePostProcessor(150.0, 300.0, 50.0, type)
            assertTrue(processor.setCurrentAltitudeAMSLMeters(1000.0))

            // Read 50 m higher, 1050 lies above 1000, 900 lies 100 m below (within 150), 750 lies
            // 250 m below (within 300), and 650 lies 350 m below (beyond both).
            val (processed, pixels) = process(processor, encode(1000), encode(850), encode(700), encode(600))

            assertTrue(processed)
            assertEquals(listOf(0xBFFF0000.toInt(), 0x80FF8800.toInt(), 0x80FFFF00.toInt(), 0), pixels, "$type")
            // All four pixels lie more than 300 m below the altitude, and the flag comes back
            // false.
            assertFalse(process(processor, encode(600), encode(0), encode(-50), encode(100)).first)
        }
    }

    @Test
    fun terrainAlertTakesOnlyAnAltitudeChangeBeyondItsDelta() {
        val processor = TerrainAlertTileImagePostProcessor(150.0, 300.0, 50.0, RGBTerrainHeightDecoderType.TERRARIUM)
        processor.setCurrentAltitudeAMSLMeters(1000.0)

        // A change of 40 m is refused, so the altitude stays 1000, and a pixel read as 1010 lies
        // above it.
        assertFalse(processor.setCurrentAltitudeAMSLMeters(1040.0))
        assertEquals(0xBFFF0000.toInt(), process(processor, terrarium(960), 0, 0, 0).second[0])
        assertTrue(processor.setCurrentAltitudeAMSLMeters(1060.0))
        // A change of 60 m is taken, and 1010 now lies 50 m below 1060, within the 150 m band.
        assertEquals(0x80FF8800.toInt(), process(processor, terrarium(960), 0, 0, 0).second[0])

        // a first altitude within the delta of 0 m is taken as well
        val nearSeaLevel = TerrainAlertTileImagePostProcessor(150.0, 300.0, 50.0, RGBTerrainHeightDecoderType.TERRARIUM)
        assertTrue(nearSeaLevel.setCurrentAltitudeAMSLMeters(10.0))
        // Read 50 m higher, -100 lies 110 m below 10, -250 lies 260 m below, -950 lies beyond 300
        // m, and 50 lies above.
        val (processed, pixels) = process(nearSeaLevel, terrarium(-150), terrarium(-300), terrarium(-1000), terrarium(0))
        assertTrue(processed)
        assertEquals(listOf(0x80FF8800.toInt(), 0x80FFFF00.toInt(), 0, 0xBFFF0000.toInt()), pixels)
    }
}
