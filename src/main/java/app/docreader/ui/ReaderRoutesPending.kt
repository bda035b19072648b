package app.docreader.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.docreader.ui.reader.ReaderScreen
import app.docreader.ui.reader.ReaderUiState
import app.docreader.ui.reader.ReaderViewModel

// LEAD: wire readers. Staged in place of ReaderRoutes.kt while the reader screens don't compile:
// delete this file and stage ReaderRoutes.kt instead.
@Composable
internal fun ReaderRoutes(screen: ReaderScreen, state: ReaderUiState, viewModel: ReaderViewModel) {
    BackHandler(onBack = viewModel::closeReader)
    val document = when (screen) {
        ReaderScreen.Home -> null
        is ReaderScreen.Pdf -> screen.document
        is ReaderScreen.Text -> screen.document
        is ReaderScreen.Epub -> screen.document
        is ReaderScreen.Fb2 -> screen.document
    }
    Text(document?.title.orEmpty())
}
