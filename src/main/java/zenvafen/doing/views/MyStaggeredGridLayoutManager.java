/*
 * Passes span count and orientation straight to StaggeredGridLayoutManager and adds no behaviour
 * of its own.
 */
package zenvafen.doing.views;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Staggered grid of the focus-mode page; the page overrides canScrollVertically so the outer
 * ScrollView does the scrolling.
 */
public class MyStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public MyStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
