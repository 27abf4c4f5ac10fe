/*
 * Opaque ARGB color constants for the app's dark palette, mapped into Material roles by the theme.
 */
package com.elvania.iptv.ui.theme

import androidx.compose.ui.graphics.Color

val BgDark = Color(0xFF000000)
val BgSurface = Color(0xFF121212)
val BgSurfaceLight = Color(0xFF232323)
val PrimaryBlue = Color(0xFF0049AB)
val AccentOrange = Color(0xFFFF6C2D)
/**
 * Alias rather than a copy of the value, so recoloring PrimaryBlue also recolors AccentBlue.
 */
val AccentBlue = PrimaryBlue
val TextPrimary = Color(0xFFF2F4F7)
val TextSecondary = Color(0xFF9EA8B4)
val ErrorRed = Color(0xFFE0473F)
