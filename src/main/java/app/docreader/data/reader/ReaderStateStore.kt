/*
 * Saves and loads the reader's settings, reading progress, bookmarks, book statuses, library
 * roots, library view choices, pinned and note ids, note links and recent documents, each as one
 * string in a private SharedPreferences file. Every save turns its whole collection into a single
 * JSON (or plain enum-name) string and writes it through put with commit. Every load reads that
 * string back, parses it inside runCatching so malformed text becomes null, and rebuilds the model
 * with opt* defaults. Enums are stored by name and resolved again through enumOrNull or enumOf, so
 * a name that matches no constant either drops the entry or falls back to a default. The helpers
 * objects, enumOrNull and enumOf at the end serve both ReaderStateStore and RecentDocumentStore.
 */
package app.docreader.data.reader

import android.content.Context
import android.content.SharedPreferences
import app.docreader.data.BookNoteLink
import app.docreader.data.BookStatus
import app.docreader.data.library.LibraryFileFilter
import app.docreader.data.library.LibraryRoot
import app.docreader.data.library.LibrarySortMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * The reader's saved state, kept as JSON in the app's private preferences. Each save replaces the
 * whole value of its kind; a value that cannot be read loads as empty or default.
 */
object ReaderStateStore {
    /**
     * RecentDocumentStore writes to a different file, so its key cannot collide with the keys used
     * here.
     */
    private const val PREFS = "reader_state"

    /**
     * The keys written here must match the ones loadPreferences reads. Floats are written as
     * doubles so they come back through optDouble.
     */
    fun savePreferences(context: Context, preferences: ReaderPreferences) = put(
        context, "preferences", JSONObject()
            .put("themeMode", preferences.themeMode.name)
            .put("fontChoice", preferences.fontChoice.name)
            .put("fontSizeSp", preferences.fontSizeSp)
            .put("lineSpacing", preferences.lineSpacing.toDouble())
            .put("navigationMode", preferences.navigationMode.name)
            .put("readingRuler", preferences.readingRuler)
            .put("readingRulerPosition", preferences.readingRulerPosition.toDouble())
            .put("volumeButtonsTurnPages", preferences.volumeButtonsTurnPages)
            .put("invertVolumeButtons", preferences.invertVolumeButtons)
            .put("keepScreenOn", preferences.keepScreenOn)
            .put("orientation", preferences.orientation.name)
            .put("vibrateOnPageTurn", preferences.vibrateOnPageTurn)
            .put("openPreviousChapterAtEnd", preferences.openPreviousChapterAtEnd)
            .put("language", preferences.language.name)
            .toString()
    )

    /**
     * A missing or wrongly typed field takes the matching ReaderPreferences default. For example,
     * a stored {"fontSizeSp":22} loads as size 22 with every other setting at its default.
     * optString gives "" for a missing key, and "" matches no enum name, so enumOf returns the
     * default.
     */
    fun loadPreferences(context: Context): ReaderPreferences {
        val defaults = ReaderPreferences()
        // When nothing is saved yet, or the text is not a JSON object, the result is all defaults.
        val json = getObject(context, "preferences") ?: return defaults
        // The ruler position is clamped again on load, so a stored 1.2 comes back as 0.95.
        return ReaderPreferences(
            themeMode = enumOf(json.optString("themeMode"), defaults.themeMode),
            fontChoice = enumOf(json.optString("fontChoice"), defaults.fontChoice),
            fontSizeSp = json.optInt("fontSizeSp", defaults.fontSizeSp),
            lineSpacing = json.optDouble("lineSpacing", defaults.lineSpacing.toDouble()).toFloat(),
            navigationMode = enumOf(json.optString("navigationMode"), defaults.navigationMode),
            readingRuler = json.optBoolean("readingRuler", defaults.readingRuler),
            readingRulerPosition = sanitizeReadingRulerPosition(
                json.optDouble("readingRulerPosition", defaults.readingRulerPosition.toDouble()).toFloat()
            ),
            volumeButtonsTurnPages = json.optBoolean("volumeButtonsTurnPages", defaults.volumeButtonsTurnPages),
            invertVolumeButtons = json.optBoolean("invertVolumeButtons", defaults.invertVolumeButtons),
            keepScreenOn = json.optBoolean("keepScreenOn", defaults.keepScreenOn),
            orientation = enumOf(json.optString("orientation"), defaults.orientation),
            vibrateOnPageTurn = json.optBoolean("vibrateOnPageTurn", defaults.vibrateOnPageTurn),
            openPreviousChapterAtEnd = json.optBoolean("openPreviousChapterAtEnd", defaults.openPreviousChapterAtEnd),
            language = enumOf(json.optString("language"), defaults.language),
        )
    }

