/*
 * Wraps content in a Material 3 theme whose colour scheme comes from CalroliaColors and whose text
 * styles all use Calrolia's typeface. Both are built once per composition and handed to
 * MaterialTheme, so any composable below reads them through MaterialTheme.
 */
package com.calrolia.tv.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import com.calrolia.tv.home.calroliaFontFamily

/** Calrolia's dark theme: its palette and its typeface. */
@Composable
fun CalroliaTheme(content: @Composable () -> Unit) {
    // remember keeps one scheme for the life of this composition instead of rebuilding it on every
    // recomposition; the palette is constant, so no key is needed.
    val colors = remember {
        darkColorScheme(
            primary = CalroliaColors.crimson,
            onPrimary = CalroliaColors.onAccent,
            primaryContainer = CalroliaColors.crimsonDeep,
            onPrimaryContainer = CalroliaColors.onAccent,
            secondary = CalroliaColors.fern,
            tertiary = CalroliaColors.flameAmber,
            background = CalroliaColors.ink,
            onBackground = CalroliaColors.onInk,
            surface = CalroliaColors.surface,
            onSurface = CalroliaColors.onInk,
            surfaceVariant = CalroliaColors.surfaceVariant,
            onSurfaceVariant = CalroliaColors.onSurfaceVar,
            outline = CalroliaColors.outline,
            error = CalroliaColors.crimsonBright,
        )
    }
    val typography = remember {
        // The typeface is resolved once here and shared by all fifteen styles; calroliaFontFamily
        // itself caches the family, so this costs no extra resource lookups.
        val font = calroliaFontFamily()
        fun TextStyle.calrolia() = copy(fontFamily = font)
        with(Typography()) {
            // Material's default styles are copied with only the font family changed; they are
            // passed by position, so this order must stay display, headline, title, body, label,
            // each large, medium, small.
            Typography(
                displayLarge.calrolia(), displayMedium.calrolia(), displaySmall.calrolia(),
                headlineLarge.calrolia(), headlineMedium.calrolia(), headlineSmall.calrolia(),
                titleLarge.calrolia(), titleMedium.calrolia(), titleSmall.calrolia(),
                bodyLarge.calrolia(), bodyMedium.calrolia(), bodySmall.calrolia(),
                labelLarge.calrolia(), labelMedium.calrolia(), labelSmall.calrolia(),
            )
        }
    }
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}
