package app.docreader.reader.epub

/**
 * Chapter HTML with the base URL used to resolve its relative links.
 */
data class RenderedChapter(
    val title: String,
    val baseUrl: String,
    val html: String,
)
