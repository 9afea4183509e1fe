/*
 * Gives Calrolia's font family, built once on first use from the two bundled font resources. If
 * either file is absent from the classpath, it falls back to the system sans-serif.
 */
package com.calrolia.tv.home

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

private const val REGULAR = "fonts/CalroliaSans-Regular.ttf"
private const val BOLD = "fonts/CalroliaSans-Bold.ttf"

private val family: FontFamily by lazy {
    val loader = FontFamily::class.java.classLoader
    // Both files are checked before building the family, so a partial set falls back entirely
    // instead of mixing typefaces.
    if (loader.getResource(REGULAR) == null || loader.getResource(BOLD) == null) {
        FontFamily.SansSerif
    } else {
        FontFamily(Font(REGULAR, FontWeight.Normal), Font(BOLD, FontWeight.Bold))
    }
}

/** Calrolia's typeface, from the app's resources; the system sans-serif when they are missing. */
fun calroliaFontFamily(): FontFamily = family
