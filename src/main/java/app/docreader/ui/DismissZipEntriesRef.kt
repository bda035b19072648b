/*
 * Wraps a receiver as a no-argument callback; invoking it calls dismissZipEntries on that
 * receiver.
 */
package app.docreader.ui

import app.docreader.ui.reader.ReaderViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// Function reference bound to ReaderViewModel.dismissZipEntries().
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DismissZipEntriesRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    ReaderViewModel::class.java,
    "dismissZipEntries",
    "dismissZipEntries()V",
    0
), Function0<Unit> {
    override fun invoke() {
        dismissZipEntries()
    }

    /**
     * The receiver must be a non-null ReaderViewModel; otherwise the cast throws when the callback
     * runs.
     */
    fun dismissZipEntries() {
        (this.receiver as ReaderViewModel).dismissZipEntries()
    }
}
