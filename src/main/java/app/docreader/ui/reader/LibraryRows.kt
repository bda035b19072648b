/*
 * Draws the rows of the library lists: BookRow and FolderRow each map their data onto one private
 * LibraryRow. LibraryRow lays out a full-width clickable surface with an icon, a title, an
 * optional details line, and then the note and pin markers. Selection changes both the background,
 * to secondaryContainer, and the leading icon, to a check mark.
 */
package app.docreader.ui.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.docreader.R
import app.docreader.data.reader.DocumentType

/**
 * A book of the library, the Reading tab or the bookmarks: its title, then its format (or
 * [supportingText]), [progress] and [duplicateLabel] on one line.
 */
@Composable
fun BookRow(
    title: String,
    type: DocumentType,
    progress: String?,
    pinned: Boolean,
    hasNote: Boolean,
    supportingText: String?,
    duplicateLabel: String? = null,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The details line joins its non-null parts with " · "; for example, a null supportingText,
    // type ARCHIVE and progress "42%" give "ARCHIVE · 42%". Because type.name is the fallback, a
    // book always gets a details line, and that fallback is the raw enum name.
    LibraryRow(
        icon = if (type == DocumentType.ARCHIVE) Icons.Outlined.FolderZip else Icons.AutoMirrored.Outlined.MenuBook,
        iconDescription = stringResource(R.string.file),
        title = title,
        details = listOfNotNull(supportingText ?: type.name, progress, duplicateLabel).joinToString(" · "),
        pinned = pinned,
        hasNote = hasNote,
        selected = selected,
        onClick = onClick,
    )
}

/**
 * Folders pass null details, so only the name line shows, and hasNote is fixed to false, so no
 * note marker appears.
 */
@Composable
fun FolderRow(name: String, pinned: Boolean, selected: Boolean, onClick: () -> Unit) {
    LibraryRow(Icons.Outlined.Folder, stringResource(R.string.folder), name, null, pinned, false, selected, onClick)
}

/**
 * Shared layout for both row kinds; a null details value leaves out the second text line.
 */
@Composable
private fun LibraryRow(
    icon: ImageVector,
    iconDescription: String,
    title: String,
    details: String?,
    pinned: Boolean,
    hasNote: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Surface with onClick makes the whole row a single click target, and its colour is what marks
    // the selection.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // When the row is selected, the check icon replaces the type icon but keeps the file
            // or folder content description.
            Icon(if (selected) Icons.Filled.CheckCircle else icon, contentDescription = iconDescription)
            // weight(1f) gives the text column the leftover width, so the markers stay at the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                // Titles wrap to at most two lines and then end with an ellipsis; the details text
                // has no line limit.
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (details != null) {
                    Text(details, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The note marker always comes before the pin marker when both are shown.
            if (hasNote) Icon(Icons.AutoMirrored.Outlined.StickyNote2, contentDescription = stringResource(R.string.book_note))
            if (pinned) Icon(Icons.Filled.PushPin, contentDescription = stringResource(R.string.pinned))
        }
    }
}
