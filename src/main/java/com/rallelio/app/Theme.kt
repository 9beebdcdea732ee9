/*
 * Fixed app palette; RallelioTheme wraps content in Material 3 with this dark scheme whatever the
 * system setting is.
 */
package com.rallelio.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB longs with alpha in the top byte, and FF means fully opaque.
 */
val BgDark = Color(0xFF0B0A12)
val SurfaceDark = Color(0xFF151324)
val CardDark = Color(0xFF1D1A30)
val AccentPink = Color(0xFFFF3B7F)
val AccentOrange = Color(0xFFFF7A59)
val AccentViolet = Color(0xFF8B5CF6)
val OnlineGreen = Color(0xFF22C55E)

val TextPrimary = Color(0xFFF7F6FB)

val TextMuted = Color(0xFFA6A0BC)

/**
 * Alpha 0x22 makes this a mostly transparent white.
 */
val BorderSoft = Color(0x22FFFFFF)

/**
 * Roles not set here, such as error, keep the Material 3 dark defaults.
 */
private val RallelioColorScheme = darkColorScheme(
    primary = AccentPink,
    onPrimary = Color.White,
    secondary = AccentViolet,
    onSecondary = Color.White,
    tertiary = AccentOrange,
    background = BgDark,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = CardDark,
    onSurfaceVariant = TextMuted,
)

@Composable
fun RallelioTheme(content: @Composable () -> Unit) {
    // Only the color scheme is overridden, so typography and shapes keep the Material defaults.
    MaterialTheme(
        colorScheme = RallelioColorScheme,
        content = content,
    )
}
