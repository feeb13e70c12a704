/*
 * Holds the map display settings (projection, display bounds, dpi, world reference point, display
 * reference point, scale and orientation) and builds one Viewport from them through
 * GIS.viewportFactory at construction. The display reference point is kept both in pixels and as a
 * fraction of the display. useRelativeDisplayRefPoint decides which form is given and which is
 * derived, and so which one stays fixed when the bounds change. The with methods return this when
 * nothing would change; otherwise they build a new MapState, copying the other values from the
 * current viewport. Rotating or scaling around a pivot first moves the reference points with
 * withBothRefPoints, then changes the orientation or scale.
 */
package de.zalrarix.mpmappane.core.map

import de.zalrarix.gis.GIS
import de.zalrarix.gis.proj.ProjectedCoordinate
import de.zalrarix.gis.proj.Projection
import de.zalrarix.gis.raster.RasterBounds
import de.zalrarix.gis.raster.RasterCoordinate
import de.zalrarix.gis.raster.RelativePosition
import de.zalrarix.gis.raster.Viewport

/**
 * When useRelativeDisplayRefPoint is true, relativeDisplayRefPoint must be non-null and the
 * absoluteDisplayRefPoint argument goes unused. When it is false, the reverse holds. A null in the
 * required slot throws from !! during construction.
 */
