package app.docreader.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Text helpers of the note editor: timestamps, highlight ranges, search matches and the undo/redo
// history budget.

/** A highlighted span of the note text, [start] inclusive to [endExclusive] exclusive. */
data class NoteStyledRange(
    val start: Int,
    val endExclusive: Int,
)

/** One undo or redo state: the editor value, its timestamp highlights and a push order shared by both stacks. */
data class NoteHistoryEntry(
    val value: TextFieldValue,
    val timestampRanges: List<NoteStyledRange>,
    val order: Long,
)

/** Holds the editor's last text layout without making layout passes recompose the screen. */
class NoteTextLayoutRef {
    /**
     * A plain var rather than snapshot state, so storing each new layout here never triggers
     * recomposition.
     */
    var value: TextLayoutResult? = null
}

/**
 * The regex below matches exactly this shape. If the pattern changes, the regex must change with
 * it, or newly inserted timestamps stop being highlighted.
 */
private const val NOTE_TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm"

// Digits are ASCII whatever the app language, so inserted timestamps stay recognizable.
private val noteTimestampFormatter = DateTimeFormatter.ofPattern(NOTE_TIMESTAMP_PATTERN, Locale.ROOT)

// A timestamp as formatNoteTimestamp writes it, at the start of a line, followed by a space, a line
// break or the end of the text. The space the editor inserts after it belongs to the range.
private val recognizableTimestampRegex = Regex(
    "(?m)^\\d{4}-(?:0[1-9]|1[0-2])-(?:0[1-9]|[12]\\d|3[01]) (?:[01]\\d|2[0-3]):[0-5]\\d(?: |$)",
)

/** The current local time as the note editor inserts it, for example "2024-05-01 14:30". */
fun formatNoteTimestamp(now: LocalDateTime = LocalDateTime.now()): String =
    noteTimestampFormatter.format(now)

/**
 * Turns each inclusive match range into an exclusive end. For "2024-05-01 14:30 note" at offset 0
 * the range is 0 until 17, and it includes the trailing space.
 */
fun findRecognizableTimestampRanges(text: String): List<NoteStyledRange> =
    recognizableTimestampRegex.findAll(text)
        .map { NoteStyledRange(it.range.first, it.range.last + 1) }
        .toList()

/**
 * Clamps ranges into a text of [textLength] characters, drops empty ones, and returns them sorted
 * with overlapping ranges merged.
 */
fun normalizeNoteStyledRanges(ranges: List<NoteStyledRange>, textLength: Int): List<NoteStyledRange> {
    // A negative length counts as an empty text, so every range is then clamped to empty and
    // dropped.
    val length = textLength.coerceAtLeast(0)
    // Sorting by start lets one pass do the merge, because a range can only overlap the last
    // merged range.
    val clamped = ranges
        .map { NoteStyledRange(it.start.coerceIn(0, length), it.endExclusive.coerceIn(0, length)) }
        .filter { it.endExclusive > it.start }
        .sortedBy { it.start }
    val merged = ArrayList<NoteStyledRange>(clamped.size)
    for (range in clamped) {
        val last = merged.lastOrNull()
        // Only true overlaps merge. Ranges that merely touch stay separate: 0..5 and 3..8 become
        // 0..8, but 0..5 and 5..8 stay two ranges.
        if (last != null && range.start < last.endExclusive) {
            merged[merged.lastIndex] = last.copy(endExclusive = maxOf(last.endExclusive, range.endExclusive))
        } else {
            merged += range
        }
    }
    return merged
}

/** Replaces the contents of [target] with [ranges] normalized for a text of [textLength] characters. */
fun replaceTimestampRanges(
    target: MutableList<NoteStyledRange>,
    ranges: List<NoteStyledRange>,
    textLength: Int,
) {
    val normalized = normalizeNoteStyledRanges(ranges, textLength)
    // An equal list is left as it is, so no clear-and-refill happens.
    if (target == normalized) return
    target.clear()
    target.addAll(normalized)
}

/**
 * Moves the ranges of [oldText] onto [newText]. The edit is the span between the common prefix
 * and the common suffix of both texts: ranges before it stay, ranges after it shift by the length
 * change, and ranges the edit touches are dropped because their timestamp is no longer intact.
 */
fun updateTimestampRangesAfterEdit(
    ranges: MutableList<NoteStyledRange>,
    oldText: String,
    newText: String,
) {
    // An empty list or an unchanged text needs no work.
    if (ranges.isEmpty() || oldText == newText) return
    val maxCommon = minOf(oldText.length, newText.length)
    var prefix = 0
    while (prefix < maxCommon && oldText[prefix] == newText[prefix]) prefix++
    var suffix = 0
    // Capping the suffix at maxCommon - prefix keeps it from overlapping the prefix. For "ab" ->
    // "aab", prefix is 1, suffix is 1, and the old edit span is the empty 1 until 1.
    while (
        suffix < maxCommon - prefix &&
        oldText[oldText.length - 1 - suffix] == newText[newText.length - 1 - suffix]
    ) {
        suffix++
    }
    val oldEditEnd = oldText.length - suffix
    val delta = newText.length - oldText.length
    val updated = ranges.mapNotNull { range ->
        when {
            // A range ending exactly where the edit starts is kept, and one starting exactly where
            // it ends is shifted. Typing right after a timestamp at offset 17 therefore keeps the
            // range 0 until 17.
            range.endExclusive <= prefix -> range
            range.start >= oldEditEnd -> NoteStyledRange(range.start + delta, range.endExclusive + delta)
            else -> null
        }
    }
    // Normalizing against the new length re-sorts and merges the shifted ranges and clamps them
    // into the new text.
    replaceTimestampRanges(ranges, updated, newText.length)
}

