/*
 * Tests the pure text helpers behind the note editor. These cover timestamp formatting and
 * recognition, replacing a list of styled ranges, moving ranges after an edit, case-insensitive
 * search, and cutting undo and redo histories down to one shared budget. Each test calls the
 * helpers directly on strings and lists, with no UI.
 */
package app.docreader.ui

import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class NoteEditorTextTest {

    @Test
    fun insertedTimestampsAreRecognizedAtLineStartOnly() {
        // Each field is zero-padded, so 9:07 comes out as "09:07".
        val stamp = formatNoteTimestamp(LocalDateTime.of(2024, 5, 1, 9, 7))
        assertEquals("2024-05-01 09:07", stamp)
        // As the editor inserts it: own line, one space after; the space belongs to the range.
        val text = "intro\n$stamp \nmet on $stamp at noon\n2024-13-01 10:00 \n$stamp"
        // "intro\n" is 6 characters long, so the first stamp and its space span 6 to 23. The stamp
        // after "met on " is not at a line start, the month 13 line is no valid date, and the last
        // stamp has no space after it, so its range is its 16 characters only.
        assertEquals(
            listOf(NoteStyledRange(6, 23), NoteStyledRange(text.length - 16, text.length)),
            findRecognizableTimestampRanges(text),
        )
        val target = mutableListOf(NoteStyledRange(0, 1))
        // With a text length of 10, (8,20) is cut to (8,10), (2,5) and (4,6) merge into (2,6), and
        // the empty (7,7) is dropped. The old (0,1) is replaced rather than kept.
        replaceTimestampRanges(target, listOf(NoteStyledRange(8, 20), NoteStyledRange(2, 5), NoteStyledRange(4, 6), NoteStyledRange(7, 7)), 10)
        assertEquals(listOf(NoteStyledRange(2, 6), NoteStyledRange(8, 10)), target)
    }

    @Test
    fun rangesShiftAfterAnEditAndDropWhenTheEditTouchesThem() {
        // "ab\n" is 3 characters long, so the first stamp and its space span 3 to 20. The second
        // starts 19 characters later and spans 22 to 39. The "ZZ" prefix moves both by 2.
        val old = "ab\n2024-05-01 09:07 x\n2024-05-02 10:00 y"
        val ranges = findRecognizableTimestampRanges(old).toMutableList()
        updateTimestampRangesAfterEdit(ranges, old, "ZZ$old")
        assertEquals(listOf(NoteStyledRange(5, 22), NoteStyledRange(24, 41)), ranges)
        // The edit falls inside the first range, so that range is dropped. The text is one
        // character shorter, so the second range moves from 24 to 23.
        val typed = "ZZ$old".replace("09:07", "09:7")
        updateTimestampRangesAfterEdit(ranges, "ZZ$old", typed)
        assertEquals(listOf(NoteStyledRange(23, 40)), ranges)
        // Text appended after the last range leaves every range unchanged.
        updateTimestampRangesAfterEdit(ranges, typed, "${typed}yy")
        assertEquals(listOf(NoteStyledRange(23, 40)), ranges)
    }

    @Test
    fun textMatchesIgnoreCaseDoNotOverlapAndNeedAQuery() {
        // The ranges are inclusive. "Aa" at 0..1 is consumed before 1..2 can match, and the next
        // matches are "aA" at 2..3 and "aa" at 6..7.
        assertEquals(listOf(0..1, 2..3, 6..7), findTextMatches("AaaA baa", "aa"))
        // A query of blanks only gives no matches, and so does a query longer than the text.
        assertEquals(emptyList<IntRange>(), findTextMatches("some text", "  "))
        assertEquals(emptyList<IntRange>(), findTextMatches("ab", "abc"))
    }

    @Test
    fun historiesShareOneBudgetAndLoseTheirOldestEntriesFirst() {
        fun entry(order: Long, chars: Int = 1) = NoteHistoryEntry(TextFieldValue("x".repeat(chars)), emptyList(), order)
        // The undo stack holds 98 entries, orders 1 to 99 without 5, and the redo stack holds 3.
        val undo = (1L..99L).filter { it != 5L }.map { entry(it) }.toMutableList()
        val redo = mutableListOf(entry(5), entry(100), entry(101))
        trimNoteHistories(undo, redo)
        // 101 entries against a budget of 100: order 1 goes, from the undo stack.
        assertEquals(2L, undo.first().order)
        // Order 5 stays on the redo stack, because only the single lowest order overall is
        // removed.
        assertEquals(listOf(5L, 100L, 101L), redo.map { it.order })

        val big = 60_000
        val bigUndo = mutableListOf(entry(2, big), entry(3, big), entry(4, big))
        val bigRedo = (listOf(1L) + (11L..25L)).map { entry(it, big) }.toMutableList()
        // 19 entries of about 120 KB exceed the 2 MiB budget by two: the lowest orders go, one from each stack.
        trimNoteHistories(bigUndo, bigRedo)
        // Orders 1 and 2 are the lowest of all 19, so redo loses order 1 and undo loses order 2.
        assertEquals(listOf(3L, 4L), bigUndo.map { it.order })
        assertEquals((11L..25L).toList(), bigRedo.map { it.order })
    }
}
