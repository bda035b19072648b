/*
 * These top-level functions read and write Compose state holders that the reader screen owns and
 * passes in, so all shared state lives with the caller. Switching, adding and renaming sections
 * follow one order: copy the editor text back into the current section, save the serialized
 * sections through saveDraftIfChanged, then load the next content and reset undo, redo and
 * timestamp ranges. saveDraftIfChanged is the single gate in front of onSaveText for the draft
 * paths and remembers the last text written. Undo and redo move entries between two stacks, and
 * each leave path clears saveOnDispose before anything else.
 */
package app.docreader.ui.reader

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.docreader.data.NoteSection
import app.docreader.data.addNoteSection
import app.docreader.data.renameNoteSection
import app.docreader.data.serializeNoteSections
import app.docreader.ui.NoteHistoryEntry
import app.docreader.ui.NoteStyledRange
import app.docreader.ui.findRecognizableTimestampRanges
import app.docreader.ui.replaceTimestampRanges

// Part of the reader screen's note-handling code: undo and redo of note edits,
// switching, adding and renaming note sections, search matches, and saving when the reader closes.
internal fun saveDraftIfChanged(
    isEditable: Boolean,
    sectionedNotesEnabled: Boolean,
    onSaveText: (String) -> Unit,
    latestPersistedText: State<String>,
    noteEditedSinceOpen: MutableState<Boolean>,
    noteStructureEditedSinceOpen: MutableState<Boolean>,
    lastAutosavedText: MutableState<String>,
    lastAutosaveAt: MutableState<Long>,
    textToSave: String = latestPersistedText.value,
) {
    // Read-only notes are never written.
    if (!isEditable) return
    // With sections on, a save needs an edit to the text or to the section structure since opening
    // or since the last switch, which clears both flags. Without sections only the duplicate check
    // below applies.
    if (sectionedNotesEnabled && !noteEditedSinceOpen.value && !noteStructureEditedSinceOpen.value) return
    // Skips repeated writes, e.g. switching between two sections twice with no typing serializes
    // the same text both times and saves only once.
    if (textToSave == lastAutosavedText.value) return

    // Both values are set before the callback runs; lastAutosavedText is what the check above
    // compares against on the next call.
    lastAutosaveAt.value = SystemClock.uptimeMillis()
    lastAutosavedText.value = textToSave
    onSaveText(textToSave)
}

/**
 * Called whenever the editor loads another section's text, so undo entries from the previous
 * section can never be restored into the new one.
 */
private fun resetNoteEditHistory(
    undoHistory: SnapshotStateList<NoteHistoryEntry>,
    redoHistory: SnapshotStateList<NoteHistoryEntry>,
    activeTimestampRanges: SnapshotStateList<NoteStyledRange>,
    noteHistoryOrder: MutableState<Long>,
    lastUndoCheckpointAt: MutableState<Long>,
    lastUndoCheckpointLength: MutableIntState,
    nextText: String,
) {
    undoHistory.clear()
    redoHistory.clear()
    noteHistoryOrder.value = 0L
    lastUndoCheckpointAt.value = 0L
    // The checkpoint baseline starts at the loaded text's length, e.g. 120 for a 120-character
    // section, rather than the length of the section just left.
    lastUndoCheckpointLength.intValue = nextText.length
    // Timestamp styling is rebuilt from a fresh scan of the new text, because the old ranges point
    // at offsets in the previous section.
    replaceTimestampRanges(
        target = activeTimestampRanges,
        ranges = findRecognizableTimestampRanges(nextText),
        textLength = nextText.length,
    )
}

private fun commitCurrentNoteSection(
    sectionedNotesEnabled: Boolean,
    noteSections: SnapshotStateList<NoteSection>,
    selectedNoteSectionIndex: MutableIntState,
    noteValue: MutableState<TextFieldValue>,
) {
    // Nothing to write into when sections are off or the list is empty.
    if (!sectionedNotesEnabled || noteSections.isEmpty()) return

    // A stale index is clamped, e.g. stored index 5 with 3 sections writes to index 2, and storing
    // 2 back keeps the selection pointing at the section that was written.
    val safeIndex = selectedNoteSectionIndex.intValue.coerceIn(0, noteSections.lastIndex)
    noteSections[safeIndex] = noteSections[safeIndex].copy(content = noteValue.value.text)
    selectedNoteSectionIndex.intValue = safeIndex
}