class MapState protected constructor(
    projection: Projection,
    displayBounds: RasterBounds,
    dpi: Double,
    worldRefPoint: ProjectedCoordinate,
    /*
     * We want the user either specify the absoluteDisplayRefPoint OR the relativeDisplayRefPoint and the
     * useRelativeDisplayRefPoint boolean, NOT BOTH.
     * With the use of a protected constructor we can enforce this.
     *
     */
    absoluteDisplayRefPoint: RasterCoordinate?,
    relativeDisplayRefPoint: RelativePosition?,
    private val useRelativeDisplayRefPoint: Boolean,
    scale: Double,
    val isMapOrientationNorthUp: Boolean,
    val mapOrientation: Double
) {
    /**
     * In relative mode the pixel point is recomputed from the current displayBounds, so a rebuilt
     * state keeps the same fraction of the display: (0.5, 0.5) on bounds growing from 1024 to 2048
     * wide moves x from 512 to 1024.
     */
    private val absoluteDisplayRefPoint =
        if (useRelativeDisplayRefPoint) absoluteDisplayRefPoint(
            displayBounds,
            relativeDisplayRefPoint!!
        ) else absoluteDisplayRefPoint!!
    /**
     * In absolute mode the fraction is recomputed instead, so the pixel point stays put: x 512
     * gives 0.5 on a 1024-wide display and 0.25 on a 2048-wide one.
     */
    private val relativeDisplayRefPoint =
        if (useRelativeDisplayRefPoint) relativeDisplayRefPoint else relativeDisplayRefPoint(
            displayBounds,
            absoluteDisplayRefPoint!!
        )
    /**
     * Reads this.absoluteDisplayRefPoint, so it must stay below the two derived properties, which
     * Kotlin initializes in declaration order. The north-up offset depends on projection and
     * worldRefPoint and is recomputed on every construction, while mapOrientation stores only the
     * user rotation: mapOrientation 10 with an offset of -3 gives a viewport rotation of 7.
     */
    val viewport: Viewport = GIS.viewportFactory.createViewport(
        projection, displayBounds, mapOrientation + if (isMapOrientationNorthUp) northUpOffset(projection, worldRefPoint) else 0.0,
        scale, dpi, this.absoluteDisplayRefPoint, worldRefPoint)

    /**
     * Absolute mode: the pixel point is kept and its fraction derived.
     */
    constructor(
        projection: Projection,
        displayBounds: RasterBounds,
        dpi: Double,
        worldRefPoint: ProjectedCoordinate,
        absoluteDisplayRefPoint: RasterCoordinate,
        scale: Double,
        mapOrientationNorthUp: Boolean,
        mapOrientation: Double
    ) : this(
        projection,
        displayBounds,
        dpi,
        worldRefPoint,
        absoluteDisplayRefPoint,
        null,
        false,
        scale,
        mapOrientationNorthUp,
        mapOrientation
    )

    /**
     * Relative mode: the fraction is kept and its pixel point derived from the bounds.
     */
    constructor(
        projection: Projection,
        displayBounds: RasterBounds,
        dpi: Double,
        worldRefPoint: ProjectedCoordinate,
        relativeDisplayRefPoint: RelativePosition,
        scale: Double,
        mapOrientationNorthUp: Boolean,
        mapOrientation: Double
    ) : this(
        projection,
        displayBounds,
        dpi,
        worldRefPoint,
        null,
        relativeDisplayRefPoint,
        true,
        scale,
        mapOrientationNorthUp,
        mapOrientation
    )

    /**
     * The display reference point stays in whichever form is active. With north-up on, the
     * orientation offset is recomputed for the new projection.
     */
    fun withProjection(projection: Projection): MapState {
        // Compared by reference, so an equal but distinct Projection instance still yields a new
        // state.
        return if (viewport.projection !== projection)
            MapState(
                projection,
                viewport.displayBounds,
                viewport.dpi,
                viewport.worldRefPoint,
                absoluteDisplayRefPoint,
                relativeDisplayRefPoint,
                useRelativeDisplayRefPoint,
                viewport.scale,
                isMapOrientationNorthUp,
                mapOrientation
            )
        else this
    }

    /**
     * The active form of the display reference point is kept and the other is rederived from the
     * new bounds.
     */
    fun withDisplayBounds(displayBounds: RasterBounds): MapState {
        return if (viewport.displayBounds !== displayBounds)
            MapState(
                viewport.projection,
                displayBounds,
                viewport.dpi,
                viewport.worldRefPoint,
                absoluteDisplayRefPoint,
                relativeDisplayRefPoint,
                useRelativeDisplayRefPoint,
                viewport.scale,
                isMapOrientationNorthUp,
                mapOrientation
            )
        else this
    }

    fun withDPI(dpi: Double): MapState {
        return if (viewport.dpi != dpi)
            MapState(
                viewport.projection,
                viewport.displayBounds,
                dpi,
                viewport.worldRefPoint,
                absoluteDisplayRefPoint,
                relativeDisplayRefPoint,
                useRelativeDisplayRefPoint,
                viewport.scale,
                isMapOrientationNorthUp,
                mapOrientation
            )
        else this
    }

    /**
     * With north-up on, the orientation offset is recomputed for the new world point.
     */
    fun withWorldRefPoint(worldRefPoint: ProjectedCoordinate): MapState {
        return if (viewport.worldRefPoint !== worldRefPoint)
            MapState(
                viewport.projection,
                viewport.displayBounds,
                viewport.dpi,
                worldRefPoint,
                absoluteDisplayRefPoint,
                relativeDisplayRefPoint,
                useRelativeDisplayRefPoint,
                viewport.scale,
                isMapOrientationNorthUp,
                mapOrientation
            )
        else this
    }

    /**
     * Switches to absolute mode. The old relative field is passed, but the constructor ignores it
     * and rederives it from the new pixel point.
     */
    fun withDisplayRefPoint(absoluteDisplayRefPoint: RasterCoordinate): MapState {
        return if (this.absoluteDisplayRefPoint !== absoluteDisplayRefPoint)
            MapState(
                viewport.projection,
                viewport.displayBounds,
                viewport.dpi,
                viewport.worldRefPoint,
                absoluteDisplayRefPoint,
                relativeDisplayRefPoint,
                false,
                viewport.scale,
                isMapOrientationNorthUp,
                mapOrientation
            )
        else this
    }

    /**
     * Switches to relative mode. The stored pixel point is passed but ignored, and rederived from
     * the new fraction and the current bounds.
     */
    fun withRasterDisplayRefPoint(relativeDisplayRefPoint: RelativePosition): MapState {
        return if (this.relativeDisplayRefPoint !== relativeDisplayRefPoint)
            MapState(
                viewport.projection,
                viewport.displayBounds,
                viewport.dpi,
                viewport.worldRefPoint,
                absoluteDisplayRefPoint,
                relativeDisplayRefPoint,
                true,
                viewport.scale,
                isMapOrientationNorthUp,
                mapOrientation
            )
        else this
    }

    /**
     * Both stored forms are passed, and with non-empty bounds they describe the same pixel. The
     * switch therefore mainly decides which form is rederived on later bounds changes.
     */
    fun withUseRelativeDisplayRefPoint(useRelativeDisplayRefPoint: Boolean): MapState {
        return if (this.useRelativeDisplayRefPoint != useRelativeDisplayRefPoint)
            MapState(
                viewport.projection,
                viewport.displayBounds,
                viewport.dpi,
                viewport.worldRefPoint,
                absoluteDisplayRefPoint,
                relativeDisplayRefPoint,
                useRelativeDisplayRefPoint,
                viewport.scale,
                isMapOrientationNorthUp,
                mapOrientation
            )
        else this
    }

    /**
     * Delegates to Viewport.withBothRefPoints and rebuilds only when it returns another instance,
     * copying its projection, bounds, dpi, reference points and scale. The rotation is recomputed
     * from mapOrientation and the north-up flag rather than copied. The current mode is kept, so
     * in absolute mode the passed fraction is ignored and rederived from
     * newViewport.displayRefPoint.
     */
    fun withBothRefPoints(relativeDisplayRefPoint: RelativePosition): MapState {
        val newViewport = viewport.withBothRefPoints(relativeDisplayRefPoint)
        return if (viewport !== newViewport)
            MapState(
                newViewport.projection, newViewport.displayBounds, newViewport.dpi,
                newViewport.worldRefPoint, newViewport.displayRefPoint, relativeDisplayRefPoint,
                useRelativeDisplayRefPoint, newViewport.scale, isMapOrientationNorthUp,
                mapOrientation
            )
        else this
    }

    /**
     * Same rebuild, but it forces absolute mode so the new viewport's pixel point is the one kept.
     */
    fun withBothRefPoints(displayRefPoint: RasterCoordinate): MapState {
        val newViewport = viewport.withBothRefPoints(displayRefPoint)
        return if (viewport !== newViewport)
            MapState(
                newViewport.projection, newViewport.displayBounds, newViewport.dpi,
                newViewport.worldRefPoint, newViewport.displayRefPoint, relativeDisplayRefPoint,
                false, newViewport.scale, isMapOrientationNorthUp,
                mapOrientation
            )
        else this
    }

    /**
     * As the RasterCoordinate overload, it forces absolute mode; the stored relative point is
     * passed but rederived.
     */
    fun withBothRefPoints(worldRefPoint: ProjectedCoordinate): MapState {
        val newViewport = viewport.withBothRefPoints(worldRefPoint)
        return if (viewport !== newViewport)
            MapState(
                newViewport.projection, newViewport.displayBounds, newViewport.dpi,
                newViewport.worldRefPoint, newViewport.displayRefPoint, relativeDisplayRefPoint,
                false, newViewport.scale, isMapOrientationNorthUp,
                mapOrientation
            )
        else this
    }

    fun withScale(scale: Double): MapState {
        return if (viewport.scale != scale) MapState(
            viewport.projection,
            viewport.displayBounds,
            viewport.dpi,
            viewport.worldRefPoint,
            absoluteDisplayRefPoint,
            relativeDisplayRefPoint,
            useRelativeDisplayRefPoint,
            scale,
            isMapOrientationNorthUp,
            mapOrientation
        ) else this
    }

    /**
     * Toggling adds or removes the projection-derived offset in the viewport without altering
     * mapOrientation.
     */
    fun withMapOrientationNorthUp(mapOrientationNorthUp: Boolean): MapState {
        return if (isMapOrientationNorthUp != mapOrientationNorthUp) MapState(
            viewport.projection,
            viewport.displayBounds,
            viewport.dpi,
            viewport.worldRefPoint,
            absoluteDisplayRefPoint,
            relativeDisplayRefPoint,
            useRelativeDisplayRefPoint,
            viewport.scale,
            mapOrientationNorthUp,
            mapOrientation
        ) else this
    }

    /**
     * Sets the user rotation only; any north-up offset is added on top when the viewport is built.
     */
    fun withMapOrientation(mapOrientation: Double): MapState {
        return if (this.mapOrientation != mapOrientation) MapState(
            viewport.projection,
            viewport.displayBounds,
            viewport.dpi,
            viewport.worldRefPoint,
            absoluteDisplayRefPoint,
            relativeDisplayRefPoint,
            useRelativeDisplayRefPoint,
            viewport.scale,
            isMapOrientationNorthUp,
            mapOrientation
        ) else this
    }

    /**
     * Shifts the pixel display reference point while the world reference point stays unchanged:
     * (512, 512) moved by (10, -5) becomes (522, 507). Absolute mode is forced so a later bounds
     * change keeps that pixel.
     */
    fun withTranslationBy(deltaX: Double, deltaY: Double, pivot: RasterCoordinate? = viewport.getDisplayRefPoint(RELATIVE_CENTER_POINT)): MapState {
        if (deltaX == 0.0 && deltaY == 0.0) {
            return this
        }
        val oldDisplayRefPoint = viewport.displayRefPoint
        val newDisplayRefPoint = GIS.viewportFactory
            .createRasterCoordinate(oldDisplayRefPoint.x + deltaX, oldDisplayRefPoint.y + deltaY)
        // Any non-zero delta always builds a new state, even when the resulting point equals the
        // old one.
        return MapState(
            viewport.projection,
            viewport.displayBounds,
            viewport.dpi,
            viewport.worldRefPoint,
            newDisplayRefPoint,
            relativeDisplayRefPoint,
            false,
            viewport.scale,
            isMapOrientationNorthUp,
            mapOrientation
        )
    }

    fun withScaleBy(factor: Double): MapState {
        // Multiplies the current scale: 1.0e-7 with factor 2 becomes 2.0e-7.
        return if (factor != 1.0) withScale(factor * viewport.scale) else this
    }

    fun withScaleBy(factor: Double, pivot: RasterCoordinate): MapState {
        // The reference points move to the pivot first, and withScale then rebuilds that
        // intermediate state. The new scale uses this state's viewport.scale, not the intermediate
        // one's.
        return if (factor != 1.0) withBothRefPoints(pivot).withScale(factor * viewport.scale) else this
    }

    fun withRotationBy(deltaDeg: Double): MapState {
        // Adds to the user rotation without wrapping: 350 plus 20 gives 370.
        return if (deltaDeg != 0.0) withMapOrientation(deltaDeg + mapOrientation) else this
    }

    fun withRotationBy(deltaDeg: Double, pivot: RasterCoordinate): MapState {
        // Moves both reference points to the pivot first, then rotates that state. The new angle
        // is computed from this state's mapOrientation.
        return if (deltaDeg != 0.0) withBothRefPoints(pivot).withMapOrientation(deltaDeg + mapOrientation) else this
    }

    companion object {
        /**
         * Declared before DEFAULT because createDefault reads it while the companion initializes;
         * placed after DEFAULT, it would still be null at that point.
         */
        val RELATIVE_CENTER_POINT = RelativePosition(0.5, 0.5)
        /**
         * Built once when the companion initializes, so GIS.projectionFactory and
         * GIS.viewportFactory must be usable by then.
         */
        val DEFAULT = createDefault()

        /**
         * Produces a 1024 by 1024 display at 96 dpi with the reference point centered at pixel
         * (512, 512). The world reference is the projection of (0.0, 0.0), with scale 1.0e-7,
         * north-up off and no rotation.
         */
        private fun createDefault(): MapState {
            val projectionFactory = GIS.projectionFactory
            val viewportFactory = GIS.viewportFactory

            val projection = projectionFactory.createDefaultProjection()
            val worldRefPoint = projection.toProjectedCoordinate(0.0, 0.0)
            val relativeDisplayRefPoint = RELATIVE_CENTER_POINT
            val displayBounds = viewportFactory.createRasterBounds(0.0, 0.0, 1024.0, 1024.0)

            return MapState(
                projection,
                displayBounds,
                96.0,
                worldRefPoint,
                relativeDisplayRefPoint,
                1.0e-7,
                false,
                0.0
            )
        }

        /**
         * Uses only the bounds' width and height: (0.5, 0.5) on 1024 by 768 gives (512, 384).
         */
        private fun absoluteDisplayRefPoint(
            displayBounds: RasterBounds,
            relativeDisplayRefPoint: RelativePosition
        ): RasterCoordinate {
            val viewportFactory = GIS.viewportFactory
            return viewportFactory.createRasterCoordinate(
                relativeDisplayRefPoint.relX * displayBounds.width,
                relativeDisplayRefPoint.relY * displayBounds.height
            )
        }

        private fun relativeDisplayRefPoint(
            displayBounds: RasterBounds,
            absoluteDisplayRefPoint: RasterCoordinate
        ): RelativePosition {
            // An empty display yields (0, 0) rather than dividing by its size.
            if (displayBounds.isEmpty) {
                return RelativePosition(0.0, 0.0)
            }
            // The inverse of absoluteDisplayRefPoint: (256, 384) on 1024 by 768 gives (0.25, 0.5).
            return RelativePosition(
                absoluteDisplayRefPoint.x / displayBounds.width,
                absoluteDisplayRefPoint.y / displayBounds.height
            )
        }

        /**
         * Negates the projected azimuth the projection reports for azimuth 0 at the pivot, so 3
         * becomes -3. The viewport adds this to mapOrientation when isMapOrientationNorthUp is
         * set.
         */
        private fun northUpOffset(projection: Projection, pivot: ProjectedCoordinate): Double {
            return -projection.toProjectedAzimuthDeg(pivot, 0.0)
        }
    }
}
