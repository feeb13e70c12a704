/*
 * Declares one step that prepares a geometry against an optional viewport.
 */
package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.gis.raster.Viewport

interface GeoGeometry {
  fun prepare(viewport: Viewport?)
}
