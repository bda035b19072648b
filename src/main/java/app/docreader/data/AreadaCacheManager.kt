package app.docreader.data

import android.content.Context
import java.io.File

/**
 * The cache of books taken out of archives (and of archive copies made while reading them), and
 * of the extracted EPUB books.
 */
object AreadaCacheManager {
    /**
     * Creates the folder on every call, so callers can write into it directly.
     */
    fun extractionDir(context: Context): File = File(context.cacheDir, "archive-books").apply { mkdirs() }

    /**
     * Deletes everything in the extraction caches except what lies in, or holds, a protected root
     * (the books that are open).
     */
    fun cleanup(context: Context, protectedRoots: Set<File>) {
        val kept = protectedRoots.map { it.absoluteFile.normalize() }
        fun isKept(file: File): Boolean {
            val path = file.absoluteFile.normalize()
            // Both directions are checked: a file inside a kept root is spared, and so is each
            // folder above one. File.startsWith compares whole path parts, so "a/bc" is not inside
            // "a/b".
            return kept.any { path.startsWith(it) || it.startsWith(path) }
        }
        fun clean(dir: File) {
            dir.listFiles()?.forEach { child ->
                when {
                    !isKept(child) -> child.deleteRecursively()
                    // A folder that holds a kept root is entered, so its other contents are still
                    // deleted.
                    child.isDirectory -> clean(child)
                }
            }
        }
        clean(extractionDir(context))
        clean(File(context.cacheDir, "epub"))
    }
}
