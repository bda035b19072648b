package app.docreader.data.reader

// Orders reading progress entries by most recently updated first.
class NewestProgressFirstComparator : Comparator<ReadingProgress> {
    /**
     * Arguments are swapped to sort descending.
     */
    override fun compare(a: ReadingProgress, b: ReadingProgress): Int = compareValues(
        b.updatedAt,
        a.updatedAt
    )
}
