package app.docreader.ui.reader

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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

// State accessors of the reader screen, plus helpers that build note sections, undo history and edit checks.

private var TextReaderState.showSettings by mutableStateOf(false)
private var TextReaderState.showRename by mutableStateOf(false)
private var TextReaderState.showDiscardPrompt by mutableStateOf(false)
private var TextReaderState.showSaveChangesPrompt by mutableStateOf(false)
private var TextReaderState.renameText by mutableStateOf("")
private var TextReaderState.selectedNoteSectionIndex by mutableIntStateOf(0)
private var TextReaderState.showNoteSectionPicker by mutableStateOf(false)
private var TextReaderState.showRenameSection by mutableStateOf(false)
private var TextReaderState.renameSectionText by mutableStateOf("")
private var TextReaderState.noteValue by mutableStateOf(TextFieldValue(""))
private var TextReaderState.noteHistoryOrder by mutableStateOf(0L)
private var TextReaderState.lastUndoCheckpointAt by mutableStateOf(0L)
private var TextReaderState.lastUndoCheckpointLength by mutableIntStateOf(0)
private var TextReaderState.showNoteSearch by mutableStateOf(false)
private var TextReaderState.lastTimestampInsertMs by mutableStateOf(0L)
private var TextReaderState.noteSearchQuery by mutableStateOf("")
private var TextReaderState.noteSearchIndex by mutableIntStateOf(0)
private var TextReaderState.saveOnDispose by mutableStateOf(true)
private var TextReaderState.noteEditedSinceOpen by mutableStateOf(false)
private var TextReaderState.noteStructureEditedSinceOpen by mutableStateOf(false)
private var TextReaderState.editorHeightPx by mutableIntStateOf(0)
private var TextReaderState.lastAutosaveAt by mutableStateOf(0L)
private var TextReaderState.lastAutosavedText by mutableStateOf("")
private val TextReaderState.noteSections get() = currentDocumentDraft.noteSections
private val TextReaderState.latestPersistedText: String
    @Composable get() = rememberUpdatedState(currentDocumentDraft.text).value
private val TextReaderState.latestScrollFraction: Float
    @Composable get() = rememberUpdatedState(currentDocumentDraft.scrollFraction).value
private val TextReaderState.shouldSaveOnDispose: Boolean
    @Composable get() = rememberUpdatedState(saveOnDispose && context != null).value
private fun TextReaderState.noteSectionsWithCurrentText(sectionText: String = text): List<NoteSection> {
    if (!sectionedNotesEnabled) return emptyList()
    // Clamps a stale section index into range; with no sections it resolves to 0, which matches
    // the single placeholder section created below.
    val activeIndex = selectedNoteSectionIndex.coerceIn(0, noteSections.lastIndex.coerceAtLeast(0))
    return noteSections.ifEmpty { listOf(NoteSection(title = "Note", content = "")) }.mapIndexed { index, section ->
        if (index == activeIndex) section.copy(content = sectionText) else section
    }
}
private fun TextReaderState.persistedTextFor(sectionText: String = text): String =
    if (sectionedNotesEnabled) serializeNoteSections(noteSectionsWithCurrentText(sectionText)) else sectionText
private fun TextReaderState.addNoteHistoryState(
    history: MutableList<NoteHistoryEntry>,
    value: TextFieldValue,
    timestampRanges: List<NoteStyledRange> = activeTimestampRanges.toList(),
) {
    // Consecutive entries with identical text are skipped, so undo never steps through a no-op.
    if (history.lastOrNull()?.value?.text == value.text) return
    // Oversized values are dropped silently rather than stored, matching the limit used when
    // deciding checkpoints.
    if (estimateNoteHistoryBytes(value) > 131_072) return
    noteHistoryOrder += 1L
    history += NoteHistoryEntry(value, normalizeNoteStyledRanges(timestampRanges, value.text.length), noteHistoryOrder)
    // Trims both stacks together after each push, since they share one size budget.
    trimNoteHistories(undoHistory, redoHistory)
}
private fun TextReaderState.shouldRecordUndoCheckpoint(
    previousValue: TextFieldValue,
    nextValue: TextFieldValue,
    forceCheckpoint: Boolean,
): Boolean {
    if (forceCheckpoint) return true
    // With no undo history yet, the first edit always saves the pre-edit state, so there is always
    // something to undo to.
    if (undoHistory.isEmpty()) return true
    // Values above the history size limit never become undo checkpoints.
    if (estimateNoteHistoryBytes(nextValue) > 131_072) return false
    val now = SystemClock.uptimeMillis()
    // Measured against the length at the last checkpoint, not the previous keystroke, so many
    // small edits still add up toward the 512 limit.
    val changedChars = abs(nextValue.text.length - lastUndoCheckpointLength)
    val insertedText = if (nextValue.text.length > previousValue.text.length) {
        // The inserted run is taken to start at the old selection's lower end, clamped to the new
        // text, so a stale selection cannot index past the end.
        val start = minOf(previousValue.selection.start, previousValue.selection.end).coerceIn(0, nextValue.text.length)
        val inserted = nextValue.text.length - previousValue.text.length
        nextValue.text.substring(start, minOf(start + inserted, nextValue.text.length))
    } else ""
    val hasNewline = '\n' in insertedText
    val elapsed = now - lastUndoCheckpointAt
    // Coalesce edits into one checkpoint while all three hold: under 1.2 s since the last one,
    // under 512 chars of net length change, and no newline typed. For example, 40 chars typed 800
    // ms after a checkpoint merge; pasting a line break starts a new step.
    return !(elapsed < 1_200L && changedChars < 512 && !hasNewline)
}
private fun TextReaderState.updateNoteValue(
    nextValue: TextFieldValue,
    recordUndo: Boolean = true,
    forceUndoCheckpoint: Boolean = false,
) {
    // Read-only mode still accepts selection and cursor moves; only text changes are rejected.
    if (!isEditable && nextValue.text != noteValue.text) return
    if (recordUndo && nextValue.text != noteValue.text) {
        val shouldSnapshotBeforeChange = shouldRecordUndoCheckpoint(
            previousValue = noteValue,
            nextValue = nextValue,
            forceCheckpoint = forceUndoCheckpoint,
        )
        if (shouldSnapshotBeforeChange) {
            // The snapshot is the value before the change, so undo restores the text as it was
            // when the burst began.
            addNoteHistoryState(undoHistory, noteValue)
            lastUndoCheckpointAt = SystemClock.uptimeMillis()
            lastUndoCheckpointLength = noteValue.text.length
        }
        // Any recorded edit invalidates the redo stack, even if this edit is merged into an
        // existing checkpoint.
        redoHistory.clear()
    }
    if (nextValue.text != noteValue.text) {
        // Timestamp ranges are shifted from the old text to the new one before noteValue is
        // replaced, since the update needs both texts.
        updateTimestampRangesAfterEdit(activeTimestampRanges, noteValue.text, nextValue.text)
        noteEditedSinceOpen = true
    }
    noteValue = nextValue
}
