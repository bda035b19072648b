/*
 * Parses the document's URI as an FB2 book with the document's title on every call and keeps no
 * cache. A null appContext throws before parsing starts.
 */
package app.docreader.ui.reader

import android.content.Context
import app.docreader.data.reader.ReaderDocument
import app.docreader.reader.fb2.Fb2Book
import app.docreader.reader.fb2.Fb2Engine
import kotlinx.coroutines.CoroutineScope

internal class LoadFb2BookTask(
    private val appContext: Context?,
    private val document: ReaderDocument
) : suspend (CoroutineScope) -> Fb2Book {
    override suspend fun invoke(scope: CoroutineScope): Fb2Book {
        return Fb2Engine.parse(
            appContext!!,
            document.uri,
            document.title
        )
    }
}
