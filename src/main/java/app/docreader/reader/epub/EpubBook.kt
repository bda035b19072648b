/*
 * Describes a parsed EPUB: its title, extraction directory, chapters in spine order and the copied
 * archive, if any.
 */
package app.docreader.reader.epub

import java.io.File

data class EpubBook(
    val title: String,
    val extractedRoot: File,
    val chapters: List<EpubChapter>,
    val archiveFile: File? = null,
)
