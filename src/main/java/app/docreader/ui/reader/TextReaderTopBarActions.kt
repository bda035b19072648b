/*
 * Implements the top-bar actions of the text reader screen and the handlers they and the rest of
 * the reader call. Leaving either raises a save or discard prompt, or records the scroll fraction
 * and calls onBack. Timestamp insertion rewrites the note's TextFieldValue through updateNoteValue
 * and then records where the timestamp landed. Callers own all state, passing it in as
 * MutableState, MutableIntState or SnapshotStateList, so these functions only read and flip it.
 * The composable row places Search, an editable-only Save button, Bookmark and Settings in that
 * order.
 */
package app.docreader.ui.reader

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.docreader.R
import app.docreader.ui.NoteHistoryEntry
import app.docreader.ui.NoteStyledRange
import app.docreader.ui.formatNoteTimestamp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceIn
import android.os.SystemClock
import androidx.compose.ui.graphics.Color

/**
 * Only editable notes whose persisted text differs from screen.initialText stop here and raise the
 * save prompt. Otherwise saveOnDispose is cleared, progress is saved and onBack runs, in that
 * order.
 */
internal fun requestBackFromNote(
    isEditable: Boolean,
    screen: ReaderScreen.Text,
    onSaveProgress: (Float) -> Unit,
    currentScrollFraction: Float,
    onBack: () -> Unit,
    latestPersistedText: State<String>,
    showSaveChangesPrompt: MutableState<Boolean>,
    saveOnDispose: MutableState<Boolean>
) {
    // Read-only screens skip the text comparison entirely, so they always fall through to leaving.
    if (isEditable && latestPersistedText.value != screen.initialText) {
        showSaveChangesPrompt.value = true
        return
    }
    saveOnDispose.value = false
    onSaveProgress(currentScrollFraction)
    onBack()
}

/**
 * For editable notes this only raises the discard prompt: nothing is saved and onBack is not
 * called. For read-only screens it takes the same exit path as requestBackFromNote.
 */
internal fun discardAndLeave(
    isEditable: Boolean,
    onSaveProgress: (Float) -> Unit,
    currentScrollFraction: Float,
    onBack: () -> Unit,
    showDiscardPrompt: MutableState<Boolean>,
    saveOnDispose: MutableState<Boolean>
) {
    if (isEditable) {
        showDiscardPrompt.value = true
    } else {
        saveOnDispose.value = false
        onSaveProgress(currentScrollFraction)
        onBack()
    }
}

internal fun insertTimestamp(
    isEditable: Boolean,
    activeTimestampRanges: SnapshotStateList<NoteStyledRange>,
    lastTimestampInsertMs: MutableState<Long>,
    noteValue: MutableState<TextFieldValue>,
    undoHistory: SnapshotStateList<NoteHistoryEntry>,
    redoHistory: SnapshotStateList<NoteHistoryEntry>,
    lastUndoCheckpointLength: MutableIntState,
    lastUndoCheckpointAt: MutableState<Long>,
    noteHistoryOrder: MutableState<Long>,
    noteEditedSinceOpen: MutableState<Boolean>
) {
    if (!isEditable) return
    // uptimeMillis is monotonic, so changing the wall clock cannot defeat or trigger the throttle
    // below.
    val nowMs = SystemClock.uptimeMillis()
    // Ignore repeated inserts that arrive within 200 ms of the previous one
    if (nowMs - lastTimestampInsertMs.value < 200) return
    // The time is recorded only after the throttle check passes, so a rejected tap does not extend
    // the window.
    lastTimestampInsertMs.value = nowMs

    val timestamp = formatNoteTimestamp()
    val current = noteValue.value
    // A reversed selection is normalized and both ends are clamped into the text. For example,
    // selection (5, 2) on 4-character text gives start 2 and end 4.
    val selectionStart = min(current.selection.start, current.selection.end).coerceIn(0, current.text.length)
    val selectionEnd = max(current.selection.start, current.selection.end).coerceIn(0, current.text.length)

    // Newlines are added only where the neighbouring character is not already one, and never at
    // the start or end of the text. For example, with the caret at 2 in "abcd", both 'b' and 'c'
    // are neighbours, so both newlines are added.
    val leadingNewline = if (selectionStart > 0 && current.text.getOrNull(selectionStart - 1) != '\n') "\n" else ""
    val trailingNewline = if (selectionEnd < current.text.length && current.text.getOrNull(selectionEnd) != '\n') "\n" else ""
    val insertedText = "$leadingNewline$timestamp $trailingNewline"
    // The styled span starts after any leading newline and, through the +1, includes the trailing
    // space. With caret 2 and a 16-character timestamp, the span is 3 to 20.
    val timestampStart = selectionStart + leadingNewline.length
    val timestampEnd = timestampStart + timestamp.length + 1
    // Any selected text between selectionStart and selectionEnd is replaced by insertedText.
    val updatedText = buildString {
        append(current.text.substring(0, selectionStart))
        append(insertedText)
        append(current.text.substring(selectionEnd))
    }
    // The caret collapses just past the inserted block. In the example above, 1 + 16 + 1 + 1 = 19
    // characters are inserted, which puts the caret at 21.
    val updatedValue = TextFieldValue(
        text = updatedText,
        selection = TextRange(selectionStart + insertedText.length)
    )

    // The change goes through updateNoteValue with the same history lists as ordinary edits, with
    // forceUndoCheckpoint set to true.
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
        nextValue = updatedValue,
        forceUndoCheckpoint = true
    )

    // The range is appended after updateNoteValue returns, and its offsets refer to updatedText.
    activeTimestampRanges.add(
        NoteStyledRange(
            start = timestampStart,
            endExclusive = timestampEnd
        )
    )
}

