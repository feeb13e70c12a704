// Stands in for the maker's GIS library (de.zalrarix.gis.grid).
package de.zalrarix.gis.grid

data class GridDefinition(
    val intervalStart: Double,
    val intervalEnd: Double,
    val minorIntervalDelta: Double,
    val majorIntervalDelta: Double
)