/**
 * Every case-insensitive occurrence of [query] in [text], left to right and not overlapping, as
 * inclusive index ranges. A blank query matches nothing.
 */
fun findTextMatches(text: String, query: String): List<IntRange> {
    // The blank check also keeps an empty query from matching at every index.
    if (query.isBlank() || query.length > text.length) return emptyList()
    val matches = ArrayList<IntRange>()
    var from = 0
    while (from <= text.length - query.length) {
        val index = text.indexOf(query, from, ignoreCase = true)
        if (index < 0) break
        // This range is inclusive, unlike NoteStyledRange, so callers add 1 to get an exclusive
        // end.
        matches += index until index + query.length
        // Resuming after the whole match keeps matches from overlapping: "aaa" searched for "aa"
        // gives only 0..1.
        from = index + query.length
    }
    return matches
}

// Bytes of bookkeeping counted for each history entry on top of its text.
private const val NOTE_HISTORY_ENTRY_OVERHEAD_BYTES = 64
private const val NOTE_HISTORY_RANGE_BYTES = 16

// The undo and redo stacks share one budget: at most this many entries and bytes together.
private const val MAX_NOTE_HISTORY_ENTRIES = 100
/**
 * Whichever limit is reached first causes trimming. 2 MiB by this estimate is about a million
 * characters of text across all entries.
 */
private const val MAX_NOTE_HISTORY_BYTES = 2 * 1024 * 1024

/** Approximate memory an editor value takes in the history: two bytes per UTF-16 char plus overhead. */
fun estimateNoteHistoryBytes(value: TextFieldValue): Int =
    value.text.length * 2 + NOTE_HISTORY_ENTRY_OVERHEAD_BYTES

/**
 * Each highlight range adds a fixed charge on top of the value's own estimate.
 */
private fun estimateNoteHistoryBytes(entry: NoteHistoryEntry): Int =
    estimateNoteHistoryBytes(entry.value) + entry.timestampRanges.size * NOTE_HISTORY_RANGE_BYTES

/**
 * Drops the oldest entries (lowest order) of the two stacks until together they fit the shared
 * entry and byte budget. Each stack holds its entries oldest first.
 */
fun trimNoteHistories(
    undoHistory: MutableList<NoteHistoryEntry>,
    redoHistory: MutableList<NoteHistoryEntry>,
) {
    var count = undoHistory.size + redoHistory.size
    var bytes = undoHistory.sumOf { estimateNoteHistoryBytes(it) } + redoHistory.sumOf { estimateNoteHistoryBytes(it) }
    // count > 0 ends the loop once both stacks are empty.
    while (count > 0 && (count > MAX_NOTE_HISTORY_ENTRIES || bytes > MAX_NOTE_HISTORY_BYTES)) {
        val oldestUndo = undoHistory.firstOrNull()
        val oldestRedo = redoHistory.firstOrNull()
        val from = when {
            oldestUndo == null -> redoHistory
            oldestRedo == null -> undoHistory
            // Orders are shared by both stacks, so the lower one is the older state wherever it
            // sits. On a tie, undo loses its entry.
            oldestRedo.order < oldestUndo.order -> redoHistory
            else -> undoHistory
        }
        // Subtracts the removed entry's own estimate, so the total never has to be summed again.
        bytes -= estimateNoteHistoryBytes(from.removeAt(0))
        count--
    }
}

/**
 * Draws the note with timestamp highlights, search match highlights and a stronger highlight on
 * the current match. Offsets are unchanged, so the mapping is the identity.
 */
class NoteTextVisualTransformation(
    private val timestampBackground: Color,
    private val searchMatchBackground: Color,
    private val currentSearchMatchBackground: Color,
    private val timestampRanges: List<NoteStyledRange>,
    private val searchMatches: List<IntRange>,
    private val currentSearchMatch: IntRange?,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val length = text.length
        val styled = AnnotatedString.Builder(text).apply {
            for (range in timestampRanges) {
                addBackground(timestampBackground, range.start, range.endExclusive, length)
            }
            for (match in searchMatches) {
                addBackground(searchMatchBackground, match.first, match.last + 1, length)
            }
            // Added after the plain match highlights, so on the same span the current-match style
            // is the one applied last.
            currentSearchMatch?.let { addBackground(currentSearchMatchBackground, it.first, it.last + 1, length) }
        }.toAnnotatedString()
        // The identity mapping holds only because styling adds or removes no characters.
        return TransformedText(styled, OffsetMapping.Identity)
    }

    // Ranges computed for an older text are clamped rather than trusted.
    private fun AnnotatedString.Builder.addBackground(color: Color, start: Int, end: Int, length: Int) {
        val safeStart = start.coerceIn(0, length)
        val safeEnd = end.coerceIn(0, length)
        // A range that is empty or inverted after clamping adds no style.
        if (safeEnd > safeStart) addStyle(SpanStyle(background = color), safeStart, safeEnd)
    }
}