/**
 * The new name is passed together with the latest persisted text, and the dialog is hidden only
 * after onRenameText returns.
 */
internal fun confirmRename(
    onRenameText: (String, String) -> Unit,
    renameText: MutableState<String>,
    latestPersistedText: State<String>,
    showRename: MutableState<Boolean>
) {
    onRenameText(renameText.value, latestPersistedText.value)
    showRename.value = false
}

/**
 * Each call launches a separate coroutine, and nothing here cancels a scroll that is still
 * running.
 */
internal fun launchEditorScrollUp(
    coroutineScope: CoroutineScope,
    scrollState: ScrollState,
    editorHeightPx: MutableIntState
) {
    coroutineScope.launch(block = ScrollTextPageUpTask(scrollState, editorHeightPx))
}

/**
 * Mirrors launchEditorScrollUp with the page-down task, launching a new coroutine on every call.
 */
internal fun launchEditorScrollDown(
    coroutineScope: CoroutineScope,
    scrollState: ScrollState,
    editorHeightPx: MutableIntState
) {
    coroutineScope.launch(block = ScrollTextPageDownTask(scrollState, editorHeightPx))
}

@Composable
internal fun RowScope.topBarActions(
    showNoteSearch: MutableState<Boolean>,
    isEditable: Boolean,
    saveOnDispose: MutableState<Boolean>,
    latestPersistedText: State<String>,
    sectionedNotesEnabled: Boolean,
    noteEditedSinceOpen: MutableState<Boolean>,
    noteStructureEditedSinceOpen: MutableState<Boolean>,
    lastAutosavedText: MutableState<String>,
    lastAutosaveAt: MutableState<Long>,
    onSaveText: (String) -> Unit,
    onSaveProgress: (Float) -> Unit,
    currentScrollFraction: Float,
    onBack: () -> Unit,
    onToggleBookmark: (Float) -> Unit,
    showSettings: MutableState<Boolean>,
    textColor: Color,
    currentBookmarked: Boolean
) {
    IconButton(onClick = { showNoteSearch.value = true }) {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = if (isEditable) {
                stringResource(R.string.search_note)
            } else {
                stringResource(R.string.search_document)
            },
            tint = textColor
        )
    }
    if (isEditable) {
        // The remembered click handler is whatever SaveTextAndLeave returns. Because
        // currentScrollFraction is a key, the handler is rebuilt whenever scrolling changes it, so
        // a click uses the current fraction.
        val onSaveClick = remember(
            saveOnDispose,
            isEditable,
            latestPersistedText,
            sectionedNotesEnabled,
            noteEditedSinceOpen,
            noteStructureEditedSinceOpen,
            lastAutosavedText,
            lastAutosaveAt,
            onSaveText,
            onSaveProgress,
            currentScrollFraction,
            onBack
        ) {
            SaveTextAndLeave(
                isEditable,
                onSaveProgress,
                currentScrollFraction,
                onBack,
                saveOnDispose,
                latestPersistedText,
                sectionedNotesEnabled,
                onSaveText,
                noteEditedSinceOpen,
                noteStructureEditedSinceOpen,
                lastAutosavedText,
                lastAutosaveAt
            )
        }
        TextButton(onClick = onSaveClick) {
            Text(text = stringResource(R.string.save))
        }
    }
    // The bookmark is toggled at the scroll fraction captured at the last recomposition.
    IconButton(onClick = { toggleBookmarkClick(onToggleBookmark, currentScrollFraction) }) {
        Icon(
            imageVector = if (currentBookmarked) {
                Icons.Outlined.Bookmark
            } else {
                Icons.Outlined.BookmarkBorder
            },
            contentDescription = if (currentBookmarked) {
                stringResource(R.string.remove_bookmark)
            } else {
                stringResource(R.string.add_bookmark)
            },
            tint = if (currentBookmarked) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
    }
    IconButton(onClick = { showSettings.value = true }) {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = stringResource(R.string.settings)
        )
    }
}

/**
 * Forwards the current scroll fraction unchanged to the caller's bookmark callback.
 */
private fun toggleBookmarkClick(onToggleBookmark: (Float) -> Unit, currentScrollFraction: Float) {
    onToggleBookmark(currentScrollFraction)
}
