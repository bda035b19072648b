/*
 * Holds the reader's fixed colour palettes and picks one for a theme mode. In composition, SYSTEM
 * follows the device's dark setting. Elsewhere it is treated as light unless the caller passes
 * systemDark. It also maps the reader's font choice to Compose's generic font families.
 */
package app.docreader.ui.reader

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import app.docreader.data.reader.ReaderFontChoice
import app.docreader.data.reader.ReaderRenderPalette
import app.docreader.data.reader.ReaderThemeMode

/**
 * Used for DAY, and for SYSTEM when the system is not dark.
 */
private val DayPalette = ReaderRenderPalette(
    backgroundHex = "#FFFFFF",
    surfaceHex = "#F3F3F3",
    textHex = "#1C1B1F",
    mutedHex = "#6B6870",
    accentHex = "#1A5FB4",
    onSurfaceVariantHex = "#49454F",
)

/**
 * Used for DARK, and for SYSTEM when the system is dark.
 */
private val DarkPalette = ReaderRenderPalette(
    backgroundHex = "#121212",
    surfaceHex = "#1E1E1E",
    textHex = "#E6E1E5",
    mutedHex = "#9A979E",
    accentHex = "#8AB4F8",
    onSurfaceVariantHex = "#CAC4D0",
)

private val SepiaPalette = ReaderRenderPalette(
    backgroundHex = "#F4ECD8",
    surfaceHex = "#EADFC6",
    textHex = "#4B3A2A",
    mutedHex = "#86705A",
    accentHex = "#8B5A2B",
    onSurfaceVariantHex = "#6B5744",
)

private val SagePalette = ReaderRenderPalette(
    backgroundHex = "#E4EDE2",
    surfaceHex = "#D6E3D3",
    textHex = "#22342A",
    mutedHex = "#5D7264",
    accentHex = "#2F6B4F",
    onSurfaceVariantHex = "#475B4D",
)

private val BlushPalette = ReaderRenderPalette(
    backgroundHex = "#F9E9EB",
    surfaceHex = "#F0DADD",
    textHex = "#45262E",
    mutedHex = "#8A6870",
    accentHex = "#A4475D",
    onSurfaceVariantHex = "#6B4A52",
)

/** The reader's colours for [themeMode]; SYSTEM follows the system's dark setting. */
@Composable
fun rememberReaderRenderPalette(themeMode: ReaderThemeMode): ReaderRenderPalette {
    val systemDark = isSystemInDarkTheme()
    // Keyed on both values, so switching the system theme picks a new palette for SYSTEM without a
    // theme change.
    return remember(themeMode, systemDark) { readerRenderPalette(themeMode, systemDark) }
}

/** The reader's colours for [themeMode]; SYSTEM reads as DARK when [systemDark], else as DAY. */
fun readerRenderPalette(themeMode: ReaderThemeMode, systemDark: Boolean = false): ReaderRenderPalette = when (themeMode) {
    // systemDark defaults to false, so a caller that omits it gets the day colours for SYSTEM.
    ReaderThemeMode.SYSTEM -> if (systemDark) DarkPalette else DayPalette
    ReaderThemeMode.DAY -> DayPalette
    ReaderThemeMode.DARK -> DarkPalette
    ReaderThemeMode.SEPIA -> SepiaPalette
    ReaderThemeMode.SAGE -> SagePalette
    ReaderThemeMode.BLUSH -> BlushPalette
}

/**
 * Each choice maps to a platform generic family, so no font files are needed.
 */
fun ReaderFontChoice.composeFontFamily(): FontFamily = when (this) {
    ReaderFontChoice.SERIF -> FontFamily.Serif
    ReaderFontChoice.SANS -> FontFamily.SansSerif
    ReaderFontChoice.MONO -> FontFamily.Monospace
}
