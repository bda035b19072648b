/*
 * Round-trips each kind of reader and library state through ReaderStateStore and
 * RecentDocumentStore, checks what loads when nothing is saved, and checks how opening a document
 * updates the recents list. The first test saves every kind of state, then loads each back and
 * compares it by equality, so a store that drops or alters a field shows up as a mismatch.
 */
package app.docreader.data

import app.docreader.data.library.LibraryFileFilter
import app.docreader.data.library.LibraryRoot
import app.docreader.data.library.LibrarySortMode
import app.docreader.data.reader.DocumentType
import app.docreader.data.reader.ReaderDocument
import app.docreader.data.reader.ReaderLanguage
import app.docreader.data.reader.ReaderNavigationMode
import app.docreader.data.reader.ReaderPreferences
import app.docreader.data.reader.ReaderStateStore
import app.docreader.data.reader.ReaderThemeMode
import app.docreader.data.reader.ReadingBookmark
import app.docreader.data.reader.ReadingProgress
import app.docreader.data.reader.RecentDocument
import app.docreader.data.reader.RecentDocumentStore
import app.docreader.data.reader.RecentReadingActions
import app.docreader.data.reader.epubBookmarkId
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReaderStateStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyKindOfStateComesBackAsSaved() {
        // Every field of the preferences is given a value, so each one must survive the save and
        // the load.
        val preferences = ReaderPreferences(
            themeMode = ReaderThemeMode.SEPIA, fontSizeSp = 22, lineSpacing = 1.8f,
            navigationMode = ReaderNavigationMode.SWIPE, readingRuler = true, readingRulerPosition = 0.3f,
            keepScreenOn = true, openPreviousChapterAtEnd = false, language = ReaderLanguage.NEPALI,
        )
        val recents = listOf(RecentDocument("content://a/1", "Dune", DocumentType.EPUB, 5L))
        // Entries are inserted oldest first, with updatedAt 7 and then 9, so the final order check
        // can see the store reorder them.
        val progress = mapOf(
            "content://a/1" to ReadingProgress("content://a/1", epubChapterIndex = 3, epubChapterCount = 9, epubScrollFraction = 0.4f, updatedAt = 7L),
            "content://a/2" to ReadingProgress("content://a/2", pdfPageIndex = 12, pdfPageCount = 40, pdfZoomScale = 1.5f, updatedAt = 9L),
        )
        // The bookmark id comes from epubBookmarkId with the same uri, chapter and fraction that
        // the bookmark stores.
        val bookmarks = listOf(
            ReadingBookmark(epubBookmarkId("content://a/1", 3, 0.4f), "content://a/1", "Dune", DocumentType.EPUB, "Part two", epubChapterIndex = 3, scrollFraction = 0.4f, createdAt = 8L),
        )
        // A tree uri with an encoded colon must come back exactly as given.
        val roots = listOf(LibraryRoot("content://p/tree/x%3ABooks", "Books"))
        ReaderStateStore.savePreferences(context, preferences)
        RecentDocumentStore.save(context, recents)
        ReaderStateStore.saveProgress(context, progress)
        ReaderStateStore.saveBookmarks(context, bookmarks)
        ReaderStateStore.saveBookStatuses(context, mapOf("content://a/1" to BookStatus.FINISHED))
        ReaderStateStore.saveLibraryRoots(context, roots)
        ReaderStateStore.saveLibrarySortMode(context, LibrarySortMode.READING_PROGRESS)
        ReaderStateStore.saveLibraryFileFilter(context, LibraryFileFilter.FB2)
        // The home tab is stored as its name string.
        ReaderStateStore.saveHomeTabName(context, "Reading")
        // Pinned ids mix a document uri and a folder id in one set.
        ReaderStateStore.savePinnedLibraryItemIds(context, setOf("content://a/1", "folder-id"))
        // A millisecond timestamp large enough to need a Long.
        ReaderStateStore.saveLibraryAddedAt(context, mapOf("content://a/1" to 1_700_000_000_000L))
        ReaderStateStore.saveNoteDocumentIds(context, setOf("content://a/note"))
        // A book links to a note by the note's uri and its title.
        ReaderStateStore.saveBookNoteLinks(context, mapOf("content://a/1" to BookNoteLink("content://a/note", "Dune Note")))
        // The last section opened in each note is remembered by title, not by index.
        ReaderStateStore.saveLastNoteSections(context, mapOf("content://a/note" to "Part two"))

                // Map equality ignores order, which is why the order of progress is checked
                // separately at the end.
                assertEquals(preferences, ReaderStateStore.loadPreferences(context))
        assertEquals(recents, RecentDocumentStore.load(context))
        assertEquals(progress, ReaderStateStore.loadProgress(context))
        assertEquals(bookmarks, ReaderStateStore.loadBookmarks(context))
        assertEquals(mapOf("content://a/1" to BookStatus.FINISHED), ReaderStateStore.loadBookStatuses(context))
        assertEquals(roots, ReaderStateStore.loadLibraryRoots(context))
        assertEquals(LibrarySortMode.READING_PROGRESS, ReaderStateStore.loadLibrarySortMode(context))
        assertEquals(LibraryFileFilter.FB2, ReaderStateStore.loadLibraryFileFilter(context))
        assertEquals("Reading", ReaderStateStore.loadHomeTabName(context))
        assertEquals(setOf("content://a/1", "folder-id"), ReaderStateStore.loadPinnedLibraryItemIds(context))
        assertEquals(mapOf("content://a/1" to 1_700_000_000_000L), ReaderStateStore.loadLibraryAddedAt(context))
        assertEquals(setOf("content://a/note"), ReaderStateStore.loadNoteDocumentIds(context))
        assertEquals(mapOf("content://a/1" to BookNoteLink("content://a/note", "Dune Note")), ReaderStateStore.loadBookNoteLinks(context))
        assertEquals(mapOf("content://a/note" to "Part two"), ReaderStateStore.loadLastNoteSections(context))
        // Progress is kept newest first.
        assertEquals(listOf("content://a/2", "content://a/1"), ReaderStateStore.loadProgress(context).keys.toList())
    }

    @Test
    fun nothingSavedLoadsDefaultsAndABadRulerPositionIsMadeUsable() {
        // With nothing saved in this test, each load returns a default object rather than null.
        assertEquals(ReaderPreferences(), ReaderStateStore.loadPreferences(context))
        assertEquals(LibrarySortMode.NAME, ReaderStateStore.loadLibrarySortMode(context))
        assertEquals(LibraryFileFilter.ALL, ReaderStateStore.loadLibraryFileFilter(context))
        assertEquals(emptyList<RecentDocument>(), RecentDocumentStore.load(context))
        // A ruler position of 3 is outside the usable range and loads back as 0.95.
        ReaderStateStore.savePreferences(context, ReaderPreferences(readingRulerPosition = 3f))
        assertEquals(0.95f, ReaderStateStore.loadPreferences(context).readingRulerPosition)
    }

    @Test
    fun openingADocumentPutsItAtTheTopOfTheRecentsOnce() {
        val recents = listOf(
            RecentDocument("content://a/1", "One", DocumentType.PDF, 1L),
            RecentDocument("content://a/2", "Two", DocumentType.TXT, 2L),
        )
        // Opening Two, which is already in the list, moves it to the front with the new time 9 and
        // drops its old entry, so it appears once and One follows.
        val updated = RecentReadingActions.updatedForOpen(recents, ReaderDocument(Uri.parse("content://a/2"), "Two", DocumentType.TXT), openedAt = 9L)
        assertEquals(listOf(RecentDocument("content://a/2", "Two", DocumentType.TXT, 9L), recents[0]), updated)
    }
}