internal fun switchNoteSection(
    sectionedNotesEnabled: Boolean,
    noteSections: SnapshotStateList<NoteSection>,
    onNoteSectionSelected: (String) -> Unit,
    selectedNoteSectionIndex: MutableIntState,
    noteValue: MutableState<TextFieldValue>,
    isEditable: Boolean,
    onSaveText: (String) -> Unit,
    latestPersistedText: State<String>,
    noteEditedSinceOpen: MutableState<Boolean>,
    noteStructureEditedSinceOpen: MutableState<Boolean>,
    lastAutosavedText: MutableState<String>,
    lastAutosaveAt: MutableState<Long>,
    undoHistory: SnapshotStateList<NoteHistoryEntry>,
    redoHistory: SnapshotStateList<NoteHistoryEntry>,
    activeTimestampRanges: SnapshotStateList<NoteStyledRange>,
    noteHistoryOrder: MutableState<Long>,
    lastUndoCheckpointAt: MutableState<Long>,
    lastUndoCheckpointLength: MutableIntState,
    showNoteSectionPicker: MutableState<Boolean>,
    index: Int,
) {
    // An out-of-range target returns before committing or saving, so a bad index leaves every
    // piece of state unchanged.
    if (
        !sectionedNotesEnabled ||
        index !in noteSections.indices
    ) {
        return
    }

    // The commit must come before serializing below, otherwise the saved text would miss the
    // unsaved edits of the section being left.
    commitCurrentNoteSection(
        sectionedNotesEnabled = sectionedNotesEnabled,
        noteSections = noteSections,
        selectedNoteSectionIndex = selectedNoteSectionIndex,
        noteValue = noteValue,
    )
    // The serialized section list is saved instead of latestPersistedText, so the save holds the
    // content just committed.
    saveDraftIfChanged(
        isEditable = isEditable,
        sectionedNotesEnabled = sectionedNotesEnabled,
        onSaveText = onSaveText,
        latestPersistedText = latestPersistedText,
        noteEditedSinceOpen = noteEditedSinceOpen,
        noteStructureEditedSinceOpen = noteStructureEditedSinceOpen,
        lastAutosavedText = lastAutosavedText,
        lastAutosaveAt = lastAutosaveAt,
        textToSave = serializeNoteSections(noteSections),
    )
    // The index changes only after the old section has been committed and saved; reversing this
    // order would copy the old editor text into the new section.
    selectedNoteSectionIndex.intValue = index
    onNoteSectionSelected(noteSections[index].title)
    val nextText = noteSections[index].content
    // The cursor is collapsed at the end, e.g. a 42-character section gets TextRange(42).
    noteValue.value = TextFieldValue(
        text = nextText,
        selection = TextRange(nextText.length),
    )
    resetNoteEditHistory(
        undoHistory = undoHistory,
        redoHistory = redoHistory,
        activeTimestampRanges = activeTimestampRanges,
        noteHistoryOrder = noteHistoryOrder,
        lastUndoCheckpointAt = lastUndoCheckpointAt,
        lastUndoCheckpointLength = lastUndoCheckpointLength,
        nextText = nextText,
    )
    // Both flags are cleared so a later switch with no edits passes the check in
    // saveDraftIfChanged and writes nothing.
    noteEditedSinceOpen.value = false
    noteStructureEditedSinceOpen.value = false
    showNoteSectionPicker.value = false
}