    /** Progress is kept newest first. */
    fun saveProgress(context: Context, progressByUri: Map<String, ReadingProgress>) = put(
        context, "progress", JSONArray(
            progressByUri.values.sortedWith(NewestProgressFirstComparator()).map {
                // The map key is not written separately, because loadProgress keys each entry
                // again by its uriString.
                JSONObject()
                    .put("uri", it.uriString)
                    .put("pdfPageIndex", it.pdfPageIndex)
                    .put("pdfPageCount", it.pdfPageCount)
                    .put("pdfZoomScale", it.pdfZoomScale.toDouble())
                    .put("txtScrollFraction", it.txtScrollFraction.toDouble())
                    .put("epubChapterIndex", it.epubChapterIndex)
                    .put("epubChapterCount", it.epubChapterCount)
                    .put("epubScrollFraction", it.epubScrollFraction.toDouble())
                    .put("updatedAt", it.updatedAt)
            }
        ).toString()
    )

    /**
     * associate keeps the last object for a repeated uri. Since saveProgress writes newest first,
     * the older entry wins when two share a uri. Missing numbers load as 0, except zoom, which
     * loads as 1.0.
     */
    fun loadProgress(context: Context): Map<String, ReadingProgress> =
        objects(getArray(context, "progress")).associate {
            val progress = ReadingProgress(
                uriString = it.getString("uri"),
                pdfPageIndex = it.optInt("pdfPageIndex"),
                pdfPageCount = it.optInt("pdfPageCount"),
                pdfZoomScale = it.optDouble("pdfZoomScale", 1.0).toFloat(),
                txtScrollFraction = it.optDouble("txtScrollFraction", 0.0).toFloat(),
                epubChapterIndex = it.optInt("epubChapterIndex"),
                epubChapterCount = it.optInt("epubChapterCount"),
                epubScrollFraction = it.optDouble("epubScrollFraction", 0.0).toFloat(),
                updatedAt = it.optLong("updatedAt"),
            )
            progress.uriString to progress
        }

    /**
     * Bookmarks keep the order of the given list; nothing is sorted here.
     */
    fun saveBookmarks(context: Context, bookmarks: List<ReadingBookmark>) = put(
        context, "bookmarks", JSONArray(
            bookmarks.map {
                JSONObject()
                    .put("id", it.id)
                    .put("uri", it.uriString)
                    .put("title", it.title)
                    .put("type", it.type.name)
                    .put("label", it.label)
                    .put("pdfPageIndex", it.pdfPageIndex)
                    .put("pdfPageCount", it.pdfPageCount)
                    .put("epubChapterIndex", it.epubChapterIndex)
                    .put("epubChapterCount", it.epubChapterCount)
                    .put("scrollFraction", it.scrollFraction.toDouble())
                    .put("createdAt", it.createdAt)
            }
        ).toString()
    )

    /**
     * A bookmark whose type name matches no DocumentType is dropped rather than given a default
     * type.
     */
    fun loadBookmarks(context: Context): List<ReadingBookmark> =
        objects(getArray(context, "bookmarks")).mapNotNull {
            ReadingBookmark(
                id = it.getString("id"),
                uriString = it.getString("uri"),
                title = it.optString("title"),
                type = enumOrNull<DocumentType>(it.optString("type")) ?: return@mapNotNull null,
                label = it.optString("label"),
                pdfPageIndex = it.optInt("pdfPageIndex"),
                pdfPageCount = it.optInt("pdfPageCount"),
                epubChapterIndex = it.optInt("epubChapterIndex"),
                epubChapterCount = it.optInt("epubChapterCount"),
                scrollFraction = it.optDouble("scrollFraction", 0.0).toFloat(),
                createdAt = it.optLong("createdAt"),
            )
        }

