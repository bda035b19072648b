package app.docreader.reader.epub

import app.docreader.data.reader.ReaderFontChoice
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReaderRenderPalette
import app.docreader.ui.reader.readerRenderPalette

/**
 * The page an EPUB chapter or FB2 section is shown in: the book's own CSS first, then the reader's
 * palette, font, size and line spacing, which win over it. Footnote asides stay in the page but
 * hidden, for the note popup. A scroll-to-end request marks the root element and scrolls down on
 * load.
 */
internal fun readerHtmlDocument(
    title: String,
    bookCss: String,
    bodyAttributes: String,
    bodyHtml: String,
    preferences: ReaderPreferences,
    paletteOverride: ReaderRenderPalette?,
    scrollToEnd: Boolean,
): String {
    // A given palette wins over the one derived from the theme.
    val palette = paletteOverride ?: readerRenderPalette(preferences.themeMode)
    val fontFamily = when (preferences.fontChoice) {
        ReaderFontChoice.SERIF -> "Georgia, 'Noto Serif', serif"
        ReaderFontChoice.SANS -> "Roboto, 'Noto Sans', sans-serif"
        ReaderFontChoice.MONO -> "'Roboto Mono', 'Noto Sans Mono', monospace"
    }
    // The marker attribute and the load script are added together, only when scrollToEnd is set.
    val rootAttributes = if (scrollToEnd) " data-scroll-to-end=\"true\"" else ""
    val scrollScript = if (scrollToEnd) {
        "<script>addEventListener('load',function(){scrollTo(0,document.documentElement.scrollHeight);});</script>\n"
    } else {
        ""
    }
    // The book's CSS sits in its own block before the reader's, so the reader's !important rules
    // win. Only the title is escaped; bookCss, bodyAttributes and bodyHtml go in as given, and
    // bodyAttributes needs its own leading space.
    return """<!DOCTYPE html>
<html$rootAttributes>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>${escapeHtml(title)}</title>
<style>
$bookCss
</style>
<style>
html, body { background-color: ${palette.backgroundHex} !important; color: ${palette.textHex} !important; }
body { margin: 0; padding: 20px 18px 56px; font-family: $fontFamily !important; font-size: ${preferences.fontSizeSp}px !important; line-height: ${preferences.lineSpacing} !important; overflow-wrap: break-word; }
body *:not(a) { color: inherit !important; background-color: transparent !important; }
body *:not(pre):not(code):not(kbd):not(samp) { font-family: inherit !important; line-height: inherit !important; }
body a { color: ${palette.accentHex} !important; }
body blockquote { color: ${palette.mutedHex} !important; border-left: 3px solid ${palette.onSurfaceVariantHex}; margin-left: 0; padding-left: 12px; }
body pre, body code { background-color: ${palette.surfaceHex} !important; }
body hr { border: 0; border-top: 1px solid ${palette.onSurfaceVariantHex}; }
img, svg, video { max-width: 100% !important; height: auto !important; }
aside[epub\:type~="footnote"] { display: none; }
</style>
$scrollScript</head>
<body$bodyAttributes>
$bodyHtml
</body>
</html>
"""
}

/**
 * "&" goes first, so "<" becomes "&lt;" and not "&amp;lt;".
 */
internal fun escapeHtml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
