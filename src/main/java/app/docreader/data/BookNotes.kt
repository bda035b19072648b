package app.docreader.data

enum class BookStatus { NOT_STARTED, READING, FINISHED }

/**
 * The note document kept for a book; the links are keyed by the book's uri string.
 */
data class BookNoteLink(
    val noteUriString: String,
    val noteTitle: String,
)

/**
 * Only the key counts; the link itself is not checked.
 */
fun hasBookNote(bookUriString: String, links: Map<String, BookNoteLink>): Boolean = links.containsKey(bookUriString)
