/*
 * Provides two Material 3 alert dialogs whose button labels come from string resources. Neither
 * dialog hides itself, so the caller decides when each one is shown and removes it in the
 * callbacks.
 */
package app.docreader.ui.reader

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.docreader.R

/** A yes/no question with no title, for example "Discard this note?". */
@Composable
fun CompactChoiceDialog(
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping No and closing the dialog by back or an outside tap both call onDismiss, so the
    // caller cannot tell them apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.prompt_yes)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.prompt_no)) }
        },
    )
}

/** Asked when leaving an edited note: save, discard, or stay (dismiss). */
@Composable
fun SaveChangesDialog(
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
) {
    // Discard is the dismiss button. Back or an outside tap calls onDismiss instead, which neither
    // saves nor discards.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.save_changes_title)) },
        text = { Text(stringResource(R.string.save_changes_body)) },
        confirmButton = {
            TextButton(onClick = onSave) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDiscard) { Text(stringResource(R.string.discard)) }
        },
    )
}
