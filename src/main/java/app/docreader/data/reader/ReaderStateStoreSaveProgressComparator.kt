package app.docreader.data.reader

// Orders reading progress entries by most recently updated first.
class ReaderStateStoreSaveProgressComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped to sort descending; any non-ReadingProgress element throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as ReadingProgress).updatedAt,
        (a as ReadingProgress).updatedAt
    )
}