internal fun addSectionAndSwitch(
    sectionedNotesEnabled: Boolean,
    noteSections: SnapshotStateList<NoteSection>,
    onNoteSectionSelected: (String) -> Unit,
    selectedNoteSectionIndex: MutableIntState,
    noteValue: MutableState<TextFieldValue>,
    isEditable: Boolean,
    onSaveText: (String) -> Unit,
    latestPersistedText: State<String>,
    noteEditedSinceOpen: MutableState<Boolean>,
    noteStructureEditedSinceOpen: MutableState<Boolean>,
    lastAutosavedText: MutableState<String>,
    lastAutosaveAt: MutableState<Long>,
    undoHistory: SnapshotStateList<NoteHistoryEntry>,
    redoHistory: SnapshotStateList<NoteHistoryEntry>,
    activeTimestampRanges: SnapshotStateList<NoteStyledRange>,
    noteHistoryOrder: MutableState<Long>,
    lastUndoCheckpointAt: MutableState<Long>,
    lastUndoCheckpointLength: MutableIntState,
    showNoteSectionPicker: MutableState<Boolean>,
) {
    // Unlike rename there is no empty-list check here; commitCurrentNoteSection returns on an
    // empty list by itself.
    if (!sectionedNotesEnabled) return

    commitCurrentNoteSection(
        sectionedNotesEnabled = sectionedNotesEnabled,
        noteSections = noteSections,
        selectedNoteSectionIndex = selectedNoteSectionIndex,
        noteValue = noteValue,
    )
    saveDraftIfChanged(
        isEditable = isEditable,
        sectionedNotesEnabled = sectionedNotesEnabled,
        onSaveText = onSaveText,
        latestPersistedText = latestPersistedText,
        noteEditedSinceOpen = noteEditedSinceOpen,
        noteStructureEditedSinceOpen = noteStructureEditedSinceOpen,
        lastAutosavedText = lastAutosavedText,
        lastAutosaveAt = lastAutosaveAt,
        textToSave = serializeNoteSections(noteSections),
    )

    // The new list replaces the contents of the same SnapshotStateList, so code holding this list
    // sees the change.
    val updatedSections = addNoteSection(noteSections)
    noteSections.clear()
    noteSections.addAll(updatedSections)
    // The new section is taken to be the last one; coerceAtLeast(0) keeps the index at 0 if the
    // list comes back empty.
    selectedNoteSectionIndex.intValue = noteSections.lastIndex.coerceAtLeast(0)
    // getOrNull plus orEmpty reports an empty title rather than throwing when no section exists at
    // the index.
    onNoteSectionSelected(noteSections.getOrNull(selectedNoteSectionIndex.intValue)?.title.orEmpty())
    // The editor starts empty for the new section, with the cursor at 0.
    noteValue.value = TextFieldValue("")
    resetNoteEditHistory(
        undoHistory = undoHistory,
        redoHistory = redoHistory,
        activeTimestampRanges = activeTimestampRanges,
        noteHistoryOrder = noteHistoryOrder,
        lastUndoCheckpointAt = lastUndoCheckpointAt,
        lastUndoCheckpointLength = lastUndoCheckpointLength,
        nextText = "",
    )
    noteEditedSinceOpen.value = false
    // Mark the structure as edited so the new section is saved right away.
    noteStructureEditedSinceOpen.value = true
    // Second save: noteEditedSinceOpen was just cleared, so only the structure flag set above lets
    // this call pass the sectioned-notes check and write the list that now holds the new section.
    saveDraftIfChanged(
        isEditable = isEditable,
        sectionedNotesEnabled = sectionedNotesEnabled,
        onSaveText = onSaveText,
        latestPersistedText = latestPersistedText,
        noteEditedSinceOpen = noteEditedSinceOpen,
        noteStructureEditedSinceOpen = noteStructureEditedSinceOpen,
        lastAutosavedText = lastAutosavedText,
        lastAutosaveAt = lastAutosaveAt,
        textToSave = serializeNoteSections(noteSections),
    )
    // Cleared after the save so a later switch without edits does not write again.
    noteStructureEditedSinceOpen.value = false
    showNoteSectionPicker.value = false
}

internal fun renameCurrentSection(
    sectionedNotesEnabled: Boolean,
    noteSections: SnapshotStateList<NoteSection>,
    onNoteSectionSelected: (String) -> Unit,
    renameSectionText: MutableState<String>,
    selectedNoteSectionIndex: MutableIntState,
    noteValue: MutableState<TextFieldValue>,
    noteStructureEditedSinceOpen: MutableState<Boolean>,
    isEditable: Boolean,
    onSaveText: (String) -> Unit,
    latestPersistedText: State<String>,
    noteEditedSinceOpen: MutableState<Boolean>,
    lastAutosavedText: MutableState<String>,
    lastAutosaveAt: MutableState<Long>,
    showRenameSection: MutableState<Boolean>,
) {
    if (!sectionedNotesEnabled || noteSections.isEmpty()) return
    // A title of only whitespace is rejected before anything is committed.
    if (renameSectionText.value.trim().isBlank()) return

    commitCurrentNoteSection(
        sectionedNotesEnabled = sectionedNotesEnabled,
        noteSections = noteSections,
        selectedNoteSectionIndex = selectedNoteSectionIndex,
        noteValue = noteValue,
    )

    // The same clamp as in commitCurrentNoteSection, which has already stored the clamped value,
    // so both indices agree.
    val safeIndex = selectedNoteSectionIndex.intValue.coerceIn(0, noteSections.lastIndex)
    val updatedSections = renameNoteSection(
        sections = noteSections,
        index = safeIndex,
        title = renameSectionText.value,
    )
    // Replaced in place for the same reason as when a section is added.
    noteSections.clear()
    noteSections.addAll(updatedSections)
    // Reports the renamed title; it reads the index that the commit clamped, which equals
    // safeIndex.
    onNoteSectionSelected(noteSections.getOrNull(selectedNoteSectionIndex.intValue)?.title.orEmpty())
    // A rename changes no note text, so without this flag saveDraftIfChanged would return early
    // when sections are on and nothing was typed.
    noteStructureEditedSinceOpen.value = true
    saveDraftIfChanged(
        isEditable = isEditable,
        sectionedNotesEnabled = sectionedNotesEnabled,
        onSaveText = onSaveText,
        latestPersistedText = latestPersistedText,
        noteEditedSinceOpen = noteEditedSinceOpen,
        noteStructureEditedSinceOpen = noteStructureEditedSinceOpen,
        lastAutosavedText = lastAutosavedText,
        lastAutosaveAt = lastAutosaveAt,
        textToSave = serializeNoteSections(noteSections),
    )
    // Reset after the save so the next switch does not treat the rename as a pending change.
    noteStructureEditedSinceOpen.value = false
    showRenameSection.value = false
}

