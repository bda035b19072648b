package app.docreader.reader.fb2

/**
 * One section of the main body as HTML; images are inlined as data URIs.
 */
data class Fb2Chapter(
    val title: String,
    val html: String,
)

/**
 * A parsed FB2 book; notes hold the plain text of each note section by its id.
 */
data class Fb2Book(
    val title: String,
    val chapters: List<Fb2Chapter>,
    val notes: Map<String, String>,
)
