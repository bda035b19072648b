package app.docreader.ui.reader

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.docreader.R
import app.docreader.data.reader.ReaderFontChoice
import app.docreader.data.reader.ReaderLanguage
import app.docreader.data.reader.ReaderNavigationMode
import app.docreader.data.reader.ReaderOrientation
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReaderThemeMode
import app.docreader.data.reader.sanitizeReadingRulerPosition
import kotlin.math.roundToInt

/**
 * Every reader setting; each change goes to [onPreferencesChange] (a slider's when it is let go).
 * Page navigation is offered only where the reader turns pages by taps or swipes
 * ([supportsNavigationModes]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderSettingsSheet(
    preferences: ReaderPreferences,
    supportsNavigationModes: Boolean = false,
    onOpenBookNote: () -> Unit,
    onDismiss: () -> Unit,
    onPreferencesChange: (ReaderPreferences) -> Unit,
) {
    // Saveable, so the expanded section survives rotation.
    var showAdditional by rememberSaveable { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every control sends a copy of [preferences] with one field changed. The chip moves
            // only when the caller passes the new preferences back.
            SettingChoices(
                title = stringResource(R.string.theme),
                options = ReaderThemeMode.entries,
                selected = preferences.themeMode,
                label = { stringResource(it.labelRes()) },
            ) { onPreferencesChange(preferences.copy(themeMode = it)) }
            SettingChoices(
                title = stringResource(R.string.font),
                options = ReaderFontChoice.entries,
                selected = preferences.fontChoice,
                label = { stringResource(it.labelRes()) },
            ) { onPreferencesChange(preferences.copy(fontChoice = it)) }
            // 19 steps between 12 and 32 give 21 stops, one per whole sp.
            SettingSlider(
                title = stringResource(R.string.font_size),
                value = preferences.fontSizeSp.toFloat(),
                range = 12f..32f,
                steps = 19,
                valueLabel = { it.roundToInt().toString() },
            ) { onPreferencesChange(preferences.copy(fontSizeSp = it.roundToInt())) }
            // 11 steps over 1.2..2.4 give 13 stops 0.1 apart. Rounding to one decimal stores 1.7
            // rather than something like 1.7000001.
            SettingSlider(
                title = stringResource(R.string.line_spacing),
                value = preferences.lineSpacing,
                range = 1.2f..2.4f,
                steps = 11,
                valueLabel = { "%.1f".format(it) },
            ) { onPreferencesChange(preferences.copy(lineSpacing = (it * 10f).roundToInt() / 10f)) }
            // When hidden, the stored navigation mode is kept as it is.
            if (supportsNavigationModes) {
                SettingChoices(
                    title = stringResource(R.string.page_navigation),
                    options = ReaderNavigationMode.entries,
                    selected = preferences.navigationMode,
                    label = { stringResource(it.labelRes()) },
                ) { onPreferencesChange(preferences.copy(navigationMode = it)) }
            }
            SettingSwitch(stringResource(R.string.reading_ruler), preferences.readingRuler) {
                onPreferencesChange(preferences.copy(readingRuler = it))
            }
            if (preferences.readingRuler) {
                // Steps 0 makes the slider continuous. The value is sanitized both when shown and
                // when stored; 0.5 shows "50%".
                SettingSlider(
                    title = stringResource(R.string.ruler_position),
                    value = sanitizeReadingRulerPosition(preferences.readingRulerPosition),
                    range = 0.05f..0.95f,
                    steps = 0,
                    valueLabel = { "${(it * 100f).roundToInt()}%" },
                ) { onPreferencesChange(preferences.copy(readingRulerPosition = sanitizeReadingRulerPosition(it))) }
            }
            TextButton(onClick = { showAdditional = !showAdditional }) {
                Text(stringResource(R.string.additional_settings))
                Icon(if (showAdditional) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
            }
            if (showAdditional) {
                SettingSwitch(stringResource(R.string.volume_buttons_turn_pages), preferences.volumeButtonsTurnPages) {
                    onPreferencesChange(preferences.copy(volumeButtonsTurnPages = it))
                }
                // Greyed out unless the volume keys turn pages; its stored value is kept either
                // way.
                SettingSwitch(
                    stringResource(R.string.invert_volume_buttons),
                    preferences.invertVolumeButtons,
                    enabled = preferences.volumeButtonsTurnPages,
                ) { onPreferencesChange(preferences.copy(invertVolumeButtons = it)) }
                SettingSwitch(stringResource(R.string.keep_screen_on), preferences.keepScreenOn) {
                    onPreferencesChange(preferences.copy(keepScreenOn = it))
                }
                SettingChoices(
                    title = stringResource(R.string.orientation),
                    options = ReaderOrientation.entries,
                    selected = preferences.orientation,
                    label = { stringResource(it.labelRes()) },
                ) { onPreferencesChange(preferences.copy(orientation = it)) }
                SettingSwitch(stringResource(R.string.vibrate_on_page_turn), preferences.vibrateOnPageTurn) {
                    onPreferencesChange(preferences.copy(vibrateOnPageTurn = it))
                }
                SettingSwitch(
                    stringResource(R.string.open_previous_chapter_at_end),
                    preferences.openPreviousChapterAtEnd,
                ) { onPreferencesChange(preferences.copy(openPreviousChapterAtEnd = it)) }
                SettingChoices(
                    title = stringResource(R.string.language),
                    options = ReaderLanguage.entries,
                    selected = preferences.language,
                    label = { stringResource(it.labelRes()) },
                ) { onPreferencesChange(preferences.copy(language = it)) }
            }
            HorizontalDivider()
            // The sheet closes first, so it is not shown again on coming back from the note.
            TextButton(
                onClick = {
                    onDismiss()
                    onOpenBookNote()
                },
            ) { Text(stringResource(R.string.book_note)) }
        }
    }
}

@Composable
private fun <T> SettingChoices(
    title: String,
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
) {
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is selected by equality with [selected].
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { Text(label(option)) },
                )
            }
        }
    }
}

/** A slider that follows the finger and reports its value once it is let go. */
@Composable
private fun SettingSlider(
    title: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    valueLabel: (Float) -> String,
    onValueChosen: (Float) -> Unit,
) {
    // remember(value) resets the thumb when a new stored value arrives. Coercing keeps an
    // out-of-range stored value inside the slider's range.
    var current by remember(value) { mutableFloatStateOf(value.coerceIn(range)) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text(valueLabel(current), style = MaterialTheme.typography.bodyMedium)
        }
        // Only the release reports a value, so a drag does not write preferences on every frame.
        Slider(
            value = current,
            onValueChange = { current = it },
            valueRange = range,
            steps = steps,
            onValueChangeFinished = { onValueChosen(current) },
        )
    }
}

