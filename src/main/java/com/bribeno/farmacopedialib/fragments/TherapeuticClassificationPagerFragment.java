/*
 * Hosts the tab pager for one therapeutic classification: a toolbar with a share button above a
 * ViewPager whose two tabs get icons. The adapter is built for the current id. The entry list
 * arrives from the info fragment through setEntries or from saved state, and it drives toolbar
 * visibility and the share text; no download happens here. onCreateView inserts the toolbar, and
 * onActivityCreated finds the share button, restores state and builds the pager. reload later
 * swaps the id and rebuilds the pager in place.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.dialogs.ShareDialog;
import com.bribeno.farmacopedialib.entries.TherapeuticClassificationEntry;
import com.bribeno.farmacopedialib.pageradapter.TherapeuticClassificationCollectionPagerAdapter;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class TherapeuticClassificationPagerFragment extends
		FarmacopediaPagerFragment {

	/**
	 * Set in onAttach and also cast to Context and AppCompatActivity below, so the host must be
	 * both.
	 */
	OnTherapeuticClassificationPagerFragmentListener mCallback;
	
	TabLayout tabLayout;
	ViewPager mViewPager;

	/**
	 * Returned by insertToolbar in onCreateView; getViews and configureToolbarVisibility depend on
	 * it being assigned first.
	 */
	View toolbar;
	
	ImageButton ibtShare;
	
	/**
	 * Created in configurePager from the id current at that moment; reloadPager reuses it with a
	 * new id.
	 */
	TherapeuticClassificationCollectionPagerAdapter therapeuticClassificationCollectionPagerAdapter;

	String therapeuticClassificationId;
	/**
	 * Only reload sets this true, which makes onActivityCreated skip restoring saved state.
	 */
	boolean reloaded;
	final String SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID = "TherapeuticClassificationPagerFragmentTherapeuticClassificationIdKey";
	final String SAVED_STATE_KEY_ENTRY_LIST = "ProductPagerFragmentEntryListKey";
	/**
	 * When set through setEntries, this is the info fragment's list object itself, not a copy.
	 */
	ArrayList<TherapeuticClassificationEntry> entries = null;
	
	// Custom tab icons
	private int[] tabIcons = {
			R.drawable.tab_therapeutic_selector,
		    R.drawable.tab_product_selector
	};
	
	public interface OnTherapeuticClassificationPagerFragmentListener {

	} 
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	mCallback = (OnTherapeuticClassificationPagerFragmentListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnTherapeuticClassificationPagerFragmentListener");
	    }
	}
	
	public static TherapeuticClassificationPagerFragment newInstance(String therapeuticClassificationId) {
		TherapeuticClassificationPagerFragment therapeuticClassificationPagerFragment = new TherapeuticClassificationPagerFragment();
		
		therapeuticClassificationPagerFragment.therapeuticClassificationId = therapeuticClassificationId;
		therapeuticClassificationPagerFragment.reloaded = false;

		CLog.v(therapeuticClassificationPagerFragment.DEBUG_TAG, "fragment newInstance");
		
		return therapeuticClassificationPagerFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, ((AppCompatActivity) mCallback).getSupportFragmentManager());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		me = inflater.inflate(R.layout.fragment_tabs, 
				container, false);

		CLog.v(DEBUG_TAG, "TherapeuticClassificationPagerFragment on create view");
		
		// The toolbar is hidden until setEntries or the saved state supplies a non-null list.
		// configureToolbarVisibility needs toolbar to be assigned first.
		toolbar = insertToolbar(getToolbarContainerView(), R.layout.toolbar_therapeutic_classification, inflater); 

		configureToolbarVisibility();
		
		return me;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		CLog.v(DEBUG_TAG, "TherapeuticClassificationPagerFragment on activity created");

		getViews();
		
		setButtonEvents();
		
		// Both branches only log, since handleIntent does nothing else; the list comes from
		// setEntries or the restore.
		if (!reloaded) {
			//GET INFO TO SAVE
			restoreInstanceState(savedInstanceState);

			if (entries == null) {
				CLog.v(DEBUG_TAG, "saved position - handle intent");
				handleIntent();
			} else {
				CLog.v(DEBUG_TAG, "saved position - populate list view");
			}
		} else {
			handleIntent();
		}
		 
		// Runs on every path and after the restore, so the adapter is built with the restored or
		// reloaded id.
		configurePager();

		CLog.v(DEBUG_TAG, "fragment onActivityCreated");
	}
	
	private void configurePager() {
		// A new adapter on the child fragment manager, so its pages are kept within this fragment.
		therapeuticClassificationCollectionPagerAdapter = new TherapeuticClassificationCollectionPagerAdapter((Context)mCallback, getChildFragmentManager(), therapeuticClassificationId);

		mViewPager = me.findViewById(R.id.pager);
		mViewPager.setAdapter(therapeuticClassificationCollectionPagerAdapter);
		
		tabLayout = me.findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(mViewPager);
		
		setupTabIcons();
	}
	
	private void setupTabIcons() {
			// Requires the adapter to supply at least two pages; tab 0 gets the therapeutic icon
			// and tab 1 the product icon.
			tabLayout.getTabAt(0).setIcon(tabIcons[0]);
		    tabLayout.getTabAt(1).setIcon(tabIcons[1]);
		}
	
	private void getViews() {
		// Searches the inserted toolbar rather than the root view, because the share button is in
		// the toolbar layout.
		ibtShare = toolbar
				.findViewById(R.id.ibtShare);
	}
	
	private void setButtonEvents() {
		ibtShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ibtShare_OnClick(view);
			}
		});
	}
	
	//GET INFO TO SAVE
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Whenever a bundle exists, the saved id replaces the one from newInstance.
			therapeuticClassificationId = Utils.getSavedInstanceStateString(
					savedInstanceState, SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, null);
			
			if (savedInstanceState.containsKey(SAVED_STATE_KEY_ENTRY_LIST)) {
				entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_ENTRY_LIST);
				CLog.v(DEBUG_TAG, "TherapeuticClassificationPagerFragment restoreInstanceState entries: " + (entries != null ? entries.size() : "null"));
				// onCreateView set the toolbar before this restore, so it is set again here
				configureToolbarVisibility();
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
        
		outState.putString(SAVED_STATE_KEY_THERAPEUTIC_CLASSIFICATION_ID, therapeuticClassificationId);
		
		// The id is saved every time, the list only when non-empty and as a copy, so a restored
		// list is never empty.
		if (entries != null && entries.size() > 0) {
			CLog.v(DEBUG_TAG, "TherapeuticClassificationPagerFragment onSaveInstanceState entries: " + entries.size());
			outState.putParcelableArrayList(SAVED_STATE_KEY_ENTRY_LIST, new ArrayList<TherapeuticClassificationEntry>(entries));
		}
    }
	

	private void handleIntent() {
		CLog.v(DEBUG_TAG, "TherapeuticClassificationPagerFragment handle intent");
	}
	
	public void reload(String therapeuticClassificationId) {
		CLog.v(DEBUG_TAG, "TherapeuticClassificationPagerFragment reload");

		this.reloaded = true;
		this.therapeuticClassificationId = therapeuticClassificationId;
		
		// Detached, only the fields change; onActivityCreated then sees reloaded true, and
		// configurePager builds the adapter with the new id.
		if(isAdded()) {
			reloadPager();
		}
	}
	
	private void reloadPager() {
		CLog.v(DEBUG_TAG, "reloadPager");
		// Does nothing until configurePager has created the adapter. The steps run in order: give
		// the adapter the new id, notify, reattach it, restore the tab icons, then return to page
		// 0.
		if (therapeuticClassificationCollectionPagerAdapter != null) {
			therapeuticClassificationCollectionPagerAdapter.reload(therapeuticClassificationId);
			therapeuticClassificationCollectionPagerAdapter.notifyDataSetChanged();
			if (mViewPager == null)
				mViewPager = me.findViewById(R.id.pager);
			mViewPager.setAdapter(therapeuticClassificationCollectionPagerAdapter);
			// The linked tab layout rebuilt its tabs from the adapter, without icons
			setupTabIcons();
			mViewPager.setCurrentItem(0);
		}
	}
	
	public void ibtShare_OnClick(View view) {
		share(therapeuticClassificationId); 
	}
	
	private Fragment getActiveFragment() {
		// Dereferences both the adapter and the pager, so it needs configurePager to have run.
		return therapeuticClassificationCollectionPagerAdapter.getItem(mViewPager.getCurrentItem());
    }
	
	/***********************************************************************************************************
	 * SHARE
	 ***********************************************************************************************************/
	
	private void share(String therapeuticClassificationId) {
		if (getActiveFragment() == null)
			return;
		
		// The id "0" gets a not-found toast instead of a dialog.
		if (therapeuticClassificationId.equals("0")) {
			Alert.displayToast(R.string.therapeutic_classification_not_found, (Context)mCallback);
			return;
		}

		String title = getString(R.string.share_subject);
		// Stays null unless the first entry has a non-empty link; the dialog is then opened with a
		// null body.
		String body = null;
			
		if (entries != null && entries.size() > 0) {
			TherapeuticClassificationEntry therapeuticClassificationEntry =  entries.get(0);
			
			if (therapeuticClassificationEntry != null && therapeuticClassificationEntry.link != null && !therapeuticClassificationEntry.link.equals(""))
				body = String.format(getString(R.string.share_body_look_therapeutic_classification), therapeuticClassificationEntry.link);	
		}
		
		ShareDialog dialog = new ShareDialog((Context)mCallback, this, ((AppCompatActivity)mCallback).getSupportFragmentManager(), title, body);

		dialog.show();
	}

	/*******************************************************************************************************************
	 * SET ENTRIES
	 *******************************************************************************************************************/
	public void setEntries(ArrayList<TherapeuticClassificationEntry> entries) {
		// Called from the info fragment after a download. A null list hides the toolbar, and any
		// non-null list, even an empty one, shows it.
		this.entries = entries;
		configureToolbarVisibility();
	}
	
	private void configureToolbarVisibility() {
		if (toolbar != null)
			toolbar.setVisibility(entries != null ? View.VISIBLE : View.GONE);
	}

	/***********************************************************************************************************
	 * ON DESTROY
	 ***********************************************************************************************************/
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// If the list came from setEntries, clearing it also empties the info fragment's list,
		// which is the same object.
		clearEntries();
		entries = null;
	}
	
	private void clearEntries() {
		if (entries != null && entries.size() > 0)
			entries.clear();
	}
}
