/*
 * Stateless bars for the note editor. Every value they show comes in as a parameter and every tap
 * leaves through a callback. The caller therefore owns the undo state, the search query and match
 * position, the section list, the selection and whether the picker is open. Disabled or secondary
 * content is drawn in the content color at reduced alpha.
 */
package app.docreader.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.docreader.R

/** Undo, redo and timestamp insert below the note editor. */
@Composable
fun NoteEditorHelperBar(
    background: Color,
    textColor: Color,
    canUndo: Boolean,
    canRedo: Boolean,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onInsertTimestamp: () -> Unit,
) {
    // enabled already blocks clicks; this tint only makes the disabled state visible.
    val disabledColor = textColor.copy(alpha = 0.38f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onUndo, enabled = canUndo) {
            Icon(
                Icons.AutoMirrored.Filled.Undo,
                contentDescription = stringResource(R.string.undo),
                tint = if (canUndo) textColor else disabledColor,
            )
        }
        IconButton(onClick = onRedo, enabled = canRedo) {
            Icon(
                Icons.AutoMirrored.Filled.Redo,
                contentDescription = stringResource(R.string.redo),
                tint = if (canRedo) textColor else disabledColor,
            )
        }
        // The weighted spacer pushes the timestamp button to the far end of the row.
        Box(modifier = Modifier.weight(1f))
        TextButton(onClick = onInsertTimestamp) {
            // The label beside the icon names the action, so the icon itself has no description.
            Icon(Icons.Default.Schedule, contentDescription = null, tint = textColor)
            Text(
                text = stringResource(R.string.insert_timestamp),
                color = textColor,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

/**
 * Search field of the note editor with its match counter ([counterText], for example "2 / 5"),
 * previous and next match, and close.
 */
@Composable
fun NoteEditorSearchBar(
    query: String,
    counterText: String,
    hasMatches: Boolean,
    background: Color,
    textColor: Color,
    onQueryChange: (String) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    val mutedColor = textColor.copy(alpha = 0.6f)
    // Resolved here because the semantics block below is not composable and cannot call
    // stringResource.
    val noMatches = stringResource(R.string.no_matches)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder is stacked in the same box over the field, at its start.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = textColor),
                cursorBrush = SolidColor(textColor),
                modifier = Modifier.fillMaxWidth(),
            )
            // Shown only while the query is empty, so it disappears with the first typed
            // character.
            if (query.isEmpty()) {
                Text(
                    text = stringResource(R.string.search_note),
                    style = MaterialTheme.typography.bodyLarge,
                    color = mutedColor,
                )
            }
        }
        // An empty counter string hides the counter entirely.
        if (counterText.isNotEmpty()) {
            Text(
                text = counterText,
                style = MaterialTheme.typography.bodySmall,
                color = mutedColor,
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .semantics { if (!hasMatches) contentDescription = noMatches },
            )
        }
        // Previous and next are disabled until there is at least one match.
        IconButton(onClick = onPrevious, enabled = hasMatches) {
            Icon(
                Icons.Default.KeyboardArrowUp,
                contentDescription = stringResource(R.string.previous_match),
                tint = if (hasMatches) textColor else mutedColor,
            )
        }
        IconButton(onClick = onNext, enabled = hasMatches) {
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = stringResource(R.string.next_match),
                tint = if (hasMatches) textColor else mutedColor,
            )
        }
        // Close stays enabled whatever the query or match state.
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close_search), tint = textColor)
        }
    }
}

/**
 * Section switcher of a sectioned note: the selected section's title and position open a picker
 * listing all [titles] below the bar; beside it are rename and add.
 */
@Composable
fun NoteSectionBar(
    titles: List<String>,
    selectedIndex: Int,
    pickerExpanded: Boolean,
    background: Color,
    onTogglePicker: () -> Unit,
    onSelectSection: (Int) -> Unit,
    onAddSection: () -> Unit,
    onRenameSection: () -> Unit,
) {
    // The bar sits on the reader's background, so its content takes black or white by contrast.
    val contentColor = if (background.luminance() > 0.5f) Color.Black else Color.White
    // For example, a white background (luminance 1) gives black content with 60% alpha for
    // secondary text.
    val mutedColor = contentColor.copy(alpha = 0.6f)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(background),
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole title area is the tap target for opening and closing the picker. Its
            // weight fills the width left by the two icon buttons.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onTogglePicker)
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = sectionTitle(titles, selectedIndex),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = contentColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The label shows selectedIndex + 1 of the title count, so index 1 of 5 titles
                    // reads as 2 and 5. It is hidden with no titles, where the title line falls
                    // back to the numbered section name.
                    if (titles.isNotEmpty()) {
                        Text(
                            text = stringResource(R.string.section_count_label, selectedIndex + 1, titles.size),
                            style = MaterialTheme.typography.bodySmall,
                            color = mutedColor,
                        )
                    }
                }
                // The arrow only reflects pickerExpanded; toggling it is left to onTogglePicker.
                Icon(
                    if (pickerExpanded) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown,
                    contentDescription = stringResource(R.string.go_to_section),
                    tint = contentColor,
                )
            }
            // Rename and add pass no index, so the caller applies them to its own selection.
            IconButton(onClick = onRenameSection) {
                Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.rename), tint = contentColor)
            }
            IconButton(onClick = onAddSection) {
                Icon(Icons.Default.Add, contentDescription = null, tint = contentColor)
            }
        }
        // The picker is part of this column, so opening it makes the bar taller rather than
        // drawing over the editor.
        if (pickerExpanded) {
            // A long list scrolls inside a capped height, so the editor keeps most of the screen.
            Column(
                modifier = Modifier
                    .heightIn(max = 240.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // A row only reports its index. Changing the selection and closing the picker are
                // up to the caller.
                titles.indices.forEach { index ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectSection(index) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = sectionTitle(titles, index),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (index == selectedIndex) FontWeight.SemiBold else FontWeight.Normal,
                            color = contentColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // The selected row gets both a bolder title and this check mark.
                        if (index == selectedIndex) {
                            Icon(Icons.Default.Check, contentDescription = null, tint = contentColor)
                        }
                    }
                }
            }
        }
    }
}

// A section without a title shows its position, as "Section 2".
@Composable
private fun sectionTitle(titles: List<String>, index: Int): String =
    titles.getOrNull(index)?.takeIf { it.isNotBlank() } ?: stringResource(R.string.section_fallback, index + 1)
