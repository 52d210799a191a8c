/*
 * Hosts a two-tab ViewPager for one pathology id, with a toolbar whose share button builds a
 * message from the first loaded entry. The entry list is not fetched here: PathologyInfoFragment
 * pushes it in through setEntries, and the toolbar is shown only once the list is non-null. The id
 * and the list survive recreation through the saved-state bundle. reload passes a new id down to
 * the pager adapter and rebuilds the tabs with their icons.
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
import com.bribeno.farmacopedialib.entries.PathologyEntry;
import com.bribeno.farmacopedialib.pageradapter.PathologyCollectionPagerAdapter;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class PathologyPagerFragment extends FarmacopediaPagerFragment {

    // Store instance variables
    String pathologyId;

    View toolbar;
    ImageButton ibtShare;
    /**
     * Set by reload; when true, onActivityCreated ignores the saved state.
     */
    boolean reloaded;
    /**
     * Holds the same list object as the info page, so clearing there empties it here too.
     */
    ArrayList<PathologyEntry> entries = null;
    final String SAVED_STATE_KEY_PATHOLOGY_ID = "PathologyPagerFragmentPathologyIdKey";
    final String SAVED_STATE_KEY_ENTRY_LIST = "ProductPagerFragmentEntryListKey";

    PathologyCollectionPagerAdapter pathologyCollectionPagerAdapter;
    ViewPager mViewPager;
    TabLayout tabLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Other methods also cast mCallback to Context and AppCompatActivity, so the host must
            // be all of these.
            mCallback = (OnPathologyPagerFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPathologyPagerFragmentListener");
        }
    }

    public PathologyPagerFragment() {}

    public static PathologyPagerFragment newInstance(String pathologyId) {
        PathologyPagerFragment f = new PathologyPagerFragment();
        f.pathologyId = pathologyId;
        f.reloaded = false;
        CLog.v(f.DEBUG_TAG, "fragment newInstance");

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, ((AppCompatActivity)mCallback).getSupportFragmentManager());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        me = inflater.inflate(R.layout.fragment_tabs, container, false);
        CLog.v(DEBUG_TAG, "PathologyPagerFragment on create view");
        // The toolbar is kept because getViews reads the share button from it.
        toolbar = insertToolbar(getToolbarContainerView(), R.layout.toolbar_pathology, inflater);
        // The toolbar starts hidden because entries is still null. setEntries or restored entries
        // show it later.
        configureToolbarVisibility();

        return me;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(DEBUG_TAG, "PathologyPagerFragment on activity created");

        // getViews depends on the toolbar that onCreateView inserted.
        getViews();
        setButtonEvents();

        // handleIntent only logs, so both branches differ only in whether the saved state is read.
        if (!reloaded) {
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
        // Runs after the restore, so the adapter is built with the restored or reloaded id.
        configurePager();
        CLog.v(DEBUG_TAG, "fragment onActivityCreated");
    }

    private void configurePager() {
        // The pages are nested in this fragment, so its child fragment manager holds them.
        pathologyCollectionPagerAdapter = new PathologyCollectionPagerAdapter((Context) mCallback, getChildFragmentManager(), pathologyId);

        mViewPager = me.findViewById(R.id.pager);
        mViewPager.setAdapter(pathologyCollectionPagerAdapter);

        tabLayout = me.findViewById(R.id.tabs);
        // The tabs are created from the adapter's pages, so icons can only be set after this call.
        tabLayout.setupWithViewPager(mViewPager);

        setupTabIcons();
    }

    private void setupTabIcons() {
        // Expects at least two tabs: position 0 gets the pathology icon and position 1 the product
        // icon.
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
    }

    /**
     * The order matches the tab positions used in setupTabIcons.
     */
    private int[] tabIcons = {
            R.drawable.tab_pathology_selector,
            R.drawable.tab_product_selector
    };


    private void getViews() {
        ibtShare = toolbar.findViewById(R.id.ibtShare);
    }

    private void setButtonEvents() {
        ibtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ibtShare_OnClick(v);
            }
        });

    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The id is overwritten whenever a bundle exists and becomes null if none was stored.
            pathologyId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PATHOLOGY_ID, null);
            if (savedInstanceState.containsKey(SAVED_STATE_KEY_ENTRY_LIST)) {
                entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_ENTRY_LIST);
                CLog.v(DEBUG_TAG, "PathologyPagerFragment restoreInstanceState entries: " + (entries != null ? entries.size() : "null"));
                // onCreateView set the toolbar before this restore, so it is set again here
                configureToolbarVisibility();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_STATE_KEY_PATHOLOGY_ID, pathologyId);
        // An empty list is not saved, so after recreation entries stays null and the toolbar stays
        // hidden.
        if (entries != null && entries.size() > 0) {
            CLog.v(DEBUG_TAG, "PathologyPagerFragment onSaveInstanceState entries: " + entries.size());
            outState.putParcelableArrayList(SAVED_STATE_KEY_ENTRY_LIST, new ArrayList<PathologyEntry>(entries));
        }
    }

    private void handleIntent() {
        CLog.v(DEBUG_TAG, "PathologyPagerFragment handle intent");
    }

    public void reload(String pathologyId) {
        CLog.v(DEBUG_TAG, "PathologyPagerFragment reload");
        reloaded = true;
        this.pathologyId = pathologyId;
        // Before attachment only the id is stored; configurePager later builds the adapter with
        // that id.
        if (isAdded()) {
            reloadPager();
        }
    }

    private void reloadPager() {
        CLog.v(DEBUG_TAG, "reloadPager");
        // The adapter exists only after configurePager has run, so earlier calls do nothing.
        if (pathologyCollectionPagerAdapter != null) {
            pathologyCollectionPagerAdapter.reload(pathologyId);
            pathologyCollectionPagerAdapter.notifyDataSetChanged();

            if (mViewPager == null) {
                mViewPager = me.findViewById(R.id.pager);
            }
            mViewPager.setAdapter(pathologyCollectionPagerAdapter);
            // The linked tab layout rebuilt its tabs from the adapter, without icons
            setupTabIcons();
            // After a reload the first tab is shown again.
            mViewPager.setCurrentItem(0);
        }
    }

    // This interface must be implemented by the hosting activity
    public interface OnPathologyPagerFragmentListener {
    }

    // We hold for the hosting activity
    OnPathologyPagerFragmentListener mCallback;

    public void ibtShare_OnClick(View v) {
        share(pathologyId);
    }

    private Fragment getActiveFragment() {
        // share goes ahead only when the adapter returns a non-null page for the current position.
        return pathologyCollectionPagerAdapter.getItem(mViewPager.getCurrentItem());
    }

    private void share(String parentPathologyId) {
        Fragment fragment = getActiveFragment();
        if (fragment != null) {
            // An id of "0" shows the not-found toast instead of the dialog.
            if (!parentPathologyId.equals("0")) {

                String url = null, title;

                title = getString(R.string.share_subject);
                PathologyEntry entry;
                // A URL is built only when the first entry has a non-empty link, formatted into
                // the share_body_look_pathology string; otherwise ShareDialog receives a null URL.
                if (entries != null && entries.size() > 0) {
                    entry = entries.get(0);
                    if (entry != null) {
                        if (entry.link != null && !entry.link.equals("")) {
                            url = String.format(getString(R.string.share_body_look_pathology), entry.link);
                        }
                    }
                } else {
                    url = null;
                }

                new ShareDialog((Context) mCallback, this, ((AppCompatActivity)mCallback).getSupportFragmentManager(),title,url).show();

            } else {
                Alert.displayToast(R.string.pathology_not_found, (Context) mCallback);
            }
        }
    }

    public void setEntries(ArrayList<PathologyEntry> entries) {
        // Stored by reference, not copied.
        this.entries = entries;
        configureToolbarVisibility();
    }

    private void configureToolbarVisibility() {
        if (toolbar != null) {
            // A null list hides the toolbar, and any list, even an empty one, shows it.
            toolbar.setVisibility(entries == null ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared list before dropping the reference.
        clearEntries();
        entries = null;
    }

    private void clearEntries() {
        if (entries != null && entries.size() > 0) {
            entries.clear();
        }
    }



}
