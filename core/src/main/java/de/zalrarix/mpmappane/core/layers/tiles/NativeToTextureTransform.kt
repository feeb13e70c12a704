/*
 * Maps projected coordinates inside one native tile to texture coordinates.
 */
package de.zalrarix.mpmappane.core.layers.tiles

import de.zalrarix.gis.proj.ProjectedBounds

public class NativeToTextureTransform(
    projectedNativeTileBounds: ProjectedBounds,
    private val tx: Double,
    private val ty: Double
) {

    private val pntx = projectedNativeTileBounds.minX
    private val pnty = projectedNativeTileBounds.minY
    private val pntw = projectedNativeTileBounds.width
    private val pnth = projectedNativeTileBounds.height

    private val tx2 = tx * tx
    /**
     * x maps to 0.5/tx + (tx-1)/tx·u, with u the fraction across the tile. With tx = 256 the left
     * edge gives 0.5/256 and the right edge 255.5/256, the centres of the first and last of 256
     * cells.
     */
    private val mx = (tx - 1) / tx2
    private val nx = 0.5 / tx

    private val ty2 = ty * ty
    private val my = (ty - 1) / ty2
    private val ny = 0.5 / ty

    fun tx(projectedNativeX: Double): Float {
        return (nx + mx * (tx * (projectedNativeX - pntx) / pntw)).toFloat()
    }

    fun ty(projectedNativeY: Double): Float {
        // The vertical fraction is flipped, so minY lands near 1 and maxY lands near 0.
        return (ny + my * (ty * (pnth - (projectedNativeY - pnty)) / pnth)).toFloat()
    }

}
