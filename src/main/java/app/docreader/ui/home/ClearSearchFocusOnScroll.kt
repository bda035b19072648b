/*
 * Collects a Boolean flow and, on a true value while the search field is marked focused, hands the
 * keyboard controller, focus manager and focus state to clearSearchFocus.
 */
package app.docreader.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

internal class ClearSearchFocusOnScroll(
    private val searchFocused: MutableState<Boolean>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : FlowCollector<Boolean> {
    // Once the list starts scrolling, the search field loses focus.
    override suspend fun emit(value: Boolean) {
        // False values, and true values that arrive while search is not focused, are ignored.
        if (value && readSearchFocused(searchFocused)) {
            clearSearchFocus(keyboardController, focusManager, searchFocused)
        }
    }
}
