/*
 * Shows one drug in a three-tab ViewPager, with a toolbar share button, and keeps the drug id and
 * entry list across recreation. newInstance stores the id in a field. onCreateView inflates the
 * layout and a toolbar that stays hidden until entries exist. onActivityCreated restores the id
 * and entries from the saved bundle unless reload came first, then builds the pager with that id.
 * reload swaps the id and, when attached, rebuilds the pager on its first tab. Sharing builds a
 * subject and an optional body from the first entry's link and opens a ShareDialog, or shows a
 * toast when the id is "0".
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
import com.bribeno.farmacopedialib.entries.DrugEntry;
import com.bribeno.farmacopedialib.pageradapter.DrugCollectionPagerAdapter;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class DrugPagerFragment extends FarmacopediaPagerFragment{

    /**
     * Keys that onSaveInstanceState writes and restoreInstanceState reads; each value is stored
     * only under its own key.
     */
    final String SAVED_STATE_KEY_DRUG_ID="DrugPagerFragmentDrugIdKey";
    final String SAVED_STATE_KEY_ENTRY_LIST = "ProductPagerFragmentEntryListKey";

    DrugCollectionPagerAdapter drugCollectionPagerAdapter;
    ViewPager mViewPager;
    TabLayout tabLayout;
    String drugId;
    /**
     * Stays null until setEntries or a restored bundle supplies a list; while null the toolbar is
     * hidden and share sends no body.
     */
    ArrayList<DrugEntry> entries=null;

    /**
     * Set by reload; when true, onActivityCreated ignores the saved bundle and keeps the drugId
     * that reload stored.
     */
    boolean reloaded;

    View toolbar;
    ImageButton ibtShare;

    /**
     * Icons by tab position 0 to 2, so the adapter must supply at least three pages for
     * setupTabIcons.
     */
    private int[] tabIcons = {R.drawable.tab_drug_selector, R.drawable.tab_product_selector, R.drawable.tab_interaction_selector};

    DrugPagerFragment.OnDrugPagerFragmentListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity is also cast to Context and AppCompatActivity
            // elsewhere, so it must be all of those as well as this listener.
            mCallback = (DrugPagerFragment.OnDrugPagerFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDrugPagerFragmentListener");
        }
    }

    /**
     * Has no methods; onAttach only checks that the activity implements it.
     */
    public interface OnDrugPagerFragmentListener {

    }

    /**
     * The id lives in a plain field rather than in arguments, so after recreation it returns only
     * through the saved bundle.
     */
    public static DrugPagerFragment newInstance(String drugId){
        DrugPagerFragment fragment = new DrugPagerFragment();
        fragment.drugId = drugId;
        fragment.reloaded = false;
        CLog.v(fragment.DEBUG_TAG, "fragment newInstance");
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach runs before onCreate, so mCallback is already set when it is cast here to reach
        // the activity's fragment manager.
        super.onCreate(savedInstanceState,((AppCompatActivity) mCallback).getSupportFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        me = inflater.inflate(R.layout.fragment_tabs, container, false);
        CLog.v(DEBUG_TAG, "DrugPagerFragment on create view");

        // The toolbar starts hidden when entries is still null; setEntries or restored entries show
        // it later.
        toolbar = insertToolbar(getToolbarContainerView(), R.layout.toolbar_drug, inflater);
        configureToolbarVisibility();
        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(DEBUG_TAG, "DrugPagerFragment on activity created");

        getViews();
        setButtonEvents();

        // On a fresh start or a recreation the bundle decides drugId and entries; after reload the
        // new drugId is kept and the bundle is not read.
        if(!reloaded) {
            restoreInstanceState(savedInstanceState);
            if (entries == null) {
                CLog.v(DEBUG_TAG, "saved position - handle intent");
                handleIntent();
            } else {
                CLog.v(DEBUG_TAG, "saved position - populate list view");
            }
        }else{
            handleIntent();
        }

        // The pager is built last so the adapter gets the drugId settled by the branch above.
        configurePager();

        CLog.v(DEBUG_TAG, "fragment onActivityCreated");
    }

    private void configurePager(){
        // The child fragment manager ties the tab pages to this fragment rather than to the
        // activity.
        drugCollectionPagerAdapter = new DrugCollectionPagerAdapter((Context)mCallback, getChildFragmentManager(), drugId);
        mViewPager = me.findViewById(R.id.pager);
        mViewPager.setAdapter(drugCollectionPagerAdapter);
        tabLayout = me.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        setupTabIcons();
    }

    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
    }

    private void getViews(){
        // Looked up on each call, from the toolbar of the current view.
        ibtShare = toolbar.findViewById(R.id.ibtShare);
    }

    private void setButtonEvents(){
        ibtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ibtShare_OnClick(v);}
        });
    }

    private void restoreInstanceState(Bundle savedInstanceState){
        if(savedInstanceState != null){

            // Overwrites drugId with the bundle's value, passing null as the default.
            drugId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_DRUG_ID, null);

            if(savedInstanceState.containsKey(SAVED_STATE_KEY_ENTRY_LIST)) {
                entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_ENTRY_LIST);
                CLog.v(DEBUG_TAG, "DrugPagerFragment restoreInstanceState entries: " + (entries != null ? entries.size() : "null"));
                // onCreateView set the toolbar before this restore, so it is set again here
                configureToolbarVisibility();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_STATE_KEY_DRUG_ID, drugId);
        // A null or empty list is not saved, so on restore entries stays null and the toolbar
        // stays hidden.
        if(entries != null && entries.size() > 0) {
            CLog.v(DEBUG_TAG, "DrugPagerFragment onSaveInstanceState entries: " + entries.size());
            // Stores a new ArrayList copy, not the field's list object.
            outState.putParcelableArrayList(SAVED_STATE_KEY_ENTRY_LIST, new ArrayList(entries));
        }
    }

    /**
     * Only logs; it runs on a fresh start without saved entries and after reload.
     */
    private void handleIntent() {
        CLog.v(DEBUG_TAG, "DrugPagerFragment handle intent");
    }

    public void reload(String drugId){

        CLog.v(DEBUG_TAG, "DrugPagerFragment reload");
        reloaded = true;
        this.drugId = drugId;
        // When detached only the fields change; onActivityCreated later sees reloaded true and
        // builds the pager with the new drugId.
        if(this.isAdded()){
            reloadPager();
        }
    }

    private void reloadPager() {
        CLog.v(DEBUG_TAG, "reloadPager");
        // A null adapter means the pager was never built, and configurePager will pick up the new
        // drugId then.
        if (drugCollectionPagerAdapter != null) {
            drugCollectionPagerAdapter.reload(this.drugId);
            drugCollectionPagerAdapter.notifyDataSetChanged();
            if (mViewPager == null) {
                mViewPager = me.findViewById(R.id.pager);
            }
            // Setting the adapter again makes the pager repopulate its pages from the reloaded
            // adapter.
            mViewPager.setAdapter(drugCollectionPagerAdapter);
            // The linked tab layout rebuilt its tabs from the adapter, without icons
            setupTabIcons();
            // A new drug always opens on the first tab.
            mViewPager.setCurrentItem(0);
        }
    }

    public void ibtShare_OnClick(View v){
            share(drugId);
    }

    /**
     * Returns what the adapter's getItem gives for the current tab; share uses it only as a
     * non-null check.
     */
    private Fragment getActiveFragment(){
       return  drugCollectionPagerAdapter.getItem(mViewPager.getCurrentItem());
    }

    protected void share(String drugId){

        if(getActiveFragment() != null) {
            String emailSubject, body = null;

            // An id of "0" means no drug, so a toast is shown instead of the dialog.
            if(!drugId.equals("0")) {
                emailSubject = getString(R.string.share_subject);
                // The body comes only from the first entry's non-empty link, e.g. entries [A with
                // link L] gives share_body_look_drug with L substituted; otherwise body stays null
                // and the dialog gets only the subject.
                if ((entries != null) && (entries.size() > 0)) {
                    DrugEntry drugEntry = entries.get(0);
                    if (drugEntry != null && drugEntry.link != null && !drugEntry.link.equals("")) {
                        body = String.format(getString(R.string.share_body_look_drug), drugEntry.link);
                    }
                }

                new ShareDialog((Context) mCallback, this, ((AppCompatActivity) mCallback).getSupportFragmentManager(), emailSubject, body).show();
            }else {
                Alert.displayToast(R.string.drug_not_found, (Context) mCallback);
            }
        }
    }

    /**
     * Any non-null list, even an empty one, shows the toolbar, but an empty list is not saved on
     * rotation.
     */
    public void setEntries(ArrayList<DrugEntry> drugEntries){
        this.entries = drugEntries;
        configureToolbarVisibility();
    }

    /**
     * Does nothing until onCreateView has created the toolbar.
     */
    private void configureToolbarVisibility(){
        if(toolbar != null){
            toolbar.setVisibility(entries != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the list before dropping it; a list passed in through setEntries is the same
        // object, so the caller's list is emptied as well.
        clearEntries();
        entries = null;
    }

    private void clearEntries(){
        if(entries != null && entries.size() > 0){
            entries.clear();
        }
    }
}
