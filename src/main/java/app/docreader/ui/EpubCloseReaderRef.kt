/*
 * Wraps a receiver as a no-argument callback; invoking it calls closeReader on that receiver.
 */
package app.docreader.ui

import app.docreader.ui.reader.ReaderViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// Function reference bound to ReaderViewModel.closeReader().
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class EpubCloseReaderRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    ReaderViewModel::class.java,
    "closeReader",
    "closeReader()V",
    0
), Function0<Unit> {
    override fun invoke() {
        closeReader()
    }

    /**
     * The receiver must be a non-null ReaderViewModel; otherwise the cast throws when the callback
     * runs.
     */
    fun closeReader() {
        (this.receiver as ReaderViewModel).closeReader()
    }
}
