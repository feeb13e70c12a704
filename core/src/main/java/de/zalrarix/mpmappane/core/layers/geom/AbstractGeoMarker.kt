/*
 * Holds a marker's geographic position and azimuth and derives its projected location, rotation
 * and scale factor from the current viewport. A change to both viewport and projection refreshes
 * all three values, while a viewport-only change refreshes just the scale. Each update does
 * nothing without a viewport, and location and rotation also need a location. A failing projection
 * is logged and keeps the previous derived value.
 */
package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.core.logging.logging
import de.zalrarix.gis.geo.GeoCoordinate
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.raster.Viewport

abstract class AbstractGeoMarker : AbstractGeoGeometry() {
  companion object {
    private val log = logging()
  }

  protected var location: GeoCoordinate? = null
  protected var azimuthDeg: Double = 0.0

  protected var worldLocation: ProjectedCoordinate? = null
  protected var rotateDeg: Double = 0.0
  /**
   * Copied from the viewport's world meters per pixel; stays 0.0 until a viewport is seen.
   */
  protected var scaleFactor: Double = 0.0

  override fun onViewportAndProjectionChange() {
    updateScale()
    updateTranslate()
    updateRotate()
  }

  override fun onViewportChange() {
    updateScale()
  }

  protected fun updateTranslate() {
    viewport?.also { view ->
      try {
        if (location != null) {
          val projection: Projection = view.projection
          worldLocation = projection.toProjectedCoordinate(location!!)
        }
      } catch (e: Exception) {
        log.error(e) { "Could not update location." }
      }
    }
  }

  protected fun updateRotate() {
    viewport?.also { view ->
      try {
        if (location != null) {
          val projection = view.projection
          val projectedAzimuthDeg = projection.toProjectedAzimuthDeg(location!!, azimuthDeg)
          // The azimuth is negated, so a projected azimuth of 30 gives a rotation of -30 degrees.
          rotateDeg = -projectedAzimuthDeg
        }
      } catch (e: Exception) {
        log.error(e) { "Could not update location." }
      }
    }
  }

  protected fun updateScale() {
    viewport?.also { view ->
      scaleFactor = view.worldMetersPerPixel
    }
  }
}