@Composable
private fun SettingSwitch(
    title: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row toggles, so the label is a touch target too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // onCheckedChange is null, so a tap on the switch reaches the row's toggleable once and
        // does not toggle twice.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * The when is exhaustive, so a new enum constant fails to compile until it has a label.
 */
private fun ReaderThemeMode.labelRes(): Int = when (this) {
    ReaderThemeMode.SYSTEM -> R.string.theme_system
    ReaderThemeMode.DAY -> R.string.theme_day
    ReaderThemeMode.DARK -> R.string.theme_dark
    ReaderThemeMode.SEPIA -> R.string.theme_sepia
    ReaderThemeMode.SAGE -> R.string.theme_sage
    ReaderThemeMode.BLUSH -> R.string.theme_blush
}

private fun ReaderFontChoice.labelRes(): Int = when (this) {
    ReaderFontChoice.SERIF -> R.string.font_serif
    ReaderFontChoice.SANS -> R.string.font_sans
    ReaderFontChoice.MONO -> R.string.font_mono
}

private fun ReaderNavigationMode.labelRes(): Int = when (this) {
    ReaderNavigationMode.TAP -> R.string.navigation_tap
    ReaderNavigationMode.SWIPE -> R.string.navigation_swipe
    ReaderNavigationMode.BUTTONS -> R.string.navigation_buttons
}

private fun ReaderOrientation.labelRes(): Int = when (this) {
    ReaderOrientation.FOLLOW_SYSTEM -> R.string.orientation_follow_system
    ReaderOrientation.PORTRAIT -> R.string.orientation_portrait
    ReaderOrientation.LANDSCAPE -> R.string.orientation_landscape
}

private fun ReaderLanguage.labelRes(): Int = when (this) {
    ReaderLanguage.SYSTEM -> R.string.language_system
    ReaderLanguage.ENGLISH -> R.string.language_english
    ReaderLanguage.NEPALI -> R.string.language_nepali
    ReaderLanguage.PORTUGUESE_BRAZIL -> R.string.language_portuguese_brazil
}
