package app.docreader.reader.epub

import kotlin.text.Regex
import kotlin.text.RegexOption

private const val EpubArchiveFileName = "book.epub"
private const val EpubReadyMarkerName = ".areada_epub_ready_v2"
private const val EpubLogTag = "AreadaEpub"

/**
 * Group 1 captures the optional quote and backreference requires the same closing quote.
 */
internal val CssUrlRegex = Regex("url\\(\\s*(['\"]?)(.*?)\\1\\s*\\)", RegexOption.IGNORE_CASE)
/**
 * Captures the imported path, whether written bare-quoted or inside url().
 */
internal val CssImportRegex = Regex(
    "@import\\s+(?:url\\(\\s*)?['\"](.*?)['\"](?:\\s*\\))?\\s*;?",
    RegexOption.IGNORE_CASE,
)
