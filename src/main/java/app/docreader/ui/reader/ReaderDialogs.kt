/*
 * Provides the reader's dialogs and in-place states: a numeric "go to" prompt, a confirm before
 * opening a link, a loading spinner, a message and a note popup. Each one reports back only
 * through its callbacks and keeps no state of its own beyond the typed text. The go-to dialog
 * works in 1-based numbers on screen but hands back a 0-based index.
 */
package app.docreader.ui.reader

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.docreader.R

/**
 * Asks for a 1-based position out of [itemCount] and hands the chosen 0-based index to [onGo];
 * [markText] labels the confirm button ("Go to" when null).
 */
@Composable
fun GoToPositionDialog(
    label: String,
    currentIndex: Int,
    itemCount: Int,
    onDismiss: () -> Unit,
    onGo: (Int) -> Unit,
    markText: String? = null,
) {
    // Saved across configuration changes, and it starts at the current position in 1-based form:
    // index 4 shows "5".
    var input by rememberSaveable { mutableStateOf((currentIndex + 1).toString()) }
    // Null unless the trimmed text parses and lies in 1..itemCount. "0" and "12" with 10 items
    // both give null, and with itemCount 0 nothing is valid. Input is kept to at most 7 digits, so
    // the parse cannot overflow Int.
    val target = input.trim().toIntOrNull()?.takeIf { it in 1..itemCount }
    // Converts back to 0-based: "12" calls onGo(11). It does nothing while target is null, so the
    // keyboard's Go key ignores invalid input just as the disabled button does.
    val go = { target?.let { onGo(it - 1) } }
    // The field is marked as an error only once something is typed. An empty field just leaves the
    // confirm button disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(label) },
        text = {
            OutlinedTextField(
                value = input,
                onValueChange = { value -> input = value.filter(Char::isDigit).take(7) },
                label = { Text("1 – $itemCount") },
                singleLine = true,
                isError = input.isNotEmpty() && target == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { go() }),
            )
        },
        confirmButton = {
            TextButton(onClick = { go() }, enabled = target != null) {
                // A caller-given label replaces the default "go to" text.
                Text(markText ?: stringResource(R.string.go_to))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/** Asks before a link leaves the reader for another app. */
@Composable
fun OpenLinkDialog(onDismiss: () -> Unit, onOpen: () -> Unit) {
    // Dismissing from outside calls onDismiss. Only the confirm button calls onOpen.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.open_link_question)) },
        confirmButton = {
            TextButton(onClick = onOpen) { Text(stringResource(R.string.prompt_yes)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.prompt_no)) }
        },
    )
}

/**
 * A full-size box with a spinner centred and the message 12dp below it.
 */
@Composable
fun LoadingState(message: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CircularProgressIndicator()
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A message in place of the content, with a dismiss button when [onDismiss] is given. */
@Composable
fun ReaderMessage(message: String, onDismiss: (() -> Unit)? = null) {
    // Fills the width with 24dp padding and does not centre itself, unlike LoadingState.
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = message, style = MaterialTheme.typography.bodyLarge)
        // Without a callback only the message is shown.
        if (onDismiss != null) {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.dismiss)) }
        }
    }
}

/** A note shown over the page; back or the close button dismisses it. */
@Composable
fun NotePopup(
    title: String,
    text: AnnotatedString,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While the popup is composed, the back press goes to onDismiss.
    BackHandler(onBack = onDismiss)
    // zIndex 4 draws it above sibling content with a lower z-index, and its width is capped at
    // 560dp on wide screens.
    Surface(
        modifier = modifier.zIndex(4f).widthIn(max = 560.dp),
        shape = RoundedCornerShape(16.dp),
        tonalElevation = 6.dp,
        shadowElevation = 8.dp,
    ) {
        Column(modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 12.dp, bottom = 8.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            // Long notes scroll inside a box capped at 320dp, so the close button stays reachable.
            Text(
                text = text,
                modifier = Modifier
                    .padding(top = 8.dp, end = 8.dp)
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Placed at the end edge of the column, under the text.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.close))
            }
        }
    }
}
