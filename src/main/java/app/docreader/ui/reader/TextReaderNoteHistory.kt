/*
 * Keeps a note's text-field value, its undo and redo lists and its timestamp ranges in step as
 * edits arrive, and builds the string to save. updateNoteValue is the entry point: it drops text
 * changes on a read-only note, asks shouldRecordUndoCheckpoint whether to save the old value,
 * pushes it through addNoteHistoryState, clears redo, then shifts timestamp ranges and stores the
 * new value. The checkpoint time and length and the history order counter are shared across calls.
 */
package app.docreader.ui.reader

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import app.docreader.data.NoteSection
import app.docreader.data.serializeNoteSections
import app.docreader.ui.NoteHistoryEntry
import app.docreader.ui.NoteStyledRange
import app.docreader.ui.estimateNoteHistoryBytes
import app.docreader.ui.normalizeNoteStyledRanges
import app.docreader.ui.trimNoteHistories
import app.docreader.ui.updateTimestampRangesAfterEdit
import kotlin.math.abs

// Helpers of the reader screen that build note sections, undo history and edit checks; the screen
// passes its state in.

private fun noteSectionsWithCurrentText(
    text: String,
    sectionedNotesEnabled: Boolean,
    noteSections: List<NoteSection>,
    selectedNoteSectionIndex: MutableIntState,
    sectionText: String = text,
): List<NoteSection> {
    // With sections off there is nothing to rebuild, so the result is an empty list.
    if (!sectionedNotesEnabled) return emptyList()
    // An out-of-range index is clamped, so index 5 with three sections edits section 2; with no
    // sections lastIndex is -1, the clamp gives 0, and the placeholder section receives the text.
    val activeIndex = selectedNoteSectionIndex.intValue.coerceIn(0, noteSections.lastIndex.coerceAtLeast(0))
    return noteSections.ifEmpty { listOf(NoteSection(title = "Note", content = "")) }.mapIndexed { index, section ->
        if (index == activeIndex) section.copy(content = sectionText) else section
    }
}
internal fun persistedTextFor(
    text: String,
    sectionedNotesEnabled: Boolean,
    noteSections: List<NoteSection>,
    selectedNoteSectionIndex: MutableIntState,
    sectionText: String = text,
): String = if (sectionedNotesEnabled) {
    serializeNoteSections(noteSectionsWithCurrentText(text, sectionedNotesEnabled, noteSections, selectedNoteSectionIndex, sectionText))
} else sectionText
internal fun addNoteHistoryState(
    activeTimestampRanges: SnapshotStateList<NoteStyledRange>,
    redoHistory: SnapshotStateList<NoteHistoryEntry>,
    undoHistory: SnapshotStateList<NoteHistoryEntry>,
    noteHistoryOrder: MutableState<Long>,
    history: MutableList<NoteHistoryEntry>,
    value: TextFieldValue,
    timestampRanges: List<NoteStyledRange> = activeTimestampRanges.toList(),
) {
    // A value whose text matches the last entry is skipped, so cursor-only changes add no entries.
    if (history.lastOrNull()?.value?.text == value.text) return
    // Oversized values are dropped without any signal to the caller.
    if (estimateNoteHistoryBytes(value) > 131_072) return
    // The counter rises before use, so each new entry carries a higher order than every earlier
    // one in either list.
    noteHistoryOrder.value += 1L
    // Ranges are normalized against this value's own text length.
    history += NoteHistoryEntry(value, normalizeNoteStyledRanges(timestampRanges, value.text.length), noteHistoryOrder.value)
    trimNoteHistories(undoHistory, redoHistory)
}
private fun shouldRecordUndoCheckpoint(
    undoHistory: List<NoteHistoryEntry>,
    lastUndoCheckpointLength: MutableIntState,
    lastUndoCheckpointAt: MutableState<Long>,
    previousValue: TextFieldValue,
    nextValue: TextFieldValue,
    forceCheckpoint: Boolean,
): Boolean {
    if (forceCheckpoint) return true
    if (undoHistory.isEmpty()) return true
    // Values above the history size limit never become undo checkpoints.
    if (estimateNoteHistoryBytes(nextValue) > 131_072) return false
    val now = SystemClock.uptimeMillis()
    // This measures the change since the last checkpoint, not since the previous keystroke.
    val changedChars = abs(nextValue.text.length - lastUndoCheckpointLength.intValue)
    val insertedText = if (nextValue.text.length > previousValue.text.length) {
        // Inserted text is read from where the old selection began: old "ab" with the cursor at 2
        // and new "ab\nc" give inserted 2 and substring(2, 4) = "\nc".
        val start = minOf(previousValue.selection.start, previousValue.selection.end).coerceIn(0, nextValue.text.length)
        val inserted = nextValue.text.length - previousValue.text.length
        nextValue.text.substring(start, minOf(start + inserted, nextValue.text.length))
    } else ""
    val hasNewline = '\n' in insertedText
    val elapsed = now - lastUndoCheckpointAt.value
    // A checkpoint is taken once 1.2 s have passed, 512 or more characters have changed, or a
    // newline was typed; three letters typed within 0.5 s return false and merge into the last
    // checkpoint.
    return !(elapsed < 1_200L && changedChars < 512 && !hasNewline)
}
internal fun updateNoteValue(
    isEditable: Boolean,
    undoHistory: SnapshotStateList<NoteHistoryEntry>,
    activeTimestampRanges: SnapshotStateList<NoteStyledRange>,
    redoHistory: SnapshotStateList<NoteHistoryEntry>,
    noteValue: MutableState<TextFieldValue>,
    lastUndoCheckpointLength: MutableIntState,
    lastUndoCheckpointAt: MutableState<Long>,
    noteHistoryOrder: MutableState<Long>,
    noteEditedSinceOpen: MutableState<Boolean>,
    nextValue: TextFieldValue,
    recordUndo: Boolean = true,
    forceUndoCheckpoint: Boolean = false,
) {
    // On a read-only note, selection-only updates still pass.
    if (!isEditable && nextValue.text != noteValue.value.text) return
    if (recordUndo && nextValue.text != noteValue.value.text) {
        val shouldSnapshotBeforeChange = shouldRecordUndoCheckpoint(
            undoHistory,
            lastUndoCheckpointLength,
            lastUndoCheckpointAt,
            previousValue = noteValue.value,
            nextValue = nextValue,
            forceCheckpoint = forceUndoCheckpoint,
        )
        if (shouldSnapshotBeforeChange) {
            // The value before the change is saved, so undo returns to it.
            addNoteHistoryState(activeTimestampRanges, redoHistory, undoHistory, noteHistoryOrder, undoHistory, noteValue.value)
            lastUndoCheckpointAt.value = SystemClock.uptimeMillis()
            lastUndoCheckpointLength.intValue = noteValue.value.text.length
        }
        // Any recorded text edit clears redo, even when no checkpoint was taken.
        redoHistory.clear()
    }
    // Even with recordUndo off, text changes still shift ranges and mark the note edited.
    if (nextValue.text != noteValue.value.text) {
        updateTimestampRangesAfterEdit(activeTimestampRanges, noteValue.value.text, nextValue.text)
        noteEditedSinceOpen.value = true
    }
    noteValue.value = nextValue
}
