/*
 * Holds six color strings, one per role, as a data class with value equality.
 */
package app.docreader.data.reader

data class ReaderRenderPalette(
    val backgroundHex: String,
    val surfaceHex: String,
    val textHex: String,
    val mutedHex: String,
    val accentHex: String,
    val onSurfaceVariantHex: String,
)
