/*
 * Picks the top-level screen from the view model's UI state and wraps it in a language override
 * and a light or dark Material theme. ReaderApp collects uiState and hands it to HomeScreen or
 * ReaderRoutes. It also keeps one map of library scroll positions for as long as it stays
 * composed, so the map outlives each visit to the home screen. LocalizedContent replaces the
 * configuration and context locals with ones for the chosen language. LocalizedContext serves that
 * language's resources and leaves every other lookup to the activity it wraps.
 */
package app.docreader.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import app.docreader.data.reader.ReaderLanguage
import app.docreader.ui.home.ErrorDialog
import app.docreader.ui.home.HomeScreen
import app.docreader.ui.reader.LibraryScrollPosition
import app.docreader.ui.reader.ReaderScreen
import app.docreader.ui.reader.ReaderViewModel
import java.util.Locale

/**
 * What MainActivity shows: the home screen, or the reader of the open document, in the chosen
 * language.
 */
@Composable
fun ReaderApp(viewModel: ReaderViewModel, onChooseFolder: () -> Unit, onOpenFile: () -> Unit, onQuit: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    // A plain map, not Compose state, so writing to it never triggers recomposition. It lives here
    // because opening a reader removes HomeScreen from composition, and remembered state inside
    // HomeScreen would be lost on the way back.
    val libraryScrollPositions = remember { mutableMapOf<String, LibraryScrollPosition>() }
    LocalizedContent(state.readerPreferences.language) {
        MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
            Surface(modifier = Modifier.fillMaxSize()) {
                val screen = state.screen
                if (screen == ReaderScreen.Home) {
                    HomeScreen(
                        state = state,
                        viewModel = viewModel,
                        libraryScrollPositions = libraryScrollPositions,
                        onChooseFolder = onChooseFolder,
                        onOpenFile = onOpenFile,
                        onDismissError = remember(viewModel) { HomeDismissErrorRef(viewModel) },
                        onDismissZipEntries = remember(viewModel) { DismissZipEntriesRef(viewModel) },
                        onQuit = onQuit,
                    )
                } else {
                    ReaderRoutes(screen, state, viewModel)
                    // Only the reader branch draws the error dialog here; on Home, HomeScreen
                    // shows it with its own dismiss callback, so the dialog never appears twice.
                    state.errorMessage?.let { ErrorDialog(it, remember(viewModel) { ReaderDismissErrorRef(viewModel) }) }
                }
            }
        }
    }
}

/** Shows [content] with the resources of [language]; SYSTEM keeps the system's. */
@Composable
private fun LocalizedContent(language: ReaderLanguage, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Recomputed only when the context, configuration or language changes. The block also sets the
    // JVM default locale, so code that formats with the default locale, such as the dates in the
    // book info menu, follows the chosen language.
    val localized = remember(context, configuration, language) {
        // An empty tag means follow the system: the first system locale becomes the default again,
        // and both locals pass through unchanged.
        if (language.tag.isEmpty()) {
            Locale.setDefault(configuration.locales[0])
            configuration to context
        } else {
            val locale = Locale.forLanguageTag(language.tag)
            Locale.setDefault(locale)
            // The Configuration copy constructor is used so that setLocale changes a new object
            // and leaves the activity's current configuration untouched.
            val localizedConfiguration = Configuration(configuration).apply { setLocale(locale) }
            // createConfigurationContext gives the right resources but is not the activity itself.
            // Wrapping the activity and swapping only its resources keeps anything that looks up
            // the activity through LocalContext working.
            localizedConfiguration to LocalizedContext(context, context.createConfigurationContext(localizedConfiguration).resources)
        }.also {
            // Dialogs and sheets are windows of their own, whose strings come from the activity's resources.
            @Suppress("DEPRECATION")
            context.resources.updateConfiguration(it.first, context.resources.displayMetrics)
        }
    }
    // Both locals are overridden together, so stringResource and any code reading LocalContext or
    // LocalConfiguration below see the same language.
    CompositionLocalProvider(LocalConfiguration provides localized.first, LocalContext provides localized.second, content = content)
}

/** The activity with the resources of another language; the activity stays its base context. */
private class LocalizedContext(base: Context, private val localizedResources: Resources) : ContextWrapper(base) {
    /**
     * Only getResources is overridden; every other call goes to the wrapped activity.
     */
    override fun getResources(): Resources = localizedResources
}
