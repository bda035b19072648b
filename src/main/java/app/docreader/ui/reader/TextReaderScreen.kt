/*
 * Shows a text document in a Compose screen and, when the document is an editable TXT note, turns
 * that screen into an editor. All state lives in remembered holders inside TextReaderScreen,
 * mostly keyed on the document URI, so opening another document starts fresh. The composable
 * derives values each frame, such as the text to persist, the scroll fraction and the search
 * matches. It passes the mutable holders to top-level helpers that handle back navigation,
 * dialogs, section switching, search, undo and redo. Effects restore the reading position,
 * debounce autosaves, keep the caret visible and persist the draft when the screen is disposed.
 */
package app.docreader.ui.reader

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.docreader.R
import app.docreader.data.NoteSection
import app.docreader.data.parseNoteSections
import app.docreader.data.resolveNoteSectionIndex
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReaderThemeMode
import app.docreader.data.reader.ReadingBookmark
import app.docreader.data.reader.txtBookmarkId
import app.docreader.ui.NoteEditorHelperBar
import app.docreader.ui.NoteEditorSearchBar
import app.docreader.ui.NoteHistoryEntry
import app.docreader.ui.NoteSectionBar
import app.docreader.ui.NoteStyledRange
import app.docreader.ui.NoteTextLayoutRef
import app.docreader.ui.NoteTextVisualTransformation
import app.docreader.ui.findRecognizableTimestampRanges
import app.docreader.ui.findTextMatches
import app.docreader.ui.home.RenameDialog
import app.docreader.ui.normalizeNoteStyledRanges
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Builds the reader or editor UI for one document and reports saves, progress, bookmarks, renames
 * and section changes through the callbacks. Read-only documents use the same text field with
 * readOnly set, so scrolling, search and styling work the same way in both modes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TextReaderScreen(
    screen: ReaderScreen.Text,
    preferences: ReaderPreferences,
    bookmarks: List<ReadingBookmark>,
    onBack: () -> Unit,
    onPreferencesChange: (ReaderPreferences) -> Unit,
    onSaveText: (String) -> Unit,
    onSaveProgress: (Float) -> Unit,
    onToggleBookmark: (Float) -> Unit,
    onDiscardText: () -> Unit,
    onRenameText: (String, String) -> Unit,
    onNoteSectionSelected: (String?) -> Unit,
    onOpenBookNote: () -> Unit,
) {
    // Dialog flags use rememberSaveable keyed on the URI, so an open dialog survives a
    // configuration change but resets when another document is shown.
    val showSettings = rememberSaveable(screen.document.uriString) { mutableStateOf(false) }
    // Shows the rename dialog for the whole document; the title tap in the top bar sets it.
    val showRename = rememberSaveable(screen.document.uriString) { mutableStateOf(false) }
    // Set when the user confirms discarding; the discard prompt at the bottom of the composable
    // reads it.
    val showDiscardPrompt = rememberSaveable(screen.document.uriString) { mutableStateOf(false) }
    // The flag is handed to requestBackFromNote and to the discard-and-leave path, which decide
    // when the save-changes prompt appears.
    val showSaveChangesPrompt = rememberSaveable(screen.document.uriString) { mutableStateOf(false) }
    // Seeded with the current title; the title tap reseeds it before the dialog opens.
    val renameText = rememberSaveable(screen.document.uriString) { mutableStateOf(screen.document.title) }
    // Editing needs both the screen's editable flag and a TXT document; any other type opens
    // read-only even if editable is set.
    val isEditable = screen.editable && screen.document.type == DocumentType.TXT
    // Sections are only used while editing, so a read-only view always shows the raw text as one
    // block.
    val sectionedNotesEnabled = isEditable && screen.sectionedNote
    // When sections are enabled and parsing finds none, a single section titled "Note" with empty
    // content is used, so the section list is never empty. When sections are disabled the list is
    // empty.
    val initialNoteSections = remember(screen.document.uriString, screen.initialText, sectionedNotesEnabled) {
        if (sectionedNotesEnabled) parseNoteSections(screen.initialText).sections.ifEmpty { listOf(NoteSection("Note", "")) } else emptyList()
    }
    // Keyed on the URI and the section flag but not on initialText, so a new initialText for the
    // same open document does not overwrite sections the user has already edited.
    val noteSections = remember(screen.document.uriString, sectionedNotesEnabled) {
        mutableStateListOf<NoteSection>().apply { addAll(initialNoteSections) }
    }
    // Turns the title requested by the caller into a position in the parsed list.
    val initialNoteSectionIndex = remember(initialNoteSections, screen.initialNoteSectionTitle) {
        resolveNoteSectionIndex(initialNoteSections, screen.initialNoteSectionTitle)
    }
    // Saveable, so the chosen section survives rotation; it is only seeded from the resolved index
    // on first composition for this URI and flag.
    val selectedNoteSectionIndex = rememberSaveable(screen.document.uriString, sectionedNotesEnabled) {
        mutableIntStateOf(initialNoteSectionIndex)
    }
    // Toggled by the section bar to expand or collapse its list of section titles.
    val showNoteSectionPicker = rememberSaveable(screen.document.uriString, sectionedNotesEnabled) {
        mutableStateOf(false)
    }
    val showRenameSection = rememberSaveable(screen.document.uriString, sectionedNotesEnabled) {
        mutableStateOf(false)
    }
    // Holds the name being typed in the section rename dialog; it is prefilled when that dialog
    // opens.
    val renameSectionText = rememberSaveable(screen.document.uriString, sectionedNotesEnabled) {
        mutableStateOf("")
    }
    // In sectioned mode the editor shows one section at a time. If the resolved index is out of
    // range it falls back to the first section's content, then to an empty string.
    val initialEditorText = if (sectionedNotesEnabled) {
        initialNoteSections.getOrNull(initialNoteSectionIndex)?.content ?: initialNoteSections.firstOrNull()?.content.orEmpty()
    } else screen.initialText
    // Starts with the caret at the end of the text. It is keyed only on the URI, so recompositions
    // with a changed initial text keep what the user typed.
    val noteValue = remember(screen.document.uriString) {
        mutableStateOf(TextFieldValue(initialEditorText, TextRange(initialEditorText.length)))
    }
    // Undo and redo stacks belong to the current document and are passed, together with the
    // checkpoint fields below, to every helper that changes the text.
    val undoHistory = remember(screen.document.uriString) { mutableStateListOf<NoteHistoryEntry>() }
    val redoHistory = remember(screen.document.uriString) { mutableStateListOf<NoteHistoryEntry>() }
    // Timestamp highlights are seeded from the opening text. Later edits, undo, redo and timestamp
    // insertion receive this list and update it.
    val activeTimestampRanges = remember(screen.document.uriString) {
        mutableStateListOf<NoteStyledRange>().apply { addAll(findRecognizableTimestampRanges(initialEditorText)) }
    }
    // Counter, checkpoint time and checkpoint length shared by the history helpers. The length
    // starts at the opening text length, so the first edit is measured against it.
    val noteHistoryOrder = remember(screen.document.uriString) { mutableStateOf(0L) }
    val lastUndoCheckpointAt = remember(screen.document.uriString) { mutableStateOf(0L) }
    val lastUndoCheckpointLength = remember(screen.document.uriString) { mutableIntStateOf(initialEditorText.length) }
    val showNoteSearch = rememberSaveable(screen.document.uriString) { mutableStateOf(false) }
    // Time of the last timestamp insertion, read by insertTimestamp.
    val lastTimestampInsertMs = remember(screen.document.uriString) { mutableStateOf(0L) }
    val noteSearchQuery = rememberSaveable(screen.document.uriString) { mutableStateOf("") }
    // Index into the current match list. It can fall out of range after the text changes, so
    // readers clamp it before use.
    val noteSearchIndex = rememberSaveable(screen.document.uriString) { mutableIntStateOf(0) }
    // Raw text of the editor: the open section's content in sectioned mode, otherwise the whole
    // document.
    val text = noteValue.value.text
    // Starts true. It is handed to the back, save and discard paths and reaches the dispose
    // handler through shouldSaveOnDispose.
    val saveOnDispose = remember(screen.document.uriString) { mutableStateOf(true) }
    // Stays false until an edit is recorded, which gates autosave and keeping the caret in view.
    // Merely opening or scrolling a note therefore never writes it back.
    val noteEditedSinceOpen = remember(screen.document.uriString) { mutableStateOf(false) }
    val noteStructureEditedSinceOpen = remember(screen.document.uriString) { mutableStateOf(false) }
    // Not keyed on the URI, so switching documents in the same composition keeps the old scroll
    // state until the restore effect moves it.
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Height of the scroll viewport in pixels; 0 until the first measurement, and the
    // caret-visibility effect does nothing while it is 0.
    val editorHeightPx = remember(screen.document.uriString) { mutableIntStateOf(0) }
    val noteTextLayoutRef = remember(screen.document.uriString) { NoteTextLayoutRef() }
    val lastAutosaveAt = remember(screen.document.uriString) { mutableStateOf(0L) }
    // Starts as the full original text, so autosave only fires once the persisted form differs
    // from what was loaded.
    val lastAutosavedText = remember(screen.document.uriString) { mutableStateOf(screen.initialText) }
    // A 72 dp margin kept between the caret and the viewport edges, converted to pixels; at
    // density 2.0 it is 144 px.
    val cursorKeepVisiblePaddingPx = with(LocalDensity.current) { 72.dp.roundToPx() }
    // Scroll position as a fraction of the scrollable range. For example, 300 of a maximum of 1200
    // gives 0.25. It is 0 when the content fits without scrolling.
    val currentScrollFraction = if (scrollState.maxValue > 0) {
        (scrollState.value.toFloat() / scrollState.maxValue).coerceIn(0f, 1f)
    } else 0f
    // Text that would be written to storage now, built from the editor text and, in sectioned
    // mode, the section list and the selected index.
    val currentPersistedText = persistedTextFor(
        text,
        sectionedNotesEnabled,
        noteSections,
        selectedNoteSectionIndex,
        text,
    )
    // rememberUpdatedState lets long-lived lambdas and the dispose effect read the newest values
    // instead of those captured when they were created.
    val latestPersistedText = rememberUpdatedState(currentPersistedText)
    val latestScrollFraction = rememberUpdatedState(currentScrollFraction)
    val shouldSaveOnDispose = rememberUpdatedState(saveOnDispose.value)
    // The current position counts as bookmarked only when a bookmark has exactly the id built from
    // this URI and the current fraction.
    val currentBookmarked = bookmarks.any { it.id == txtBookmarkId(screen.document.uriString, currentScrollFraction) }
    val readerPalette = rememberReaderRenderPalette(preferences.themeMode)
    // parseColor throws IllegalArgumentException for a hex string it cannot parse, so the palette
    // strings must be valid color strings.
    val background = Color(android.graphics.Color.parseColor(readerPalette.backgroundHex))
    val textColor = Color(android.graphics.Color.parseColor(readerPalette.textHex))
    val mutedColor = Color(android.graphics.Color.parseColor(readerPalette.mutedHex))
    // Timestamp highlights use a stronger alpha on the dark theme (0.55) than on the others
    // (0.35).
    val timestampBackgroundColor = mutedColor.copy(
        alpha = if (preferences.themeMode == ReaderThemeMode.DARK) 0.55f else 0.35f,
    )
    val searchMatchBackgroundColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
    // The selected match is drawn at almost twice the alpha of the other matches so it stands out.
    val currentSearchMatchBackgroundColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.34f)
    // Matches are recomputed only when the text or the query changes, not on every recomposition.
    val noteSearchMatches = remember(text, noteSearchQuery.value) {
        findTextMatches(text, noteSearchQuery.value)
    }
    // -1 means no match is selected. Otherwise the stored index is clamped; for example, 7 with 3
    // matches becomes 2.
    val currentSearchIndex = if (noteSearchMatches.isEmpty()) {
        -1
    } else {
        noteSearchIndex.intValue.coerceIn(0, noteSearchMatches.lastIndex)
    }
    // getOrNull turns the -1 sentinel into null, so no range is highlighted as current.
    val currentSearchRange = noteSearchMatches.getOrNull(currentSearchIndex)
    // toList() makes a snapshot of the state list as a key, so any change to its contents
    // recomputes the ranges. Normalizing against the text length runs again when the length
    // changes.
    val activeTimestampStyleRanges = remember(text.length, activeTimestampRanges.toList()) {
        normalizeNoteStyledRanges(activeTimestampRanges, text.length)
    }
    // Styling is needed only if there is a timestamp or a search match to paint.
    val shouldUseInlineStyling = activeTimestampStyleRanges.isNotEmpty() || noteSearchMatches.isNotEmpty()
    // Above 50,000 characters inline styling is switched off completely. A 60,000-character note
    // with search matches therefore shows no highlights, although the match counter still works.
    val enableInlineNoteStyling = text.length <= 50_000 && shouldUseInlineStyling
    // Keyed on every input, so the transformation object is rebuilt only when a color, a range set
    // or the flag changes.
    val noteVisualTransformation = remember(
        timestampBackgroundColor,
        searchMatchBackgroundColor,
        currentSearchMatchBackgroundColor,
        activeTimestampStyleRanges,
        noteSearchMatches,
        currentSearchRange,
        enableInlineNoteStyling,
    ) {
        // When styling is on, the transformation gets the three colors and the ranges to paint.
        if (enableInlineNoteStyling) {
            NoteTextVisualTransformation(
                timestampBackgroundColor,
                searchMatchBackgroundColor,
                currentSearchMatchBackgroundColor,
                activeTimestampStyleRanges,
                noteSearchMatches,
                currentSearchRange,
            )
        } else {
            // None leaves the text unstyled.
            VisualTransformation.None
        }
    }

    // Intercepts system back; the current fraction and the save-related holders go to
    // requestBackFromNote, which decides whether to leave or prompt.
    BackHandler {
        requestBackFromNote(
            isEditable,
            screen,
            onSaveProgress,
            currentScrollFraction,
            onBack,
            latestPersistedText,
            showSaveChangesPrompt,
            saveOnDispose,
        )
    }

    // The dispose handler persists the latest draft and scroll position when the screen goes away.
    DisposableEffect(screen.document.uriString) {
        // Given the updated-state holders, so disposal sees the latest text, scroll fraction and
        // save flag, not values from the first composition.
        TextReaderDisposal(
            isEditable,
            onSaveProgress,
            shouldSaveOnDispose,
            latestPersistedText,
            sectionedNotesEnabled,
            onSaveText,
            noteEditedSinceOpen,
            noteStructureEditedSinceOpen,
            lastAutosavedText,
            lastAutosaveAt,
            latestScrollFraction,
        )
    }
    // Restores the saved reading position once. The effect is keyed on maxValue because the range
    // is 0 until the text is laid out; it scales the clamped fraction to the first range above 0,
    // and later range changes (typing, the keyboard) leave the scroll to the user. An initial
    // fraction of 0 never scrolls.
    val initialScrollRestored = remember(screen.document.uriString) { mutableStateOf(false) }
    // Because maxValue is a key, the effect runs again each time layout changes the range. The
    // restored flag makes the scroll happen only once.
    LaunchedEffect(screen.document.uriString, screen.initialScrollFraction, scrollState.maxValue) {
        val initial = screen.initialScrollFraction
        if (!initialScrollRestored.value && initial > 0f && scrollState.maxValue > 0) {
            // For example, maxValue 2000 and a saved fraction of 0.4 scroll to 800; a fraction
            // above 1 is clamped to the bottom.
            scrollState.scrollTo((scrollState.maxValue * initial.coerceIn(0f, 1f)).roundToInt())
            initialScrollRestored.value = true
        }
    }
    // Keeps the stored match index valid: it becomes 0 when search closes, the query is blank or
    // nothing matches, and otherwise it is clamped. Keying on the match count catches edits that
    // remove matches.
    LaunchedEffect(showNoteSearch.value, noteSearchQuery.value, noteSearchMatches.size) {
        noteSearchIndex.intValue = if (
            !showNoteSearch.value ||
            noteSearchQuery.value.isBlank() ||
            noteSearchMatches.isEmpty()
        ) 0 else noteSearchIndex.intValue.coerceIn(0, noteSearchMatches.lastIndex)
    }
    // Debounced autosave. Each change of the persisted text relaunches the effect, which cancels
    // the pending delay, so a save happens only 700 ms after typing pauses. Nothing is saved until
    // an edit has been made and the text differs from the last autosave.
    LaunchedEffect(currentPersistedText, noteEditedSinceOpen.value) {
        if (
            isEditable &&
            noteEditedSinceOpen.value &&
            currentPersistedText != lastAutosavedText.value
        ) {
            // delay is cancellable; when a key changes during it, this run stops before saving.
            delay(700L)
            // Gets the value captured when this run started and the updated-state holder, both for
            // comparison with the last autosaved text.
            saveDraftIfChanged(
                isEditable,
                sectionedNotesEnabled,
                onSaveText,
                latestPersistedText,
                noteEditedSinceOpen,
                noteStructureEditedSinceOpen,
                lastAutosavedText,
                lastAutosaveAt,
                currentPersistedText,
            )
        }
    }
    // Scrolls to keep the caret out of the edge margins. It reruns when the text length,
    // selection, viewport height or scroll range changes.
    LaunchedEffect(
        noteValue.value.text.length,
        noteValue.value.selection.start,
        noteValue.value.selection.end,
        editorHeightPx.intValue,
        scrollState.maxValue,
        noteEditedSinceOpen.value,
    ) {
        // There is no layout before the first text layout pass, so nothing can be measured yet.
        val layout = noteTextLayoutRef.value ?: return@LaunchedEffect
        // Only acts after an edit, so moving the selection in a document that has not been edited
        // never scrolls.
        if (!noteEditedSinceOpen.value || editorHeightPx.intValue <= 0 || scrollState.maxValue <= 0) return@LaunchedEffect
        // Follows the later end of the selection, clamped to the text length so that getCursorRect
        // gets a valid offset.
        val cursor = maxOf(noteValue.value.selection.start, noteValue.value.selection.end).coerceIn(0, noteValue.value.text.length)
        val cursorRect = layout.getCursorRect(cursor)
        // The visible band is the viewport inset by the margin on both sides, expressed in content
        // coordinates.
        val visibleTop = scrollState.value + cursorKeepVisiblePaddingPx
        val visibleBottom = scrollState.value + editorHeightPx.intValue - cursorKeepVisiblePaddingPx
        val targetScroll = when {
            // Caret below the band: scroll so its bottom sits one margin above the viewport
            // bottom. With height 1000, margin 72 and caret bottom 1100, the target is 172.
            cursorRect.bottom > visibleBottom -> (cursorRect.bottom - editorHeightPx.intValue + cursorKeepVisiblePaddingPx).roundToInt().coerceIn(0, scrollState.maxValue)
            // Caret above the band: scroll so its top sits one margin below the viewport top. A
            // top of 50 gives -22, which is clamped to 0.
            cursorRect.top < visibleTop -> (cursorRect.top - cursorKeepVisiblePaddingPx).roundToInt().coerceIn(0, scrollState.maxValue)
            else -> null
        }
        // Skips a scroll to the position it already has.
        if (targetScroll != null && targetScroll != scrollState.value) {
            scrollState.scrollTo(targetScroll)
        }
    }
    // Settings sheet; dismissing it only clears the flag, and preference changes go straight to
    // the caller.
    if (showSettings.value) {
        ReaderSettingsSheet(
            preferences = preferences,
            onOpenBookNote = onOpenBookNote,
            onDismiss = { showSettings.value = false },
            onPreferencesChange = onPreferencesChange,
        )
    }
    if (showRename.value) {
        // Confirming passes the typed name and the latest persisted text to confirmRename along
        // with the flag that closes the dialog.
        RenameDialog(
            value = renameText.value,
            onValueChange = { renameText.value = it },
            onDismiss = { showRename.value = false },
            onConfirm = { confirmRename(onRenameText, renameText, latestPersistedText, showRename) },
        )
    }
    if (showRenameSection.value) {
        // Section rename dialog; confirmRename receives the section list, the selected index and
        // the save-state holders.
        RenameDialog(
            value = renameSectionText.value,
            onValueChange = { renameSectionText.value = it },
            onDismiss = { showRenameSection.value = false },
            onConfirm = {
                renameCurrentSection(
                    sectionedNotesEnabled,
                    noteSections,
                    onNoteSectionSelected,
                    renameSectionText,
                    selectedNoteSectionIndex,
                    noteValue,
                    noteStructureEditedSinceOpen,
                    isEditable,
                    onSaveText,
                    latestPersistedText,
                    noteEditedSinceOpen,
                    lastAutosavedText,
                    lastAutosaveAt,
                    showRenameSection,
                )
            },
        )
    }
    if (showDiscardPrompt.value) {
        // Confirmation before discarding; confirmDiscardAndLeave also gets saveOnDispose.
        CompactChoiceDialog(
            message = stringResource(R.string.discard_question),
            onDismiss = { showDiscardPrompt.value = false },
            onConfirm = { confirmDiscardAndLeave(onDiscardText, saveOnDispose, showDiscardPrompt) },
        )
    }
    if (showSaveChangesPrompt.value) {
        // Offers save or discard when leaving. Both paths get saveOnDispose and the scroll
        // fraction, so disposal and progress saving follow the choice made here.
        SaveChangesDialog(
            onDismiss = { showSaveChangesPrompt.value = false },
            onSave = {
                saveAndLeave(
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
                    lastAutosaveAt,
                )
            },
            onDiscard = {
                discardNoteChangesAndLeave(
                    screen,
                    onDiscardText,
                    isEditable,
                    onSaveText,
                    onSaveProgress,
                    currentScrollFraction,
                    onBack,
                    saveOnDispose,
                    showSaveChangesPrompt,
                    latestPersistedText,
                )
            },
        )
    }
    // Screen-on, orientation and volume-key behavior come from the reader preferences.
    KeepReaderScreenAwake(preferences.keepScreenOn)
    ReaderOrientationEffect(preferences.orientation)
    // Volume keys are only used for scrolling while neither the settings sheet nor the search bar
    // is open.
    VolumePageTurnEffect(
        enabled = preferences.volumeButtonsTurnPages && !showSettings.value && !showNoteSearch.value,
        invertVolumeButtons = preferences.invertVolumeButtons,
        onPreviousPage = { launchEditorScrollUp(scope, scrollState, editorHeightPx) },
        onNextPage = { launchEditorScrollDown(scope, scrollState, editorHeightPx) },
    )

    // Padding by the keyboard height keeps the editor and helper bar above the on-screen keyboard.
    val keyboardHeightDp = rememberKeyboardHeightDp()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .padding(bottom = keyboardHeightDp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The top bar uses the reader background instead of the Material surface color, so it
        // matches the page.
        TopAppBar(
            title = {
                Column {
                    // The title is tappable only in edit mode.
                    Text(
                        text = screen.document.title,
                        modifier = if (isEditable) Modifier.clickable {
                            // Reseeds the field with the current title, so text left from an
                            // earlier dismissed dialog is dropped.
                            renameText.value = screen.document.title
                            showRename.value = true
                        } else Modifier,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Shows the enum constant name of the document type as the subtitle.
                    Text(
                        text = screen.document.type.name,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            navigationIcon = {
                TextButton(
                    onClick = DiscardTextAndLeave(
                        isEditable,
                        onSaveProgress,
                        currentScrollFraction,
                        onBack,
                        showDiscardPrompt,
                        saveOnDispose,
                    ),
                ) {
                    // The same button is labelled "discard" when editing and "library" when
                    // reading; DiscardTextAndLeave gets the flag that tells the two cases apart.
                    Text(stringResource(if (isEditable) R.string.discard else R.string.library))
                }
            },
            actions = {
                topBarActions(
                    showNoteSearch,
                    isEditable,
                    saveOnDispose,
                    latestPersistedText,
                    sectionedNotesEnabled,
                    noteEditedSinceOpen,
                    noteStructureEditedSinceOpen,
                    lastAutosavedText,
                    lastAutosaveAt,
                    onSaveText,
                    onSaveProgress,
                    currentScrollFraction,
                    onBack,
                    onToggleBookmark,
                    showSettings,
                    textColor,
                    currentBookmarked,
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = background,
                titleContentColor = textColor,
            ),
        )
        // The search bar appears only while search is open, and volume paging is off during that
        // time.
        if (showNoteSearch.value) {
            NoteEditorSearchBar(
                noteSearchQuery.value,
                when {
                    // The counter is empty for a blank query and "0 / 0" when nothing matches.
                    // Otherwise it is 1-based, so index 1 of 5 matches shows "2 / 5".
                    noteSearchQuery.value.isBlank() -> ""
                    noteSearchMatches.isEmpty() -> "0 / 0"
                    else -> "${currentSearchIndex + 1} / ${noteSearchMatches.size}"
                },
                noteSearchMatches.isNotEmpty(),
                background,
                textColor,
                { query ->
                    noteSearchQuery.value = query
                    // A new query always starts at the first match.
                    noteSearchIndex.intValue = 0
                },
                {
                    // Steps back one from the current match, or starts at 0 when none is selected.
                    // selectNoteSearchMatch receives the resulting index.
                    val nextIndex =
                        if (currentSearchIndex < 0) 0 else currentSearchIndex - 1
                    selectNoteSearchMatch(
                        noteSearchMatches,
                        noteSearchIndex,
                        noteValue,
                        isEditable,
                        undoHistory,
                        activeTimestampRanges,
                        redoHistory,
                        lastUndoCheckpointLength,
                        lastUndoCheckpointAt,
                        noteHistoryOrder,
                        noteEditedSinceOpen,
                        nextIndex,
                    )
                },
                {
                    // Steps forward one, or starts at 0 when none is selected.
                    val nextIndex =
                        if (currentSearchIndex < 0) 0 else currentSearchIndex + 1
                    selectNoteSearchMatch(
                        noteSearchMatches,
                        noteSearchIndex,
                        noteValue,
                        isEditable,
                        undoHistory,
                        activeTimestampRanges,
                        redoHistory,
                        lastUndoCheckpointLength,
                        lastUndoCheckpointAt,
                        noteHistoryOrder,
                        noteEditedSinceOpen,
                        nextIndex,
                    )
                },
                {
                    // Closing hands the query and index holders to closeNoteSearch.
                    closeNoteSearch(showNoteSearch, noteSearchQuery, noteSearchIndex)
                },
            )
        }
        // The section bar appears only in sectioned mode.
        if (sectionedNotesEnabled) {
            // lastIndex is raised to at least 0 because coerceIn throws when the maximum is below
            // the minimum. An empty list therefore gives 0 instead of a crash.
            NoteSectionBar(
                noteSections.map { it.title },
                selectedNoteSectionIndex.intValue.coerceIn(0, noteSections.lastIndex.coerceAtLeast(0)),
                showNoteSectionPicker.value,
                background,
                { showNoteSectionPicker.value = !showNoteSectionPicker.value },
                { selectedIndex: Int ->
                    switchNoteSection(
                        sectionedNotesEnabled,
                        noteSections,
                        onNoteSectionSelected,
                        selectedNoteSectionIndex,
                        noteValue,
                        isEditable,
                        onSaveText,
                        latestPersistedText,
                        noteEditedSinceOpen,
                        noteStructureEditedSinceOpen,
                        lastAutosavedText,
                        lastAutosaveAt,
                        undoHistory,
                        redoHistory,
                        activeTimestampRanges,
                        noteHistoryOrder,
                        lastUndoCheckpointAt,
                        lastUndoCheckpointLength,
                        showNoteSectionPicker,
                        selectedIndex,
                    )
                },
                {
                    // Adding a section receives the same holders as switching, including the
                    // history stacks, which belong to the section being shown.
                    addSectionAndSwitch(
                        sectionedNotesEnabled,
                        noteSections,
                        onNoteSectionSelected,
                        selectedNoteSectionIndex,
                        noteValue,
                        isEditable,
                        onSaveText,
                        latestPersistedText,
                        noteEditedSinceOpen,
                        noteStructureEditedSinceOpen,
                        lastAutosavedText,
                        lastAutosaveAt,
                        undoHistory,
                        redoHistory,
                        activeTimestampRanges,
                        noteHistoryOrder,
                        lastUndoCheckpointAt,
                        lastUndoCheckpointLength,
                        showNoteSectionPicker,
                    )
                },
                {
                    // Prefills the rename field with the current section's title, or an empty
                    // string if the index is out of range.
                    renameSectionText.value =
                        noteSections.getOrNull(selectedNoteSectionIndex.intValue)?.title.orEmpty()
                    showRenameSection.value = true
                },
            )
        }
        // weight(1f) gives the editor all remaining height between the bars, and the width is
        // capped at 700 dp for long lines on wide screens.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 22.dp, vertical = 18.dp)
                .widthIn(max = 700.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // onSizeChanged sits before verticalScroll, so it reports the viewport height, not the
            // full content height, which the caret effect needs. Line height is the font size
            // times the spacing clamped to 1.2–2.4; for example, 18 sp at 1.5 gives 27 sp.
            BasicTextField(
                value = noteValue.value,
                onValueChange = {
                    updateNoteValue(
                        isEditable,
                        undoHistory,
                        activeTimestampRanges,
                        redoHistory,
                        noteValue,
                        lastUndoCheckpointLength,
                        lastUndoCheckpointAt,
                        noteHistoryOrder,
                        noteEditedSinceOpen,
                        it,
                    )
                },
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { editorHeightPx.intValue = it.height }
                    .verticalScroll(scrollState),
                readOnly = !isEditable,
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = textColor,
                    fontSize = preferences.fontSizeSp.sp,
                    fontFamily = preferences.fontChoice.composeFontFamily(),
                    lineHeight = (preferences.fontSizeSp * preferences.lineSpacing.coerceIn(1.2f, 2.4f)).sp,
                ),
                visualTransformation = noteVisualTransformation,
                onTextLayout = { noteTextLayoutRef.value = it },
                cursorBrush = SolidColor(textColor),
            )
            // The hint appears for empty or whitespace-only text in edit mode. It uses the same
            // font and line height as the editor so it lines up with the caret.
            if (isEditable && text.isBlank()) {
                Text(
                    text = stringResource(R.string.write_note_hint),
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = textColor.copy(alpha = 0.45f),
                        fontSize = preferences.fontSizeSp.sp,
                        fontFamily = preferences.fontChoice.composeFontFamily(),
                        lineHeight = (preferences.lineSpacing.coerceIn(1.2f, 2.4f) * preferences.fontSizeSp).sp,
                    ),
                )
            }

            // Drawn after the text field, so the overlay is painted over the text.
            ReaderComfortOverlay(preferences.readingRuler, preferences.readingRulerPosition)
            // The thumb appears only when the content is taller than the viewport. zIndex 2 puts
            // it above the text field and the overlay.
            if (scrollState.maxValue > 0) {
                EpubSectionScrollThumb(
                    progressFraction = currentScrollFraction,
                    thumbColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .zIndex(2f)
                        .fillMaxHeight()
                        .width(18.dp)
                        .padding(end = 4.dp),
                )
            }
        }
        // The undo, redo and timestamp bar is only shown in edit mode; each button is enabled only
        // while its stack has entries.
        if (isEditable) {
            NoteEditorHelperBar(
                background,
                textColor,
                undoHistory.isNotEmpty(),
                redoHistory.isNotEmpty(),
                {
                    // Undo and redo receive the two stacks in opposite order, so each moves
                    // entries from its own stack onto the other.
                    undoNoteChange(
                        undoHistory,
                        redoHistory,
                        activeTimestampRanges,
                        noteValue,
                        noteHistoryOrder,
                    )
                },
                {
                    // The mirror of undo: the redo stack comes first and the undo stack second.
                    redoNoteChange(
                        redoHistory,
                        undoHistory,
                        activeTimestampRanges,
                        noteValue,
                        noteHistoryOrder,
                    )
                },
                {
                    // insertTimestamp gets the last insertion time along with the history and
                    // range holders, so the insertion becomes part of undo history.
                    insertTimestamp(
                        isEditable,
                        activeTimestampRanges,
                        lastTimestampInsertMs,
                        noteValue,
                        undoHistory,
                        redoHistory,
                        lastUndoCheckpointLength,
                        lastUndoCheckpointAt,
                        noteHistoryOrder,
                        noteEditedSinceOpen,
                    )
                },
            )
        }
    }
}
