/*
 * Persists the given ReaderPreferences through ReaderStateStore.savePreferences.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReaderStateStore

import kotlinx.coroutines.CoroutineScope

internal class SavePreferencesTask(
    private val appContext: Context?,
    private val sanitized: ReaderPreferences,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // No checking happens here; the value is written exactly as passed in.
        ReaderStateStore.savePreferences(appContext!!, sanitized)
    }
}
