/*
 * Draws a longitude/latitude graticule by stepping first through parallels and then through
 * meridians at each grid definition's minor interval. For each line, a projected line generator
 * densifies the line into projected points, and the result goes to the grid view as a JTS line
 * string. Lines whose degree value falls on a major interval get the major color index and stroke
 * width; the others get the minor ones. A single coordinate buffer is reused for every line, so it
 * is cleared before each generator call.
 */
package de.zalrarix.mpmappane.core.layers.graticules.lonlat

import de.zalrarix.gis.geo.GeoBounds
import de.zalrarix.gis.grid.GridDefinition
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.ProjectedLineGenerator
import de.zalrarix.mpmappane.core.util.GeoJTSUtils
import org.locationtech.jts.geom.GeometryFactory
import kotlin.math.abs

class GridRenderer(
  private val gf: GeometryFactory,
  private val gridView: GridView,
  private val majorGridColorIndex: Int,
  private val minorGridColorIndex: Int
) {
  fun render(
    gb: GeoBounds,
    lonGridDef: GridDefinition,
    latGridDef: GridDefinition,
    clipToGrid: Boolean,
    meridianLineGenerator: ProjectedLineGenerator,
    parallelLineGenerator: ProjectedLineGenerator,
    worldAcc: Double,
    majorWorldGridStrokeWidth: Double,
    minorWorldGridStrokeWidth: Double
  ) {
    // geophysical bounds in degrees
    val minLonGridDeg = lonGridDef.intervalStart
    val maxLonGridDeg = lonGridDef.intervalEnd
    val minLatGridDeg = latGridDef.intervalStart
    val maxLatGridDeg = latGridDef.intervalEnd

    // lines span either the grid interval or the given bounds
    val minLonDeg = if (clipToGrid) minLonGridDeg else gb.westBoundLongitude + EPS
    // EPS pulls both longitude ends just inside the bounds; for example, west -180 and width 360
    // give a range from about -180+EPS to 180-EPS.
    val maxLonDeg = if (clipToGrid) maxLonGridDeg else gb.westBoundLongitude + gb.widthDeg - EPS
    val minLatDeg = if (clipToGrid) minLatGridDeg else gb.southBoundLatitude
    val maxLatDeg = if (clipToGrid) maxLatGridDeg else gb.northBoundLatitude

    // temporary buffer for final projected coordinate values
    val tmpProjCoordList = mutableListOf<ProjectedCoordinate>()
    val deltaLonGridDeg = lonGridDef.minorIntervalDelta
    val deltaLatGridDeg = latGridDef.minorIntervalDelta

    // render parallels
    var i = 0
    while (true) {
      // Each value is computed from the index rather than by adding the step again and again, so
      // rounding error does not build up across lines. The loop stops at the first value past the
      // interval end.
      val latDeg = minLatGridDeg + i * deltaLatGridDeg
      if (latDeg > maxLatGridDeg) {
        break
      }
      val isMajor = abs(latDeg % latGridDef.majorIntervalDelta)
      val majorEps = 0.01 * abs(latGridDef.minorIntervalDelta)
      // A line counts as major when its remainder by the major interval lies within 1% of the
      // minor interval of either 0 or the major interval. For example, with major 10 and minor 2,
      // latitude 29.99 gives remainder 9.99, which is above 9.98, so the line is major.
      val isMajorLine = isMajor < majorEps || isMajor > latGridDef.majorIntervalDelta - majorEps
      val gridColorIndex = if (isMajorLine) majorGridColorIndex else minorGridColorIndex
      val gridStrokeWidth = if (isMajorLine) majorWorldGridStrokeWidth else minorWorldGridStrokeWidth
      tmpProjCoordList.clear()
      parallelLineGenerator.addLineSegment(minLonDeg, latDeg, maxLonDeg, latDeg, worldAcc, 20, tmpProjCoordList, false)

      gridView.addLineString(GeoJTSUtils.toLineString(tmpProjCoordList, gf), gridStrokeWidth, gridColorIndex)
      i++
    }

    // render meridians
    var j = 0
    while (true) {
      val lonDeg = minLonGridDeg + j * deltaLonGridDeg
      if (lonDeg > maxLonGridDeg) {
        break
      }
      val isMajor = abs(lonDeg % lonGridDef.majorIntervalDelta)
      val majorEps = 0.01 * abs(lonGridDef.minorIntervalDelta)
      val isMajorLine = isMajor < majorEps || isMajor > lonGridDef.majorIntervalDelta - majorEps
      val gridColorIndex = if (isMajorLine) majorGridColorIndex else minorGridColorIndex
      val gridStrokeWidth = if (isMajorLine) majorWorldGridStrokeWidth else minorWorldGridStrokeWidth
      tmpProjCoordList.clear()
      meridianLineGenerator.addLineSegment(lonDeg, minLatDeg, lonDeg, maxLatDeg, worldAcc, 20, tmpProjCoordList, false)

      gridView.addLineString(GeoJTSUtils.toLineString(tmpProjCoordList, gf), gridStrokeWidth, gridColorIndex)
      j++
    }
  }

  companion object {
    // small offset keeping the longitude range just inside the bounds
    private val EPS = 10.0 * Math.ulp(360.0)
  }
}
