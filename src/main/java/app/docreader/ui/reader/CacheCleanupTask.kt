/*
 * Wraps cache cleanup as a suspend function value that takes a CoroutineScope and ignores it.
 */
package app.docreader.ui.reader

import android.content.Context

import app.docreader.data.AreadaCacheManager

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class CacheCleanupTask(
    private val appContext: Context?,
    private val protectedRoots: Set<File>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null appContext throws NullPointerException before cleanup starts.
        AreadaCacheManager.cleanup(appContext!!, protectedRoots)
    }
}