internal fun selectNoteSearchMatch(
    noteSearchMatches: List<IntRange>,
    noteSearchIndex: MutableIntState,
    noteValue: MutableState<TextFieldValue>,
    isEditable: Boolean,
    undoHistory: SnapshotStateList<NoteHistoryEntry>,
    activeTimestampRanges: SnapshotStateList<NoteStyledRange>,
    redoHistory: SnapshotStateList<NoteHistoryEntry>,
    lastUndoCheckpointLength: MutableIntState,
    lastUndoCheckpointAt: MutableState<Long>,
    noteHistoryOrder: MutableState<Long>,
    noteEditedSinceOpen: MutableState<Boolean>,
    index: Int,
) {
    // With no matches there is nothing to select and the index is left as it was.
    if (noteSearchMatches.isEmpty()) return

    // Wrap the index so stepping past either end cycles through the matches.
    val safeIndex = ((index % noteSearchMatches.size) + noteSearchMatches.size) % noteSearchMatches.size
    // Example with 3 matches: index -1 gives ((-1 % 3) + 3) % 3 = 2, and index 3 gives 0.
    val range = noteSearchMatches[safeIndex]
    // The IntRange is inclusive while TextRange ends exclusively, so a match 4..7 becomes the
    // selection TextRange(4, 8) below.
    noteSearchIndex.intValue = safeIndex
    // recordUndo is false because this only moves the selection, so jumping between
    // matches does not fill the undo history.
    updateNoteValue(
        isEditable = isEditable,
        undoHistory = undoHistory,
        activeTimestampRanges = activeTimestampRanges,
        redoHistory = redoHistory,
        noteValue = noteValue,
        lastUndoCheckpointLength = lastUndoCheckpointLength,
        lastUndoCheckpointAt = lastUndoCheckpointAt,
        noteHistoryOrder = noteHistoryOrder,
        noteEditedSinceOpen = noteEditedSinceOpen,
        nextValue = noteValue.value.copy(
            selection = TextRange(range.first, range.last + 1),
        ),
        recordUndo = false,
    )
}

/**
 * Resets the query and the index to 0 so reopening search starts from an empty query and the first
 * match.
 */
internal fun closeNoteSearch(
    showNoteSearch: MutableState<Boolean>,
    noteSearchQuery: MutableState<String>,
    noteSearchIndex: MutableIntState,
) {
    showNoteSearch.value = false
    noteSearchQuery.value = ""
    noteSearchIndex.intValue = 0
}

internal fun undoNoteChange(
    undoHistory: SnapshotStateList<NoteHistoryEntry>,
    redoHistory: SnapshotStateList<NoteHistoryEntry>,
    activeTimestampRanges: SnapshotStateList<NoteStyledRange>,
    noteValue: MutableState<TextFieldValue>,
    noteHistoryOrder: MutableState<Long>,
) {
    // An empty undo stack makes this a no-op, leaving the redo stack unchanged.
    val previous = undoHistory.lastOrNull() ?: return
    undoHistory.removeAt(undoHistory.lastIndex)
    // The current value is pushed onto the redo stack before it is replaced; toList copies the
    // ranges because activeTimestampRanges is overwritten next.
    addNoteHistoryState(
        activeTimestampRanges = activeTimestampRanges,
        redoHistory = redoHistory,
        undoHistory = undoHistory,
        noteHistoryOrder = noteHistoryOrder,
        history = redoHistory,
        value = noteValue.value,
        timestampRanges = activeTimestampRanges.toList(),
    )
    // The restored ranges are bounded by the restored text's length, not the current one.
    replaceTimestampRanges(
        target = activeTimestampRanges,
        ranges = previous.timestampRanges,
        textLength = previous.value.text.length,
    )
    // The value is set after the ranges so both describe the same restored entry.
    noteValue.value = previous.value
}

