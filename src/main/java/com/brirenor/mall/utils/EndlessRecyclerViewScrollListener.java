/*
 * Drives all its state from onScrolled. previousTotalItemCount remembers the item count seen when
 * the last page arrived. loading stays true from a request until the count grows, so repeated
 * scroll events while a page is in flight never ask twice.
 */
package com.brirenor.mall.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled to within VISIBLE_THRESHOLD items of its end. The
 * first call passes page 1, the next page 2, and so on; a further call comes only after the item
 * count has grown, or after loadFailed.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true so that nothing is requested until the first items arrive and raise the count
     * above zero.
     */
    private boolean loading = true;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // The list shrank, for example after it was emptied: start counting again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // An emptied list waits for items again, as at start. A shrunk but non-empty list
            // stays ready, so it may ask for page 1 at once.
            loading = totalItemCount == 0;
        }

        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Example: with 20 items and last visible position 15, 15 + 5 = 20 is not above 20, so
        // nothing happens. At position 16, the next page is requested.
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    /** The page last asked for did not come: the next scroll near the end asks for it again. */
    public void loadFailed() {
        // Steps back one page, so that the increment on the next trigger asks for the same page
        // again.
        currentPage--;
        loading = false;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
