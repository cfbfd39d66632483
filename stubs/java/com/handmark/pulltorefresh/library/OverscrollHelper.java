// Stand-in for the pull-to-refresh library's com.handmark.pulltorefresh.library.OverscrollHelper, which is not served here: only the members this app calls.
package com.handmark.pulltorefresh.library;

/** Lets a refreshable view's own over-scroll (a fling past its top) show the pull-to-refresh header briefly. */
public final class OverscrollHelper {

    private OverscrollHelper() {
    }

    /**
     * Call from the refreshable view's overScrollBy(), with the same arguments.
     * A fling (not a touch) that runs past the top bounces the header into view and back.
     */
    public static void overScrollBy(PullToRefreshBase<?> view, int deltaX, int scrollX, int deltaY, int scrollY,
            boolean isTouchEvent) {
        if (isTouchEvent || view.getPullToRefreshScrollDirection() != PullToRefreshBase.Orientation.VERTICAL) {
            return;
        }
        int overscroll = scrollY + deltaY;
        if (overscroll < 0) {
            view.bounceHeader(-overscroll);
        }
    }
}
