package de.zalrarix.mpmappane.core.layers.tiles.postprocessors.terrainheights

import de.zalrarix.mpmappane.core.layers.tiles.postprocessors.TileImageCodec
import kotlin.math.abs

/**
 * A class that recolors terrain height tiles, such that safety areas are highlighted.
 *
 * The terrain height of each pixel is obtained from the decoder chosen by the decoder type.
 *
 * If the terrain height (plus margin) is above the current altitude, the pixel gets the kill color.
 * If it is above the rural or urban alert height, the pixel gets the respective alert color.
 * Else, the pixel becomes fully transparent.
 */
class TerrainAlertTileImagePostProcessor(
    private val minimumRuralSafetyAltitudeAboveGroundMeters: Double,
    private val minimumUrbanSafetyAltitudeAboveGroundMeters: Double,
    private val deltaAltitudeMeters: Double,
    decoderType: AbstractTerrainHeightTileImagePostProcessor.RGBTerrainHeightDecoderType

) : AbstractTerrainHeightTileImagePostProcessor(decoderType, false) {

    companion object {

        private const val killColorARGB = 0xbfff0000.toInt()
        private const val alertColorRuralARGB = 0x80ff8800.toInt()
        private const val alertColorUrbanARGB = 0x80ffff00.toInt()
        private const val safeColorARGB = 0x00000000
    }

    /**
     * These start at -Double.MAX_VALUE, so every pixel with a finite height gets the kill color
     * until an altitude is set. For a normal altitude, the first setCurrentAltitudeAMSLMeters call
     * differs by far more than deltaAltitudeMeters and so always takes effect.
     */
    private var killHeightAMSLMeters =  -Double.MAX_VALUE
    private var alertRuralHeightAMSLMeters = -Double.MAX_VALUE
    private var alertUrbanHeightAMSLMeters = -Double.MAX_VALUE

    /**
     * Inform the image post processor about a position change.
     *
     * @return Return true if the current altitude change, relative to previous height change > deltaAltitudeMeters.
     */
    fun setCurrentAltitudeAMSLMeters(currentAltitudeAMSLMeters: Double): Boolean {

        // The thresholds only move once the altitude drifts more than deltaAltitudeMeters from the
        // last accepted one. For example, with delta 50 and last 1000, a new altitude of 1040
        // returns false and keeps the old thresholds.
        val diffAltitudeMeters = abs(killHeightAMSLMeters - currentAltitudeAMSLMeters)

        if (diffAltitudeMeters > deltaAltitudeMeters) {

            killHeightAMSLMeters = currentAltitudeAMSLMeters
            alertRuralHeightAMSLMeters =
                killHeightAMSLMeters - minimumRuralSafetyAltitudeAboveGroundMeters
            alertUrbanHeightAMSLMeters =
                killHeightAMSLMeters - minimumUrbanSafetyAltitudeAboveGroundMeters

            return true
        }

        return false
    }

    override fun setColorValue(tileImageCodec: TileImageCodec<*>, x: Int, y: Int, height: Double) {

        // Terrain is raised by the same delta used for the altitude updates. For example, at
        // altitude 1000 with delta 50, terrain above 950 m already gets the kill color.
        val terrainHeightMetersWithMargin = height + deltaAltitudeMeters

        if (terrainHeightMetersWithMargin > killHeightAMSLMeters) {

            processFlag = true
            tileImageCodec.setArgb(x, y, killColorARGB)
        } else if (terrainHeightMetersWithMargin > alertRuralHeightAMSLMeters) {

            processFlag = true
            tileImageCodec.setArgb(x, y, alertColorRuralARGB)
        } else if (terrainHeightMetersWithMargin > alertUrbanHeightAMSLMeters) {

            processFlag = true
            tileImageCodec.setArgb(x, y, alertColorUrbanARGB)
        } else {

            // Safe pixels leave processFlag untouched, so a tile with no alert pixel returns the
            // initial false.
            tileImageCodec.setArgb(x, y, safeColorARGB)
        }

    }




}
