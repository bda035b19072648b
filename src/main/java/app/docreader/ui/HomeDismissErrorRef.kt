/*
 * Wraps a receiver as a no-argument callback; invoking it calls dismissError on that receiver.
 */
package app.docreader.ui

import app.docreader.ui.reader.ReaderViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// Function reference bound to ReaderViewModel.dismissError().
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class HomeDismissErrorRef(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    ReaderViewModel::class.java,
    "dismissError",
    "dismissError()V",
    0
), Function0<Unit> {
    override fun invoke() {
        dismissError()
    }

    /**
     * The receiver must be a non-null ReaderViewModel; otherwise the cast throws when the callback
     * runs.
     */
    fun dismissError() {
        (this.receiver as ReaderViewModel).dismissError()
    }
}
