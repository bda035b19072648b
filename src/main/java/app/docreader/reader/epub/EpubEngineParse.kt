/*
 * Runs EpubEngine.parseBlocking on the IO dispatcher so that copying, extraction and XML reading
 * stay off the calling thread.
 */
package app.docreader.reader.epub

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun parseEpubBlocking(
    context: Context,
    uri: Uri,
    fallbackTitle: String,
): EpubBook = withContext(Dispatchers.IO) {
    EpubEngine.parseBlocking(context, uri, fallbackTitle)
}
