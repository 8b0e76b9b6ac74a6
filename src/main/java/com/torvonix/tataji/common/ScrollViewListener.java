/*
 * Callback for ObservableScrollView. It receives the view together with its new and old scroll
 * offsets.
 */
package com.torvonix.tataji.common;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
