/*
 * Every input except isEditable and sectionedNotesEnabled is read from state holders when dispose
 * runs, not when the object is built. So the save uses the last text and scroll position. The
 * autosave and edited flags are handed on to saveDraftIfChanged, which may update them.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// On dispose, stores pending edits (when editable) and the reading position.
class TextReaderDisposal(
    private val isEditable: Boolean,
    private val onSaveProgress: (Float) -> Unit,
    private val shouldSaveOnDispose: State<Boolean>,
    private val latestPersistedText: State<String>,
    private val sectionedNotesEnabled: Boolean,
    private val onSaveText: (String) -> Unit,
    private val noteEditedSinceOpen: MutableState<Boolean>,
    private val noteStructureEditedSinceOpen: MutableState<Boolean>,
    private val lastAutosavedText: MutableState<String>,
    private val lastAutosaveAt: MutableState<Long>,
    private val latestScrollFraction: State<Float>
) : DisposableEffectResult {
    override fun dispose() {
        // When shouldSaveOnDispose is false at disposal, nothing is saved: neither the draft nor
        // the progress.
        if (shouldSaveOnDispose.value) {
            // Only editable documents go through saveDraftIfChanged; read-only ones go straight to
            // the progress save.
            if (isEditable) {
                // latestPersistedText is passed both as state and as textToSave, so
                // saveDraftIfChanged compares and saves the latest persisted text.
                saveDraftIfChanged(
                    isEditable = isEditable,
                    sectionedNotesEnabled = sectionedNotesEnabled,
                    onSaveText = onSaveText,
                    latestPersistedText = latestPersistedText,
                    noteEditedSinceOpen = noteEditedSinceOpen,
                    noteStructureEditedSinceOpen = noteStructureEditedSinceOpen,
                    lastAutosavedText = lastAutosavedText,
                    lastAutosaveAt = lastAutosaveAt,
                    textToSave = latestPersistedText.value
                )
            }
            // The progress save comes after the draft save, and it runs for read-only documents
            // too, with the scroll fraction read at this moment.
            onSaveProgress(latestScrollFraction.value)
        }
    }
}
