/*
 * Lets the user set the news text size and the default map zoom with two seek bars, stored through
 * PreferencesManager. onActivityCreated finds the views, sets the header title, attaches the
 * listeners and then calls loadSettings, which reads both preferences and positions the bars;
 * reload does the same once the fragment is added. The text size is stored as a scaled value,
 * progress times NEWS_TEXT_SIZE_FACTOR plus NEWS_TEXT_SIZE_PADDING, and loadSettings reverses that
 * scaling. The zoom is stored as a float holding the bar's raw progress. Labels update while a bar
 * is dragged, but preferences are only written when the drag ends.
 */
package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cceriani.appcommonlib.utils.PreferencesManager;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Constants;

public class SettingsFragment extends FarmacopediaFragment {
    View me;
    boolean reloaded;
    /**
     * Host activity, used only as a Context for preferences and strings; the listener interface
     * declares no methods.
     */
    OnSettingsFragmentListener mCallback;
    TextView txtTitleNewsTextSize, txtTitleDefaultZoom;
    SeekBar sbNewsTextSize, sbDefaultZoom;

    /**
     * Activities containing this fragment must implement its callbacks.
     */
    public interface OnSettingsFragmentListener {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnSettingsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnSettingsFragmentListener");
        }
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        // reload() sets the flag to true; onActivityCreated then skips only the state restore and
        // still loads the settings into the views it has just built.
        fragment.reloaded=false;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        me = inflater.inflate(R.layout.fragment_settings, container, false);
        return me;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getViews must run first because setSeekBarEvents and loadSettings read the bars and
        // labels; loadSettings uses them without the null checks the listeners make.
        getViews();
        displayTitle();
        setSeekBarEvents();
        if (!reloaded) {
            restoreInstanceState(savedInstanceState);
        }
        handleIntent();
    }

    private void restoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void getViews() {
        txtTitleNewsTextSize = me.findViewById(R.id.txtTitleNewsTextSize);
        sbNewsTextSize = me.findViewById(R.id.sbNewsTextSize);
        // Only the text size bar gets its maximum from a constant; the zoom bar keeps the maximum
        // set in the layout.
        sbNewsTextSize.setMax(Constants.NEWS_TEXT_SIZE_MAX);
        txtTitleDefaultZoom = me.findViewById(R.id.txtTitleDefaultZoom);
        sbDefaultZoom = me.findViewById(R.id.sbDefaultZoom);
    }

    private void setSeekBarEvents() {
        if (sbNewsTextSize != null)
            sbNewsTextSize
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            int value;
                            CLog.v(DEBUG_TAG, "progress cambiado: "
                                    + progress);
                            // For example, with a factor of 2 and a padding of 10, progress 3
                            // shows 3 × 2 + 10 = 16.
                            value = (progress * Constants.NEWS_TEXT_SIZE_FACTOR) + Constants.NEWS_TEXT_SIZE_PADDING;
                            txtTitleNewsTextSize.setText(getText(R.string.news_text_size)
                                    + ": " + value);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            int value;
                            // The same scaled value shown on the label is saved, so the stored
                            // number is the text size, not the bar position.
                            value = (seekBar.getProgress() * Constants.NEWS_TEXT_SIZE_FACTOR) + Constants.NEWS_TEXT_SIZE_PADDING;
                            txtTitleNewsTextSize.setText(getText(R.string.news_text_size)
                                    + ": " + value);
                            // save preference
                            PreferencesManager
                                    .setInt(
                                            (Context) mCallback,
                                            "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME",
                                            "com.bribeno.chordstabslyrics.Constants.PREFERENCES_KEY_NEWS_TEXT_SIZE",
                                            value);
                        }
                    });
        if (sbDefaultZoom != null)
            sbDefaultZoom
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            txtTitleDefaultZoom.setText(getText(R.string.google_maps_default_zoom)
                                    + ": " + progress);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            int zoom;
                            // The zoom is saved as a float, but it always comes from an int
                            // progress; loadSettings casts it back to int, so any fractional part
                            // is dropped.
                            zoom = seekBar.getProgress();
                            txtTitleDefaultZoom.setText(getText(R.string.google_maps_default_zoom)
                                    + ": " + zoom);
                            // save preference
                            PreferencesManager
                                    .setFloat(
                                            (Context) mCallback,
                                            "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME",
                                            "com.eljaimemobile.eljaime.Constants.PREFERENCES_KEY_GOOGLE_MAPS_DEFAULT_ZOOM",
                                            zoom);
                        }
                    });
    }

    /**
     * Loads the settings on every view creation, including after a restore, so the bars always
     * match the stored preferences.
     */
    private void handleIntent() {
        loadSettings();
    }

    /**
     * If the fragment is not added yet, settings are not loaded here; onActivityCreated loads them
     * once the views are built.
     */
    public void reload() {
        // The flag is set even when the fragment is not added yet.
        reloaded = true;
        if (isAdded())
            loadSettings();
    }

    private void loadSettings() {
        int newsTextSize;
        float defaultZoom;
        // set seek bar according to value saved on preferences
        newsTextSize = PreferencesManager
                .getInt(
                        (Context) mCallback,
                        "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME",
                        "com.bribeno.chordstabslyrics.Constants.PREFERENCES_KEY_NEWS_TEXT_SIZE",
                        Constants.DEFAULT_NEWS_TEXT_SIZE);
        // Integer division rounds down any value between steps: with a factor of 2 and a padding
        // of 10, a stored 17 becomes progress (17 - 10) / 2 = 3, while the label still shows 17.
        sbNewsTextSize.setProgress((newsTextSize - Constants.NEWS_TEXT_SIZE_PADDING) / Constants.NEWS_TEXT_SIZE_FACTOR);
        txtTitleNewsTextSize.setText(getText(R.string.news_text_size) + ": "
                + newsTextSize);
        // set zoom value
        defaultZoom = PreferencesManager.getFloat(
                (Context) mCallback,
                "com.bribeno.farmacopedialib.Constants.PREFERENCES_NAME",
                "com.eljaimemobile.eljaime.Constants.PREFERENCES_KEY_GOOGLE_MAPS_DEFAULT_ZOOM",
                Constants.GOOGLE_MAP_DEFAULT_ZOOM);
        // A stored zoom of 12.7 would place the bar at 12 and show 12.
        sbDefaultZoom.setProgress((int) defaultZoom);
        txtTitleDefaultZoom.setText(getText(R.string.google_maps_default_zoom)
                + ": " + (int) defaultZoom);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CLog.v(DEBUG_TAG, "Settings Fragment on destroy");
    }

    private void displayTitle() {
        // The title text comes from the settings string and is set through the superclass
        // setHeader on the root view.
        String text = (String) ((Context) mCallback)
                .getText(R.string.settings);
        this.setHeader(me, text);
    }
}
