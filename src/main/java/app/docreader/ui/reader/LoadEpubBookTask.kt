/*
 * Returns the parsed EPUB for a document. It reuses the view model's cache entry for the URI
 * string while EpubEngine still accepts it, and otherwise parses, stores the result and trims the
 * cache. Every cache read and write holds epubCacheLock.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.reader.ReaderDocument
import app.docreader.reader.epub.EpubBook
import app.docreader.reader.epub.EpubEngine
import kotlinx.coroutines.CoroutineScope

internal class LoadEpubBookTask(
    private val model: ReaderViewModel,
    private val document: ReaderDocument,
    private val appContext: Context?
) : suspend (CoroutineScope) -> EpubBook {
    override suspend fun invoke(scope: CoroutineScope): EpubBook {
        // Reuse a cached parse only while it is still usable.
        val cached = synchronized(model.epubCacheLock) {
            model.epubBookCache[document.uriString]?.takeIf(EpubEngine::isCacheUsable)
        }
        if (cached != null) {
            return cached
        }

        // Parsing runs outside the lock, so two loads of one document can both parse, and the
        // later store replaces the earlier one.
        val parsed = EpubEngine.parse(
            appContext!!,
            document.uri,
            document.title
        )
        synchronized(model.epubCacheLock) {
            model.epubBookCache[document.uriString] = parsed
        }
        model.trimEpubCache()
        return parsed
    }
}
