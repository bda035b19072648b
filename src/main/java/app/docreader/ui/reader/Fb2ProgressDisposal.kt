/*
 * Saves FB2 reading progress when the enclosing DisposableEffect is disposed. It reads chapter
 * index, scrollability and scroll fraction through State holders, so the values saved are those
 * current at disposal, not those at creation.
 */
package app.docreader.ui.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class Fb2ProgressDisposal(
    private val screen: ReaderScreen.Fb2,
    private val onSaveProgress: (Int, Int, Float) -> Unit,
    private val latestChapterIndex: State<Int>,
    private val latestSectionScrollable: State<Boolean>,
    private val latestScrollFraction: State<Float>,
) : DisposableEffectResult {
    override fun dispose() {
        val totalChapters = screen.book.chapters.size
        val section = latestChapterIndex.value
        // The last chapter counts as fully read when it cannot scroll
        val sectionFraction = if (section >= totalChapters - 1 && !latestSectionScrollable.value) {
            1f
        } else {
            latestScrollFraction.value
        }
        // With 10 chapters and chapter 9 open, an unscrollable section saves (9, 10, 1f), while a
        // scrollable one saves its stored fraction instead.
        onSaveProgress(section, totalChapters, sectionFraction)
    }
}
