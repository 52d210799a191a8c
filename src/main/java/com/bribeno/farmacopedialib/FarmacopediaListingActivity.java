/*
 * Base for screens that show a loading indicator while data downloads and then fill a list or
 * grid. Subclasses assign the view fields and downloadWebPage. Each helper checks its views for
 * null, so a layout may have a list, a grid, both or neither. The progress helpers swap the stub
 * and the content frame, and onDestroy destroys any download still held.
 */
package com.bribeno.farmacopedialib;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.views.LoadMoreListView;

public class FarmacopediaListingActivity extends FarmacopediaActivity {

    FrameLayout frameLayout;
    LoadMoreListView listView;
    GridView gridView;
    ViewStub loadingProgress;

    DownloadWebPage downloadWebPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void showLoadingProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
        if (frameLayout != null) {
            frameLayout.setVisibility(View.GONE);
        }
    }

    protected void hideLoadingProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
        if (frameLayout != null) {
            frameLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void setListAdapter(ListAdapter listAdapter) {
        if (listView != null) {
            listView.setAdapter(listAdapter);
            // A new adapter always starts scrolled to the first row.
            listView.setSelection(0);
        }
        if (gridView != null) {
            gridView.setAdapter(listAdapter);
            gridView.setSelection(0);
        }
    }

    /**
     * Ends a running load-more cycle and keeps the scroll position; otherwise the list jumps back
     * to the top.
     */
    protected void setListLoadMoreCompletion() {
        if (listView != null) {
            if (listView.isLoadingMore()) {
                listView.onLoadMoreComplete();
            } else {
                listView.setSelection(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (downloadWebPage != null) {
            // Destroyed here so a download still running does not outlive the activity.
            downloadWebPage.destroy();
        }

        downloadWebPage = null;
    }
}
