/*
 * Holds the app's fixed colours as opaque ARGB values (alpha FF). CalroliaTheme maps them into
 * Material's dark colour scheme, so a change here recolours every component that reads that
 * scheme.
 */
package com.calrolia.tv.designsystem

import androidx.compose.ui.graphics.Color

/** Calrolia's palette. */
object CalroliaColors {
    val crimson = Color(0xFFC8102E)
    val crimsonBright = Color(0xFFE5384F)
    val crimsonDeep = Color(0xFF8E0B20)
    val fern = Color(0xFF5E8C4A)
    val flameAmber = Color(0xFFF2A33A)
    val ink = Color(0xFF0E0E12)
    val onAccent = Color(0xFFFFFFFF)
    val onInk = Color(0xFFF2F2F5)
    val onSurfaceVar = Color(0xFFB8B8C2)
    val outline = Color(0xFF3A3A44)
    val silver = Color(0xFFC9CBD1)
    val silverDim = Color(0xFF8D9099)
    val surface = Color(0xFF17171D)
    val surfaceVariant = Color(0xFF24242C)
}
