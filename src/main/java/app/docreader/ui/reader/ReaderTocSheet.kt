package app.docreader.ui.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.docreader.R

/** One line of the contents: the position it leads to and its title. */
data class ReaderTocEntry(
    val index: Int,
    val title: String,
)

/**
 * The contents list, shown below the top bar; the entry whose index is [currentIndex] is marked
 * and the list opens scrolled to it.
 */
@Composable
fun ReaderTocOverlay(
    title: String,
    entries: List<ReaderTocEntry>,
    currentIndex: Int,
    onClose: () -> Unit,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = entries.indexOfFirst { it.index == currentIndex }.coerceAtLeast(0),
    )
    val rowContent = TocEntryRowContent(entries, currentIndex, onSelect)
    Surface(
        modifier = modifier
            .zIndex(4f)
            .statusBarsPadding()
            .padding(start = 12.dp, top = 64.dp, end = 12.dp)
            .fillMaxWidth()
            .fillMaxHeight(0.7f),
        shape = RoundedCornerShape(16.dp),
        tonalElevation = 4.dp,
        shadowElevation = 6.dp,
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                IconButton(onClick = onClose) {
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
                }
            }
            if (entries.isEmpty()) {
                Text(
                    text = stringResource(R.string.no_entries_available),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            LazyColumn(state = listState) {
                items(
                    count = entries.size,
                    key = TocEntryKeyAt(
                        { entry -> entry.index },
                        entries,
                    ),
                    contentType = TocEntryContentTypeAt(
                        SameTocEntryContentType,
                        entries,
                    ),
                ) { position -> rowContent(this, position) }
            }
        }
    }
}
