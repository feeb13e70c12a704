package de.zalrarix.mpmappane.cmpgraphics

import androidx.compose.ui.graphics.Color

internal fun CmpColor(argb: Long): CmpColor = CmpColor(Color(argb))
