/*
 * Replacement for com.cceriani.appcommonlib.views.LoadMoreListView, written for this project from
 * its callers (the list fragments); not the original library.
 */
package com.cceriani.appcommonlib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView that calls onLoadMore when its end comes into view, until onLoadMoreComplete.
 * ListView que pide más filas al llegar al final.
 */
public class LoadMoreListView extends ListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private boolean loadingMore = false;
    // the end was already in view at the last scroll report, so it is not a new arrival
    // el final ya estaba visible en el último aviso
    private boolean atEnd = false;

    public LoadMoreListView(Context context) {
        super(context);
        init();
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean end = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
                // fires only when the end comes into view, so a short list does not ask again
                // on every layout / solo al llegar al final
                if (end && !atEnd && onLoadMoreListener != null && !loadingMore) {
                    loadingMore = true;
                    onLoadMoreListener.onLoadMore();
                }
                atEnd = end;
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void onLoadMoreComplete() {
        loadingMore = false;
    }
}
