package widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

/**
 * Slides the add button out while the list scrolls down and back while it scrolls up.
 */
public class FabScrollListener implements AbsListView.OnScrollListener {
    private final View fab;
    private final float offset;
    private int lastFirst;
    private int lastTop;

    public FabScrollListener(View fab, Context context) {
        this.fab = fab;
        // The button's height and margin: 56dp + 16dp.
        offset = 72 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
        View top = view.getChildAt(0);
        int topY = top == null ? 0 : top.getTop();
        // Scrolling down means a later first row, or the same row moved up. topY falls as the list
        // moves down.
        if (first > lastFirst || (first == lastFirst && topY < lastTop))
            hide();
        else if (first < lastFirst || topY > lastTop)
            show();
        lastFirst = first;
        lastTop = topY;
    }

    /**
     * Slides the button down by offset, for example 144 px at density 2.
     */
    public void hide() {
        fab.animate().translationY(offset);
    }

    public void show() {
        fab.animate().translationY(0);
    }
}