internal fun redoNoteChange(
    redoHistory: SnapshotStateList<NoteHistoryEntry>,
    undoHistory: SnapshotStateList<NoteHistoryEntry>,
    activeTimestampRanges: SnapshotStateList<NoteStyledRange>,
    noteValue: MutableState<TextFieldValue>,
    noteHistoryOrder: MutableState<Long>,
) {
    // Mirror of undoNoteChange: the top redo entry is restored and the current state goes onto the
    // undo stack.
    val next = redoHistory.lastOrNull() ?: return
    redoHistory.removeAt(redoHistory.lastIndex)
    // Passes undoHistory as the target history, the reverse of undo.
    addNoteHistoryState(
        activeTimestampRanges = activeTimestampRanges,
        redoHistory = redoHistory,
        undoHistory = undoHistory,
        noteHistoryOrder = noteHistoryOrder,
        history = undoHistory,
        value = noteValue.value,
        timestampRanges = activeTimestampRanges.toList(),
    )
    replaceTimestampRanges(
        target = activeTimestampRanges,
        ranges = next.timestampRanges,
        textLength = next.value.text.length,
    )
    noteValue.value = next.value
}

internal fun saveAndLeave(
    isEditable: Boolean,
    onSaveProgress: (Float) -> Unit,
    currentScrollFraction: Float,
    onBack: () -> Unit,
    saveOnDispose: MutableState<Boolean>,
    latestPersistedText: State<String>,
    sectionedNotesEnabled: Boolean,
    onSaveText: (String) -> Unit,
    noteEditedSinceOpen: MutableState<Boolean>,
    noteStructureEditedSinceOpen: MutableState<Boolean>,
    lastAutosavedText: MutableState<String>,
    lastAutosaveAt: MutableState<Long>,
) {
    // Cleared before saving and navigating.
    saveOnDispose.value = false
    if (isEditable) {
        // Saves the latest persisted text; the duplicate and edit checks inside can still skip the
        // write.
        saveDraftIfChanged(
            isEditable = isEditable,
            sectionedNotesEnabled = sectionedNotesEnabled,
            onSaveText = onSaveText,
            latestPersistedText = latestPersistedText,
            noteEditedSinceOpen = noteEditedSinceOpen,
            noteStructureEditedSinceOpen = noteStructureEditedSinceOpen,
            lastAutosavedText = lastAutosavedText,
            lastAutosaveAt = lastAutosaveAt,
            textToSave = latestPersistedText.value,
        )
    }
    // The reading position is saved before onBack in both editable and read-only mode.
    onSaveProgress(currentScrollFraction)
    onBack()
}

internal fun discardNoteChangesAndLeave(
    screen: ReaderScreen.Text,
    onDiscardText: () -> Unit,
    isEditable: Boolean,
    onSaveText: (String) -> Unit,
    onSaveProgress: (Float) -> Unit,
    currentScrollFraction: Float,
    onBack: () -> Unit,
    saveOnDispose: MutableState<Boolean>,
    showSaveChangesPrompt: MutableState<Boolean>,
    latestPersistedText: State<String>,
) {
    saveOnDispose.value = false
    showSaveChangesPrompt.value = false
    // A note marked for deletion on discard is handed to onDiscardText, and this path neither
    // saves progress nor calls onBack.
    if (screen.deleteOnDiscard) {
        onDiscardText()
        return
    }
    // The text shown when the screen opened is written back only when it differs from the latest
    // persisted text, which undoes any autosaves made during the visit.
    if (isEditable && latestPersistedText.value != screen.initialText) {
        onSaveText(screen.initialText)
    }
    onSaveProgress(currentScrollFraction)
    onBack()
}

/**
 * Only hides the prompt, clears saveOnDispose and calls onDiscardText; unlike the other leave
 * paths it calls neither onSaveProgress nor onBack.
 */
internal fun confirmDiscardAndLeave(
    onDiscardText: () -> Unit,
    saveOnDispose: MutableState<Boolean>,
    showDiscardPrompt: MutableState<Boolean>,
) {
    saveOnDispose.value = false
    showDiscardPrompt.value = false
    onDiscardText()
}
