// Stands in for the maker's GIS library (de.zalrarix.gis.util): longitude normalisation.
package de.zalrarix.gis.util

import kotlin.math.floor
import kotlin.math.round

/** The longitude in [-180°, 180°]. */
fun normalizedLongitude(lonDeg: Double): Double =
    if (lonDeg in -180.0..180.0) lonDeg else lonDeg - 360.0 * floor((lonDeg + 180.0) / 360.0)

/** lonDeg ± k·360° nearest to refLonDeg. */
fun normalizeLongitudeRelativeToPoint(lonDeg: Double, refLonDeg: Double): Double =
    lonDeg - 360.0 * round((lonDeg - refLonDeg) / 360.0)
