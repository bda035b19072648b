package app.docreader.data

/**
 * One titled part of a sectioned note.
 */
data class NoteSection(
    val title: String,
    val content: String,
)

data class ParsedNoteSections(val sections: List<NoteSection>)

// A sectioned note is plain text: each section starts with a line "=== Title ===".
private val sectionHeader = Regex("^=== (.+) ===$")

private const val DEFAULT_SECTION_TITLE = "Note"

/**
 * Splits a note into its sections. Text before the first header, or a note without headers,
 * becomes a section titled "Note"; an empty note has no sections.
 */
fun parseNoteSections(text: String): ParsedNoteSections {
    if (text.isEmpty()) return ParsedNoteSections(emptyList())
    val lines = text.split('\n')
    val sections = mutableListOf<NoteSection>()
    var title: String? = null
    val body = mutableListOf<String>()
    fun flush() {
        val content = body.joinToString("\n")
        // Untitled text is kept only when it is not blank; a titled section is kept even when
        // empty.
        if (title != null || content.isNotBlank()) sections += NoteSection(title ?: DEFAULT_SECTION_TITLE, content)
        body.clear()
    }
    for (line in lines) {
        val header = sectionHeader.matchEntire(line)
        if (header != null) {
            // The line break before a header belongs to the separator, not to the section above.
            if (title != null || body.isNotEmpty()) flush()
            title = header.groupValues[1]
        } else {
            body += line
        }
    }
    flush()
    return ParsedNoteSections(sections)
}

/**
 * Parsing the result gives the same sections back. An untitled "Note" section is written with a
 * header, and content holding a header-shaped line parses back as two sections.
 */
fun serializeNoteSections(sections: List<NoteSection>): String =
    sections.joinToString("\n") { "=== ${it.title} ===\n${it.content}" }

/**
 * Appends an empty section named "Section N" with the first N not taken.
 */
fun addNoteSection(sections: List<NoteSection>): List<NoteSection> {
    val taken = sections.map { it.title }.toSet()
    // Counting starts at size + 1, so lower numbers are not reused. Example: "Intro" and "Section
    // 3" start at 3, which is taken, so the new section is "Section 4".
    val number = generateSequence(sections.size + 1) { it + 1 }.first { "Section $it" !in taken }
    return sections + NoteSection("Section $number", "")
}

/**
 * Renames one section; the title is trimmed and kept on one line. A blank title or a bad index
 * leaves the list as it is.
 */
fun renameNoteSection(sections: List<NoteSection>, index: Int, title: String): List<NoteSection> {
    // For example, "  Part\n two " becomes "Part two".
    val cleanTitle = title.replace(Regex("\\s+"), " ").trim()
    if (cleanTitle.isEmpty() || index !in sections.indices) return sections
    return sections.mapIndexed { i, section -> if (i == index) section.copy(title = cleanTitle) else section }
}

/**
 * The index of the section with the given title, or 0 when there is none.
 */
fun resolveNoteSectionIndex(sections: List<NoteSection>, title: String?): Int =
    sections.indexOfFirst { it.title == title }.coerceAtLeast(0)
