package com.alvonor.alvonor.customUi.Reader;

/**
 * Told by ObservableScrollView after each scroll change.
 */
public interface OnScrollListener {
    void onScrolled();
}
