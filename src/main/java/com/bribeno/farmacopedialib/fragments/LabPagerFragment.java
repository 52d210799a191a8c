/*
 * Shows one lab as a tabbed pager, with a toolbar whose share button sends a link for that lab.
 * The host activity must implement the listener, because the same reference is cast to get the
 * context and the fragment manager. onActivityCreated wires the share button and restores the lab
 * id and entries from saved state, unless a reload already set them. It then builds the pager
 * adapter and tabs for the current lab id. reload swaps the lab id and rebuilds the pager once the
 * fragment is attached. setEntries, called from outside, supplies the entries that control toolbar
 * visibility and the shared link.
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
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.dialogs.ShareDialog;
import com.bribeno.farmacopedialib.entries.LabEntry;
import com.bribeno.farmacopedialib.pageradapter.LabCollectionPagerAdapter;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class LabPagerFragment extends FarmacopediaPagerFragment {

    /**
     * Bundle key for the lab id; each key is written in onSaveInstanceState and read in
     * restoreInstanceState.
     */
    final String SAVED_STATE_KEY_LAB_ID = "LabPagerFragmentLabIdKey";
    final String SAVED_STATE_KEY_ENTRY_LIST = "ProductPagerFragmentEntryListKey";

    /**
     * Declares no methods; onAttach's cast to it rejects any host that does not implement it.
     */
    public interface OnLabPagerFragmentListener {}
    OnLabPagerFragmentListener mCallback;

    String labId;
    /**
     * Null means no entries were supplied: the toolbar stays hidden and the shared message has no
     * body.
     */
    ArrayList<LabEntry> entries = null;

    ViewPager mViewPager;
    LabCollectionPagerAdapter labCollectionPagerAdapter;
    TabLayout tabLayout;

    View toolbar;
    ImageButton ibtShare;

    /**
     * Set by reload; when true, onActivityCreated ignores saved state so the newly set lab id is
     * not overwritten.
     */
    boolean reloaded;

    /**
     * Index 0 goes to the first tab and 1 to the second; setupTabIcons needs the adapter to give
     * at least two tabs.
     */
    private int[] tabIcons = {
            R.drawable.tab_lab_selector,
            R.drawable.tab_product_selector
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallback = (OnLabPagerFragmentListener) activity;
        } catch (ClassCastException e) {
            // A host without the interface fails here at attach time, with its own name in the
            // message.
            throw new ClassCastException(activity.toString()
                    + " must implement OnLabPagerFragmentListener");
        }
    }

    public static LabPagerFragment newInstance(String idLab) {
        // The id is set on a field rather than in fragment arguments, so after the system
        // recreates the fragment it comes only from saved state.
        LabPagerFragment f = new LabPagerFragment();
        f.labId = idLab;
        f.reloaded = false;

        CLog.v(f.DEBUG_TAG, "fragment newInstance");

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class needs the host's fragment manager, which works because onAttach has
        // already stored the host in mCallback.
        super.onCreate(savedInstanceState, ((AppCompatActivity)mCallback).getSupportFragmentManager());
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        me = inflater.inflate(R.layout.fragment_tabs, container, false);

        CLog.v(DEBUG_TAG, "LabPagerFragment on create view");

        // The toolbar starts hidden until setEntries or the saved state supplies a non-null list.
        toolbar = insertToolbar(getToolbarContainerView(), R.layout.toolbar_lab, inflater);

        configureToolbarVisibility();

        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CLog.v(DEBUG_TAG, "LabPagerFragment on activity created");

        getViews();
        setButtonEvents();

        // Saved state is read only on a first start; after reload the fields set by reload stay as
        // they are.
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

        // Runs after the restore so the adapter is built with the restored or reloaded lab id.
        configurePager();

        CLog.v(DEBUG_TAG, "fragment onActivityCreated");
    }

    private void configurePager() {
        labCollectionPagerAdapter =
                new LabCollectionPagerAdapter(
                        (Context)mCallback,
                        ((FragmentActivity)mCallback).getSupportFragmentManager(),
                        labId);

        mViewPager = me.findViewById(R.id.pager);
        mViewPager.setAdapter(labCollectionPagerAdapter);

        tabLayout = me.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        setupTabIcons();
    }

    private void setupTabIcons() {
        // getTabAt returns null when the adapter yields fewer tabs, so both indexes must exist.
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
    }

    private void getViews() {
        // Looked up on each call, from the toolbar of the current view.
        ibtShare = toolbar.findViewById(R.id.ibtShare);
    }

    private void setButtonEvents() {
        ibtShare.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                ibtShare_OnClick(v);
            }
        });
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Falls back to null when the key is absent.
            labId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_LAB_ID, null);

            if (savedInstanceState.containsKey(SAVED_STATE_KEY_ENTRY_LIST)) {
                // The restored list can itself be null, which keeps the toolbar hidden.
                entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_ENTRY_LIST);

                CLog.v(DEBUG_TAG, "LabPagerFragment restoreInstanceState entries: " + (entries != null ? entries.size() : "null"));
                // onCreateView set the toolbar before this restore, so it is set again here
                configureToolbarVisibility();
            }
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SAVED_STATE_KEY_LAB_ID, labId);

        // An empty list is not saved, so after recreation entries stay null and the toolbar stays
        // hidden.
        if (entries != null && entries.size() > 0) {
            CLog.v(DEBUG_TAG, "LabPagerFragment onSaveInstanceState entries: " + entries.size());

            outState.putParcelableArrayList(SAVED_STATE_KEY_ENTRY_LIST, new ArrayList<LabEntry>(entries));
        }
    }

    private void handleIntent() {
        CLog.v(DEBUG_TAG, "LabPagerFragment handle intent");
    }

    /**
     * If the fragment is not attached, only the fields change; onActivityCreated later takes the
     * reloaded branch and builds the pager with this id.
     */
    public void reload(String labId) {
        CLog.v(DEBUG_TAG, "LabPagerFragment reload");

        reloaded = true;
        this.labId = labId;


        if (isAdded()) {
            reloadPager();
        }
    }

    private void reloadPager() {
        CLog.v(DEBUG_TAG, "reloadPager");

        // Before configurePager has run there is no adapter, and the pager is built later from the
        // new labId.
        if (labCollectionPagerAdapter != null) {
            labCollectionPagerAdapter.reload(labId);
            labCollectionPagerAdapter.notifyDataSetChanged();

            if (mViewPager == null) {
                mViewPager = me.findViewById(R.id.pager);
            }

            mViewPager.setAdapter(labCollectionPagerAdapter);
            // The linked tab layout rebuilt its tabs from the adapter, without icons
            setupTabIcons();

            // Goes back to the first tab for the new lab.
            mViewPager.setCurrentItem(0);
        }
    }

    public void ibtShare_OnClick(View v) {

        share(labId);
    }

    private Fragment getActiveFragment() {

        return labCollectionPagerAdapter.getItem(mViewPager.getCurrentItem());
    }

    private void share(String idLab) {
        if (getActiveFragment() != null) {
            // A lab id of "0" shows a not-found toast instead of opening the share dialog.
            if (idLab.equals("0")) {
                Alert.displayToast(R.string.lab_not_found, (Context)mCallback);
            } else {
                String subject = getString(R.string.share_subject);
                String body = null;

                // The body uses the link of the first entry only; with no entries or a blank link,
                // the dialog gets a null body.
                if (entries != null && entries.size() > 0) {
                    LabEntry entry = entries.get(0);

                    if (entry != null && entry.link != null && !entry.link.equals("")) {
                        body = String.format(getString(R.string.share_body_look_lab), entry.link);
                    }
                }

                new ShareDialog((Context)mCallback, this, ((AppCompatActivity)mCallback).getSupportFragmentManager(),
                        subject, body).show();
            }
        }
    }

    public void setEntries(ArrayList<LabEntry> entries) {
        // Keeps the caller's list itself, so clearEntries in onDestroy empties that same list
        // object.
        this.entries = entries;

        configureToolbarVisibility();
    }

    private void configureToolbarVisibility() {
        if (toolbar != null) {
            toolbar.setVisibility(entries != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        clearEntries();

        entries = null;
    }

    private void clearEntries() {
        if (entries != null && entries.size() > 0) {
            entries.clear();

        }
    }
}
