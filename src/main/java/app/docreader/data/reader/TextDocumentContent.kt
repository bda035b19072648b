/*
 * Carries a document's text and an optional title, which is null by default.
 */
package app.docreader.data.reader

data class TextDocumentContent(
    val text: String,
    val title: String? = null,
)
