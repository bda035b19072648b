package app.docreader.ui.home

internal class ClearSearchFocusOnScroll(
    private val searchFocused: androidx.compose.runtime.MutableState<Boolean>,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    // Once the list starts scrolling, the search field loses focus.
    override suspend fun emit(value: Boolean) {
        // Only a true value (scrolling began) while the field holds focus triggers the clear, so a
        // false emission or an unfocused field does nothing.
        if (value && readSearchFocused(searchFocused)) {
            clearSearchFocus(keyboardController, focusManager, searchFocused)
        }
    }
}