    /**
     * Written as one JSON object whose keys are the map's keys and whose values are status names.
     */
    fun saveBookStatuses(context: Context, statuses: Map<String, BookStatus>) =
        put(context, "bookStatuses", JSONObject(statuses.mapValues { it.value.name }).toString())

    /**
     * An entry whose status name matches no BookStatus is left out of the result.
     */
    fun loadBookStatuses(context: Context): Map<String, BookStatus> =
        stringMap(context, "bookStatuses").mapNotNull { (uri, name) -> enumOrNull<BookStatus>(name)?.let { uri to it } }.toMap()

    /**
     * Only the tree uri string and display name of each root are kept.
     */
    fun saveLibraryRoots(context: Context, roots: List<LibraryRoot>) = put(
        context, "libraryRoots",
        JSONArray(roots.map { JSONObject().put("treeUri", it.treeUriString).put("name", it.name) }).toString()
    )

    /**
     * A root with no saved name loads with an empty name.
     */
    fun loadLibraryRoots(context: Context): List<LibraryRoot> =
        objects(getArray(context, "libraryRoots")).map { LibraryRoot(it.getString("treeUri"), it.optString("name")) }

    /**
     * Stored as the bare enum name, not as JSON, so it is read with getString instead of
     * getObject.
     */
    fun saveLibrarySortMode(context: Context, sortMode: LibrarySortMode) = put(context, "librarySortMode", sortMode.name)

    /**
     * A missing key gives null, which matches no constant, so sorting falls back to NAME.
     */
    fun loadLibrarySortMode(context: Context): LibrarySortMode =
        enumOf(prefs(context).getString("librarySortMode", null), LibrarySortMode.NAME)

    /**
     * Stored as the bare enum name, like the sort mode.
     */
    fun saveLibraryFileFilter(context: Context, filter: LibraryFileFilter) = put(context, "libraryFileFilter", filter.name)

    /**
     * A missing or unknown filter name loads as ALL.
     */
    fun loadLibraryFileFilter(context: Context): LibraryFileFilter =
        enumOf(prefs(context).getString("libraryFileFilter", null), LibraryFileFilter.ALL)

    /**
     * The tab name is stored as given; this code does not check it.
     */
    fun saveHomeTabName(context: Context, tabName: String) = put(context, "homeTab", tabName)

    /** The saved home tab, or an empty string before one was chosen. */
    fun loadHomeTabName(context: Context): String = prefs(context).getString("homeTab", null).orEmpty()

    /**
     * Kept as a JSON array of strings through putSet.
     */
    fun savePinnedLibraryItemIds(context: Context, ids: Set<String>) = putSet(context, "pinnedLibraryItemIds", ids)

    /**
     * Loads in saved order, or as an empty set when nothing was saved.
     */
    fun loadPinnedLibraryItemIds(context: Context): Set<String> = loadSet(context, "pinnedLibraryItemIds")

    /**
     * Kept as a JSON array of strings through putSet.
     */
    fun saveNoteDocumentIds(context: Context, ids: Set<String>) = putSet(context, "noteDocumentIds", ids)

    /**
     * Loads in saved order, or as an empty set when nothing was saved.
     */
    fun loadNoteDocumentIds(context: Context): Set<String> = loadSet(context, "noteDocumentIds")

    /**
     * One JSON object whose keys are item ids and whose values are the added-at numbers.
     */
    fun saveLibraryAddedAt(context: Context, addedAtById: Map<String, Long>) =
        put(context, "libraryAddedAt", JSONObject(addedAtById).toString())

    /**
     * A value that is not a number loads as 0 through optLong.
     */
    fun loadLibraryAddedAt(context: Context): Map<String, Long> {
        val json = getObject(context, "libraryAddedAt") ?: return emptyMap()
        return json.keys().asSequence().associateWith { json.optLong(it) }
    }

    /**
     * Each link is stored as a nested object with noteUri and noteTitle under the book's key.
     */
    fun saveBookNoteLinks(context: Context, links: Map<String, BookNoteLink>) = put(
        context, "bookNoteLinks",
        JSONObject(links.mapValues { JSONObject().put("noteUri", it.value.noteUriString).put("noteTitle", it.value.noteTitle) })
            .toString()
    )

