package de.zalrarix.mpmappane.vcmap.map

import de.zalrarix.mpmappane.vcmap.layers.VCLayer

/**
 * The layers of a map pane by name, drawn in their order.
 */
class VCMapContentState(val layers: Map<String, VCLayer>)
