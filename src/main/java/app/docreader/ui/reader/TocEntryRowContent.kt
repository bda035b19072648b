/*
 * Supplies the per-item content lambda for a lazy list of table-of-contents entries. For each
 * position it draws a full-width clickable row with the entry's title. Highlighting and clicks use
 * entry.index, not the list position, so the list can show entries whose own indexes differ from
 * their places in items.
 */
package app.docreader.ui.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

// Renders one TOC row; the row of the current entry is highlighted.
class TocEntryRowContent(
    private val items: List<ReaderTocEntry>,
    private val currentIndex: Int,
    private val onSelect: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * itemScope is accepted to fit the lazy item signature but is not used.
     */
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val entry = items[index]
        // Example: the third row (position 2) holding an entry with index 7 is highlighted only
        // when currentIndex is 7.
        val selected = entry.index == currentIndex
        // RectangleShape keeps adjacent rows flush, so the highlighted background fills its whole
        // row box.
        Surface(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = remember(onSelect, entry) {
                            { onSelect(entry.index) }
                        },
                    ),
            shape = RectangleShape,
            color =
                if (selected) {
                    // The selected row gets surfaceVariant behind primary-coloured text.
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    // Other rows use the plain surface colour with onSurface text.
                    MaterialTheme.colorScheme.surface
                },
        ) {
            // maxLines = 1 with the default overflow clips long titles at the row edge instead of
            // wrapping.
            Text(
                text = entry.title,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
            )
        }
    }
}
