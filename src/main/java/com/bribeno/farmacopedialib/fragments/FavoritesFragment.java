/*
 * Shows the user's saved favorite products in a paged list, loading them through a cursor loader
 * in batches of 60 ordered by name and appending each batch to one adapter. getFavorites starts or
 * restarts the loader, and onCreateLoader uses recordCount as the row offset. onLoadFinished turns
 * the cursor into the shared entries list, and populateListView hands that list to the adapter and
 * advances recordCount. Loaded entries, the last clicked position and the offset are kept across
 * recreation through the saved state bundle, and a header shows used against allowed favorites.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.cceriani.appcommonlib.utils.Views;
import com.cceriani.appcommonlib.views.LoadMoreListView;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.adapters.FavoritesAdapter;
import com.bribeno.farmacopedialib.dbhelpers.FavoritesHelper;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;

import java.util.ArrayList;

public class FavoritesFragment extends FarmacopediaListingFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Index of the last clicked row, saved and restored so it survives recreation.
     */
    int mCurCheckPosition = 0;
    ProgressBar pbFavorites;
    TextView lblTotalFavorites, lblUsedFavorites, lblHeaderTitle;
    View me;
    /**
     * Number of rows already in the adapter; it becomes the offset of the next page query and is
     * reset to 0 whenever the list starts over.
     */
    private int recordCount; // used for paging
    final String SAVED_STATE_KEY_RECORD_COUNT = "FavoritesFragmentRecordCountKey";
    /**
     * Set by reload so that onActivityCreated queries fresh data instead of restoring saved
     * entries.
     */
    boolean reloaded;
    /**
     * Holds only the batch just read from the cursor or restored from state; it is cleared after
     * being handed to the adapter.
     */
    ArrayList<ProductEntry> entries = null;
    CursorLoader cursorLoader;
    LoaderManager loaderManager;
    protected final int LOADER_ID = 1;

    OnFavoritesFragmentSelectedListener mCallback;
    FavoritesAdapter listAdapter;

    // Container Activity must implement this interface
    public interface OnFavoritesFragmentSelectedListener {
        void onFavoriteSelected(String itemId);
    }

    /**
     * The activity stored here is later cast to Context, FragmentActivity and Activity, so it must
     * be all of these as well as the listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnFavoritesFragmentSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFavoritesFragmentSelectedListener");
        }
    }

    public static FavoritesFragment newInstance() {
        FavoritesFragment myFragment = new FavoritesFragment();
        myFragment.reloaded = false;
        CLog.v(myFragment.DEBUG_TAG, "fragment newInstance");
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        me = inflater.inflate(R.layout.fragment_favorites, container, false);
        return me;
    }

    /**
     * recordCount is zeroed before anything loads so the first query starts at row 0; getViews
     * must run first because the following steps use the fields it fills.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recordCount = 0;

        getViews();

        displayIcon();

        setButtonEvents();

        setListViewEvents();

        initAds((Context) mCallback, me.findViewById(R.id.AdMobLinearLayout));

        displayFavoritesInfo();

        if (!reloaded) {
            // When the saved state held entries they are shown directly without querying;
            // otherwise a fresh load starts from the first page.
            restoreInstanceState(savedInstanceState);
            if (entries == null) {
                handleIntent();
            } else {
                // saved scroll position
                CLog.v(DEBUG_TAG, "saved position - populate list view");
                setTitle();
                populateListView();
            }
        } else {
            handleIntent();
        }
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurCheckPosition = savedInstanceState.getInt("listItemIndexKey", 0); // default = 0 = top of list
            if (savedInstanceState.containsKey("listEntriesKey")) {
                entries = savedInstanceState.getParcelableArrayList("listEntriesKey");
            }
            recordCount = savedInstanceState.getInt(SAVED_STATE_KEY_RECORD_COUNT, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Entries and offset are saved only when the adapter has rows, so an empty list restores
        // as a fresh load; the adapter's contents are copied because entries holds only the latest
        // batch.
        if ( (listAdapter != null) && (listAdapter.getCount() > 0) ) {
            // update entries in order to save new loaded entries also
            outState.putParcelableArrayList("listEntriesKey", new ArrayList<>(listAdapter.getEntries()));
            outState.putInt(SAVED_STATE_KEY_RECORD_COUNT, recordCount);
        }

        outState.putInt("listItemIndexKey", mCurCheckPosition);

    }

    private void getViews () {
        loadingProgress = me.findViewById(R.id.lytLoading);
        frameLayout = me.findViewById(R.id.flList);
        listView = me.findViewById(R.id.lvFavorites);
        listView.setEmptyView(me.findViewById(R.id.empty_view));
        lblTotalFavorites = me.findViewById(R.id.lblTotalFavorites);
        lblUsedFavorites = me.findViewById(R.id.lblUsedFavorites);
        pbFavorites = me.findViewById(R.id.pbFavorites);
        lblHeaderTitle = me.findViewById(R.id.lblHeaderTitle);
    }

    private void displayIcon () {
        if (lblHeaderTitle != null) {
            lblHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fav, 0, 0, 0);
        }
    }

    private void setButtonEvents () {
    }

    private void setListViewEvents () {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The product id comes from the tag on the row's name label; a row without one
                // shows a toast instead of notifying the activity.
                String productId = Views.getIdFromHashtableTag(view.findViewById(R.id.lblName), "id");
                if (productId != null) {
                    mCallback.onFavoriteSelected(productId);
                } else {
                    Alert.displayToast(R.string.product_not_found, (Context) mCallback);
                }
                mCurCheckPosition = position;
            }
        });

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                CLog.v(DEBUG_TAG, "load more favorites");
                // Each scroll to the end requests the next 60 rows starting at recordCount.
                getFavorites();
            }
        });
        registerForContextMenu(listView);
    }

    private void handleIntent() {
        showLoadingProgress();
        clearListAdapter();
        getFavorites();
    }

    /**
     * Starts over from the first page; when the fragment is not attached only the state is reset,
     * and onActivityCreated loads later because reloaded is true.
     */
    public void reload() {
        showLoadingProgress();
        clearEntries();
        reloaded = true;
        recordCount = 0;
        if (isAdded()) {
            clearListAdapter();
            getFavorites();
        }
    }

    private void getFavorites() {
        setTitle();
        if (loaderManager == null) {
            loaderManager = ((FragmentActivity) mCallback).getSupportLoaderManager();
        }

        CLog.v(DEBUG_TAG, "get favorites");
        // destroyLoader before initLoader makes the loader manager build a new loader instead of
        // reusing one it kept; an existing loader is restarted so onCreateLoader reads the current
        // recordCount.
        if ((cursorLoader == null) || (cursorLoader.isReset())) {
            loaderManager.destroyLoader(LOADER_ID);
            loaderManager.initLoader(LOADER_ID, null, this);
        } else {
            loaderManager.restartLoader(LOADER_ID, null, this);
        }

    }

    /**
     * The first batch creates the adapter; later batches are appended to it and the load-more
     * footer is marked complete.
     */
    private void populateListView() {
        CLog.v(DEBUG_TAG, "inicializando adapter");
        if (listAdapter == null) {
            listAdapter = new FavoritesAdapter((Activity) mCallback, R.layout.adapter_favorites, entries);
            setListAdapter(listAdapter);
        } else {
            listAdapter.addEntries(entries);
            if (listView.getAdapter() == null) {
                setListAdapter(listAdapter);
            } else {
                listAdapter.notifyDataSetChanged();
            }
            setListLoadMoreCompletion();
        }
        // For example, after two full pages the adapter holds 120 rows, so the next query skips
        // 120.
        recordCount = listAdapter.getCount();
        clearEntries();
        hideLoadingProgress();
    }

    private void setTitle() {
        setHeader(me, (String) ((Context) mCallback).getText(R.string.favorites));
    }

    private void displayFavoritesInfo() {
        displayFavoritesCount(0);
    }

    /**
     * inc is added to the allowed maximum; a maximum of 0 means unlimited, shown as text with an
     * empty bar so no division by zero occurs. With 20 allowed and 5 used the bar shows 25.
     */
    private void displayFavoritesCount(int inc) {
        int maxFavorites = FavoritesHelper.getMaxAllowed((Context) mCallback) + inc;
        int usedFavorites = FavoritesHelper.getCount((Context) mCallback);

        lblTotalFavorites.setText(getString(R.string.total_favorites) + ": " + ((maxFavorites == 0) ? getString(R.string.unlimited) : maxFavorites));
        lblUsedFavorites.setText(getString(R.string.used_favorites) + ": " + usedFavorites);

        int progress = (maxFavorites != 0) ? (usedFavorites * 100 / maxFavorites) : 0;
        pbFavorites.setProgress(progress);
    }

    /**
     * Drops the entries and releases the adapter so nothing from this instance is reused.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "favorites activity destroyed");
        clearEntries();
        entries = null;

        destroyListAdapter();
        listAdapter = null;
    }

    private void destroyListAdapter() {
        if (listAdapter != null) {
            listAdapter.destroy();
        }
    }

    private void clearListAdapter() {
        if (listAdapter != null) {
            listAdapter.clear();
        }
    }

    private void clearEntries() {
        if ((entries != null) && (entries.size() > 0)) {
            entries.clear();
        }
    }

    // loader methods

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows are ordered by name and limited to 60 starting at recordCount; for example
        // recordCount 60 gives "LIMIT 60, 60", the second page.
        return FavoritesHelper.getAllCursorLoader("name" /* orderBy */,
                "LIMIT " + recordCount + ", 60" /* limit */,(Context) mCallback);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        CLog.v(DEBUG_TAG, "on load finished");
        CLog.v(DEBUG_TAG, "recordCount: " + recordCount);
        // A null cursor skips parsing but still reaches populateListView, which hides the loading
        // indicator.
        if (data != null) {
            if (entries == null) {
                entries = new ArrayList<>();
            } else {
                clearEntries();
            }
            ProductEntry entry;
            while (data.moveToNext()) {
                // Each row becomes a ProductEntry; getColumnIndexOrThrow fails on a missing column
                // rather than reading a wrong one, and one field is always passed as an empty
                // string.
                entry = new ProductEntry(
                        data.getString(data.getColumnIndexOrThrow("productId")),
                        data.getString(data.getColumnIndexOrThrow("name")),
                        data.getString(data.getColumnIndexOrThrow("presentation")),
                        data.getString(data.getColumnIndexOrThrow("detail")),
                        data.getString(data.getColumnIndexOrThrow("laboratory")),
                        data.getString(data.getColumnIndexOrThrow("laboratoryId")),
                        data.getString(data.getColumnIndexOrThrow("drugs")),
                        data.getString(data.getColumnIndexOrThrow("pathologies")),
                        data.getString(data.getColumnIndexOrThrow("therapeuticClassifications")),
                        "",
                        data.getString(data.getColumnIndexOrThrow("link")),
                        data.getBlob(data.getColumnIndexOrThrow("image_data"))
                );
                entries.add(entry);
            }
            // The cursor is closed only after every row has been copied into entries.
            data.close();
        }
        populateListView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        CLog.v(DEBUG_TAG, "on loader reset");
    }

}