    /**
     * A key whose value is not a JSON object is skipped, because optJSONObject returns null for
     * it.
     */
    fun loadBookNoteLinks(context: Context): Map<String, BookNoteLink> {
        val json = getObject(context, "bookNoteLinks") ?: return emptyMap()
        return json.keys().asSequence().mapNotNull { book ->
            json.optJSONObject(book)?.let { book to BookNoteLink(it.getString("noteUri"), it.optString("noteTitle")) }
        }.toMap()
    }

    /** The last section opened in each sectioned note, keyed by the note's uri string. */
    fun saveLastNoteSections(context: Context, sections: Map<String, String>) =
        put(context, "lastNoteSections", JSONObject(sections).toString())

    /**
     * Reads the object that saveLastNoteSections wrote; it is empty when nothing was saved.
     */
    fun loadLastNoteSections(context: Context): Map<String, String> = stringMap(context, "lastNoteSections")

    /**
     * The file is looked up on each call. Android caches SharedPreferences instances by name, so
     * the lookup is cheap.
     */
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * All save functions end here, one key per call.
     */
    private fun put(context: Context, key: String, value: String) {
        // commit writes synchronously on the calling thread, unlike apply. Its success flag is
        // ignored.
        prefs(context).edit().putString(key, value).commit()
    }

    /**
     * The set is written in its iteration order, which loadSet keeps.
     */
    private fun putSet(context: Context, key: String, ids: Set<String>) = put(context, key, JSONArray(ids.toList()).toString())

    /**
     * A missing or malformed value gives an empty set.
     */
    private fun loadSet(context: Context, key: String): Set<String> {
        val array = getArray(context, key) ?: return emptySet()
        // LinkedHashSet keeps the stored order and merges repeated ids into one.
        return (0 until array.length()).mapTo(LinkedHashSet()) { array.getString(it) }
    }

    /**
     * Reads a flat JSON object of string values. A missing or malformed value gives an empty map.
     */
    private fun stringMap(context: Context, key: String): Map<String, String> {
        val json = getObject(context, key) ?: return emptyMap()
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    /**
     * A missing key or text that is not a JSON object gives null; each caller turns null into
     * empty or default.
     */
    private fun getObject(context: Context, key: String): JSONObject? =
        prefs(context).getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Same as getObject, but for values stored as JSON arrays.
     */
    private fun getArray(context: Context, key: String): JSONArray? =
        prefs(context).getString(key, null)?.let { runCatching { JSONArray(it) }.getOrNull() }
}

/**
 * The recent documents of the Reading tab, in their saved order.
 */
object RecentDocumentStore {
    /**
     * A file separate from ReaderStateStore's, holding the single key below.
     */
    private const val PREFS = "recent_documents"
    private const val KEY = "recents"

    /**
     * The list is saved in the order given. RecentReadingActions.updatedForOpen builds that order
     * newest first.
     */
    fun save(context: Context, recents: List<RecentDocument>) {
        val json = JSONArray(
            recents.map {
                JSONObject().put("uri", it.uriString).put("title", it.title).put("type", it.type.name).put("openedAt", it.openedAt)
            }
        )
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json.toString()).commit()
    }

    /**
     * Returns an empty list when nothing is saved or the text is not a JSON array.
     */
    fun load(context: Context): List<RecentDocument> {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        val array = saved?.let { runCatching { JSONArray(it) }.getOrNull() }
        // An entry whose type name matches no DocumentType is dropped.
        return objects(array).mapNotNull {
            RecentDocument(
                uriString = it.getString("uri"),
                title = it.optString("title"),
                type = enumOrNull<DocumentType>(it.optString("type")) ?: return@mapNotNull null,
                openedAt = it.optLong("openedAt"),
            )
        }
    }
}

/**
 * Array elements that are not JSON objects are skipped. A null array gives an empty list.
 */
private fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

/**
 * Compares exact, case-sensitive constant names one by one, so null and "" never match.
 */
private inline fun <reified E : Enum<E>> enumOrNull(name: String?): E? = enumValues<E>().firstOrNull { it.name == name }

/**
 * Used where a setting must always have a value, unlike enumOrNull, which lets callers drop
 * entries.
 */
private inline fun <reified E : Enum<E>> enumOf(name: String?, default: E): E = enumOrNull<E>(name) ?: default
