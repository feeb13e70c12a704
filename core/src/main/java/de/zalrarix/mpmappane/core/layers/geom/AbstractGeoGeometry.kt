/*
 * Remembers the current viewport. When prepare receives a different non-null viewport, it calls
 * onViewportAndProjectionChange if the projection object also changed, and onViewportChange
 * otherwise.
 */
package de.zalrarix.mpmappane.core.layers.geom

import de.zalrarix.gis.raster.Viewport

abstract class AbstractGeoGeometry : GeoGeometry {

    protected var viewport: Viewport? = null

    override fun prepare(viewport: Viewport?) {
        val oldViewport = this.viewport
        val oldProjection = oldViewport?.projection
        val newViewport = viewport
        val newProjection = newViewport?.projection
        // The comparison is by identity, so null or the same viewport instance triggers nothing.
        // The first non-null viewport always counts as a projection change.
        if (newViewport != null && oldViewport !== newViewport) {
            this.viewport = newViewport
            if (oldProjection !== newProjection) {
                onViewportAndProjectionChange()
            } else {
                onViewportChange()
            }
        }
    }

    protected abstract fun onViewportAndProjectionChange()

    protected abstract fun onViewportChange()
}
