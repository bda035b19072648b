/*
 * Packs every argument of saveAndLeave into a no-argument callback. currentScrollFraction is a
 * plain Float fixed when the instance is built, so scrolling after that is not seen. The Compose
 * holders are passed as holders, so saveAndLeave reads and writes their values as they are at call
 * time.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SaveTextAndLeave(
    private val isEditable: Boolean,
    private val onSaveProgress: (Float) -> Unit,
    private val currentScrollFraction: Float,
    private val onBack: () -> Unit,
    private val saveOnDispose: MutableState<Boolean>,
    private val latestPersistedText: State<String>,
    private val sectionedNotesEnabled: Boolean,
    private val onSaveText: (String) -> Unit,
    private val noteEditedSinceOpen: MutableState<Boolean>,
    private val noteStructureEditedSinceOpen: MutableState<Boolean>,
    private val lastAutosavedText: MutableState<String>,
    private val lastAutosaveAt: MutableState<Long>
) : () -> Unit {
    /**
     * Each call forwards the same captured values. Invoking twice runs saveAndLeave twice.
     */
    override fun invoke() {
        saveAndLeave(
            isEditable = isEditable,
            onSaveProgress = onSaveProgress,
            currentScrollFraction = currentScrollFraction,
            onBack = onBack,
            saveOnDispose = saveOnDispose,
            latestPersistedText = latestPersistedText,
            sectionedNotesEnabled = sectionedNotesEnabled,
            onSaveText = onSaveText,
            noteEditedSinceOpen = noteEditedSinceOpen,
            noteStructureEditedSinceOpen = noteStructureEditedSinceOpen,
            lastAutosavedText = lastAutosavedText,
            lastAutosaveAt = lastAutosaveAt
        )
    }
}
