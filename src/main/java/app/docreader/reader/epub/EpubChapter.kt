/*
 * Describes one spine chapter: its display title, its extracted file and its path relative to the
 * extraction root, empty by default.
 */
package app.docreader.reader.epub

import java.io.File

data class EpubChapter(
    val title: String,
    val file: File,
    val archivePath: String = "",
)
