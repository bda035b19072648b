/*
 * Checks how DocumentResolver turns a uri into a ReaderDocument: the title is the name without its
 * extension, and the type comes from the extension, whether the uri is a provider document, a file
 * or an archive entry.
 */
package app.docreader.data

import android.net.Uri
import app.docreader.R
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReaderDocument
import app.docreader.stubs.LocalFolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentResolverTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun contentAndFileUrisAreNamedAndTyped() {
        val folder = temp.newFolder("Downloads")
        File(folder, "The Hobbit.fb2").writeText("fb2")
        LocalFolderDocumentsProvider.register(folder)
        val picked = LocalFolderDocumentsProvider.documentUri("The Hobbit.fb2")
        assertEquals(ReaderDocument(picked, "The Hobbit", DocumentType.FB2), DocumentResolver.resolve(context, picked))

        val file = Uri.fromFile(File(folder, "Report.PDF"))
        // The upper-case .PDF still maps to PDF, and the file is never created, so resolving a
        // file uri needs only its path.
        assertEquals(ReaderDocument(file, "Report", DocumentType.PDF), DocumentResolver.resolve(context, file))
    }

    @Test
    fun aBookInsideAnArchiveKeepsItsEntryUriAndOtherFilesAreRefused() {
        // The title is the entry's last path segment, so dir/Emma.txt gives Emma.
        val entryUri = Uri.parse(buildBookUriString(ARCHIVE_BOOK_SCHEME, "content://p/document/x.7z", "dir/Emma.txt"))
        assertEquals(ReaderDocument(entryUri, "Emma", DocumentType.TXT), DocumentResolver.resolve(context, entryUri))

        // An unsupported extension throws, with the localized unsupported_file_type text as the
        // message.
        val error = runCatching { DocumentResolver.resolve(context, Uri.fromFile(File("/sdcard/photo.jpg"))) }.exceptionOrNull()
        assertEquals(context.getString(R.string.unsupported_file_type), error?.message)
    }
}
