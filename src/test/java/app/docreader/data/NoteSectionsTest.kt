/*
 * Covers the plain-text note format, in which each section is a "=== title ===" line followed by
 * its body, and the helpers that add, rename and look up sections.
 */
package app.docreader.data

import org.junit.Assert.assertEquals
import org.junit.Test

class NoteSectionsTest {
    @Test
    fun sectionsSurviveSerializingAndParsing() {
        val sections = listOf(NoteSection("Part one", "line\n\nmore\n"), NoteSection("Empty", ""), NoteSection("Last", "end"))
        val text = serializeNoteSections(sections)
        // Sections are joined by one newline, so a body ending in a newline gives a blank line
        // before the next header and still round-trips.
        assertEquals("=== Part one ===\nline\n\nmore\n\n=== Empty ===\n\n=== Last ===\nend", text)
        assertEquals(sections, parseNoteSections(text).sections)
    }

    @Test
    fun aPlainNoteBecomesOneSectionAndTextBeforeTheFirstHeaderIsKept() {
        assertEquals(listOf(NoteSection("Note", "just text")), parseNoteSections("just text").sections)
        assertEquals(emptyList<NoteSection>(), parseNoteSections("").sections)
        assertEquals(
            listOf(NoteSection("Note", "intro"), NoteSection("Ideas", "x")),
            parseNoteSections("intro\n=== Ideas ===\nx").sections,
        )
    }

    @Test
    fun sectionsAreAddedWithAFreeNameRenamedAndFoundByTitle() {
        val added = addNoteSection(listOf(NoteSection("Section 2", "a")))
        // The new name takes the next free number: with only Section 2 present, the new section is
        // Section 3.
        assertEquals(NoteSection("Section 3", ""), added.last())
        val renamed = renameNoteSection(added, 1, "  New\ntitle ")
        assertEquals(listOf("Section 2", "New title"), renamed.map { it.title })
        // A blank title leaves the list unchanged.
        assertEquals(renamed, renameNoteSection(renamed, 1, "   "))
        assertEquals(1, resolveNoteSectionIndex(renamed, "New title"))
        // An unknown title falls back to index 0.
        assertEquals(0, resolveNoteSectionIndex(renamed, "Gone"))
    }
}
