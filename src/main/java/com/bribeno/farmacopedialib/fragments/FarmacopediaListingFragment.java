/*
 * Extends the base fragment with the views of a listing screen: a loading stub, the list
 * container, a load-more list and an optional grid, all assigned by subclasses. It switches
 * between the loading view and the list, attaches adapters, and ends load-more paging.
 */
package com.bribeno.farmacopedialib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.cceriani.appcommonlib.views.LoadMoreListView;
import com.bribeno.farmacopedialib.R;

public class FarmacopediaListingFragment extends FarmacopediaFragment {

	RelativeLayout frameLayout;    
    ViewStub loadingProgress;
    LoadMoreListView listView;
    GridView gridView;
    DownloadWebPage downloadWebPage;
    
	/**
	 * This overload leaves the fragment manager unset; listing subclasses that download use the
	 * two-argument form.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, FragmentManager fragmentManager) {
        super.onCreate(savedInstanceState, fragmentManager);
	}
	
    /**
     * Shows the loading stub and hides the list container; hideLoadingProgress does the reverse,
     * and views that are null are skipped.
     */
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
    
    protected void setListHeader(LayoutInflater inflater, String text) {
        if (listView != null) {
            View header = inflater.inflate(R.layout.list_header, null);
            TextView lblTitle = header.findViewById(R.id.lblListTitle);
            if (lblTitle != null) {
                lblTitle.setText(text);
            }
            
            listView.addHeaderView(header);
        }
    }

    /**
     * The same adapter goes to the list and the grid when both exist, and each is scrolled to the
     * top.
     */
    protected void setListAdapter(ListAdapter adapter) {
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setSelection(0);
        }

        if (gridView != null) {
            gridView.setAdapter(adapter);
            gridView.setSelection(0);
        }
    }

    /**
     * While a load-more is in progress it is marked complete and the position is kept; otherwise,
     * as for a fresh first page, the list jumps to the top.
     */
    protected void setListLoadMoreCompletion() {
        if (listView != null) {
            if (listView.isLoadingMore()) {
                listView.onLoadMoreComplete();
            }
            else {
                listView.setSelection(0);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the downloader, if one was set, when the fragment is destroyed.
        if (downloadWebPage != null) {
            downloadWebPage.destroy();
        }
        
        downloadWebPage = null;
    }

}
