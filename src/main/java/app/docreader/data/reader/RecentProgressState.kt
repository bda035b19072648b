/*
 * Holds the list of recent documents together with a map from string keys to reading progress.
 */
package app.docreader.data.reader

data class RecentProgressState(
    val recents: List<RecentDocument>,
    val progressByUri: Map<String, ReadingProgress>,
)
