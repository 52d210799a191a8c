/*
 * Base activity for the app's screens. It sets up the search menu item, routes the shared menu
 * entries to their activities, adds fragments to a container, saves fragment references, applies
 * custom transitions, and drives interstitial ads and permission results. Ads follow a load, show
 * and close cycle: requestNewInterstitial loads an ad when the ads_source string names AdMob, and
 * showInterstitial rolls against a rate and either shows the loaded ad or reports it avoided. The
 * close listener then loads the next ad. Two string flags track whether the activity is resumed
 * and whether a close is pending, so a close is delivered at once while resumed and otherwise on
 * the next onResume. Subclasses override the empty callbacks and call restoreInstanceState from
 * their own onCreate.
 */
package com.bribeno.farmacopedialib;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.utils.ActivityManager;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Permissions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public abstract class FarmacopediaActivity extends AppCompatActivity implements Permissions.IPermissions {

    /**
     * Built from the runtime class, so each subclass logs under its own simple name.
     */
    public final String DEBUG_TAG = getClass().getSimpleName();

    final String SAVED_STATE_KEY_ADMOB_INTERSTITIAL_CLOSED = "MainActivityAdmobInterstitialClosedKey";
    final String SAVED_STATE_KEY_ACTIVITY_ALREADY_RESUMED = "MainActivityActivityAlreadyResumedKey";

    private MenuItem searchMenuItem;

    /**
     * Last rate passed to showInterstitialAdMob; the no-argument variants reuse it. The starting
     * value of 1.0 means the ad is always tried.
     */
    private double interstitialAdRate = 1.0;

    private InterstitialAd mInterstitialAd;

    /**
     * Set to "1" when an ad closed while the activity was not marked resumed; onResume clears it
     * and then delivers the close callback.
     */
    String admobInterstitialClosed;
    // marca que se resumió la activity
    String activityAlreadyResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // The initialization result is ignored, so ad loads are requested without waiting for
            // it.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
    }

    /**
     * Null until onCreateOptionsMenu has run, or when the menu has no menu_find item.
     */
    public MenuItem getSearchMenuItem() {
        return searchMenuItem;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Configure the search item
        configureSearchMenuItem(menu);

        // Returning true shows the menu. Subclasses inflate their menu before calling this, so
        // that menu_find can be found.
        return true;
    }

    /**
     * The view comes from the stored searchMenuItem, and null is returned when that item is
     * missing. The cast expects the item's action view to be an androidx SearchView.
     */
    private SearchView getSearchView(SearchManager searchManager) {

        SearchView view;

        if (searchMenuItem != null) {

            // On API 11 and above the item's own getActionView is used; below that, the compat
            // helper is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Get the SearchView and set the searchable configuration
                view = (SearchView) getActionView(searchMenuItem);
            } else {
                view = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            }

        } else {
            view = null;
        }

        return view;
    }

    private void configureSearchMenuItem(Menu menu) {

        // Get the search menu item, from each new menu, so a rebuilt menu's search view is set up.
        searchMenuItem = menu.findItem(R.id.menu_find);

        // Get the SearchView and set the searchable configuration
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = getSearchView(searchManager);
        if (searchView != null) {

            // Binds the field to this activity's searchable configuration, so a submitted query
            // arrives as an ACTION_SEARCH intent.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Keeps the search field expanded instead of collapsing it to an icon.
            searchView.setIconifiedByDefault(false);
        }
    }

    /**
     * Puts a query into the action bar search field without submitting it (false) and removes
     * focus from it. Nothing happens if the menu is not built yet, because the search view is then
     * null.
     */
    protected void setSearchQuery(String query) {

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = getSearchView(searchManager);
        if (searchView != null) {
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }
    }

    /**
     * A null item gives null, which getSearchView then casts to a null SearchView.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private View getActionView(MenuItem item) {
        return item != null ? item.getActionView() : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each shared menu id is handled here and returns true; any other id falls through to the
        // base class.
        if (item.getItemId() == R.id.menu_find) {
            CLog.v(DEBUG_TAG, "Buscar!");
            onSearchRequested();
            return true;
        }

        if (item.getItemId() == R.id.menu_home) {
            final Intent intent = new Intent(getBaseContext(), MainActivity.class);
            // CLEAR_TOP finishes the activities above an existing MainActivity in the task, so
            // Home goes back to it instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        }

        if (item.getItemId() == R.id.menu_fav) {
            startActivity(new Intent(this, FavoritesActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.menu_labs) {
            startActivity(new Intent(this, LabsActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.menu_therapeutic_classifications) {
            startActivity(new Intent(this, TherapeuticClassificationsActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.menu_news) {
            startActivity(new Intent(this, NewsActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.menu_alert) {
            startActivity(new Intent(this, NewsActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.menu_privacy_policy) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.privacy_policy_link)));
            startActivity(intent);
            return true;
        }

        if (item.getItemId() == R.id.menu_rate) {
            rateApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the fragment to the container, or replaces what is there if the container already has
     * child views. The given tag is what storeFragmentState later looks up. Nothing happens when
     * the fragment is already added or the container view is absent.
     */
    protected void displayFragment(int containerViewId, Fragment fragment, boolean addToBackStack, String tag) {

        if (!fragment.isAdded()) {

            final ViewGroup layout = findViewById(containerViewId);

            if (layout != null) {

                // Add the fragment to the 'fragment_container' FrameLayout
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // The container's child count, not a fragment lookup, decides between replace and
                // add.
                if (layout.getChildCount() > 0) {
                    transaction.replace(containerViewId, fragment, tag);
                } else {
                    transaction.add(containerViewId, fragment, tag);
                }

                // Back undoes this transaction only when asked; the subclasses shown pass false.
                if (addToBackStack) {
                    transaction.addToBackStack(null);
                }

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // commitAllowingStateLoss lets this run even after onSaveInstanceState has been
                // called.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Opens this app's store page, first through the market scheme and then, if
     * ActivityManager.start reports failure, through the web address. A toast is shown only when
     * both attempts fail.
     */
    public void rateApp() {

        final String packageName = getPackageName();

        CLog.v(DEBUG_TAG, "packageName: " + packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));

        if (!ActivityManager.start(this, intent)) {

            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));

            if (!ActivityManager.start(this, intent)) {
                Alert.displayToast(R.string.install_market_app, this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Called after super, so the custom pair applies to the transition that Back just started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
    }

    /**
     * Every startActivity made by a subclass passes through here, so all forward navigation uses
     * one animation pair, different from the Back pair.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        }
    }

    /*
     * store fragments only when they are added
     */
    protected void storeFragmentState(Bundle outState, FragmentManager fragmentManager, Fragment fragment, String tag, String key) {
        // The fragment is written only if the manager still holds a fragment under the tag, since
        // putFragment needs a fragment currently in the manager. Any exception is ignored so the
        // rest of the state is still saved.
        try {
            if (fragment != null) {

                if (fragmentManager.findFragmentByTag(tag) != null) {
                    // add fragments only if they are declared
                    fragmentManager.putFragment(outState, key, fragment);
                }
            }
        } catch (Exception e) {
            // nothing
        }
    }

    /* ------------- Interstitial ------------- */

    /*
     * Load an ad when the activity starts to load
     */
    protected void requestNewInterstitial() {
        // Ads are handled only when the ads_source string equals ads_source_admob; otherwise
        // nothing is loaded.
        if (getString(R.string.ads_source).equals(getString(R.string.ads_source_admob))) {
            requestNewInterstitialAdMob(false);
        }
    }

    /*
     * Show an ad with a pre defined rate
     */
    protected void showInterstitial() {
        // Reuses the rate kept from the last showInterstitialAdMob call.
        if (getString(R.string.ads_source).equals(getString(R.string.ads_source_admob))) {
            showInterstitialAdMob(interstitialAdRate);
        }
    }

    /*
     * Show an ad at a specified rate
     */
    protected void showInterstitial(double rate) {
        if (getString(R.string.ads_source).equals(getString(R.string.ads_source_admob))) {
            showInterstitialAdMob(rate);
        }
    }

    /* ------------- AdMob ------------- */

    /**
     * Initialize the interstitial ad
     */
    protected void initInterstitialAdMob(final boolean isTestingAds) {

        // Prepare an interstitial ad
        mInterstitialAd = new InterstitialAd(this);

        // isTestingAds chooses between the testing and production unit id string resources.
        mInterstitialAd.setAdUnitId(isTestingAds ? getString(R.string.admob_id_interstitial_testing) : getString(R.string.admob_id_interstitial));

        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                CLog.v(DEBUG_TAG, "initInterstitialAdMob ionAdLoaded");
            }

            // Loads the next ad right away so a later show finds one ready. The close is then
            // delivered now if the activity is marked resumed, or left as the pending flag that
            // onResume consumes.
            @Override
            public void onAdClosed() {

                // Request a new ad
                requestNewInterstitialAdMob(isTestingAds);

                // marca que se cerró el interstitial
                if (activityAlreadyResumed == null) {
                    admobInterstitialClosed = "1";
                } else {
                    // se llama a onInterstitialAdMobAdClosed cuando hubo resumen de la activity antes
                    onInterstitialAdMobAdClosed();
                }
            }
        });
    }

    /**
     * Request a new ad
     */
    protected void requestNewInterstitialAdMob(boolean isTestingAds) {

        // The interstitial object is created on the first request and reused afterwards, so
        // isTestingAds only matters on that first call, when the unit id is set.
        if (mInterstitialAd == null) {
            initInterstitialAdMob(isTestingAds);
        }

        // Prepare the ad request
        final boolean inEmulator = "generic".equals(Build.BRAND.toLowerCase(Locale.US));

        CLog.v(DEBUG_TAG, "initAds inEmulator: " + String.valueOf(inEmulator));

        final AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Begin loading your interstitial.
        mInterstitialAd.loadAd(adRequest);
    }

    protected void showInterstitialAdMob() {
        showInterstitialAdMob(interstitialAdRate);
    }

    /**
     * Show the interstitial ad at determinate rate
     */
    protected void showInterstitialAdMob(double interstitialAdRate) {

        this.interstitialAdRate = interstitialAdRate;

        // nextDouble falls in [0, 1). With rate 0.25, a draw of 0.1 shows the ad if one is loaded,
        // and a draw of 0.6 skips it. A rate of 1.0 or more always tries, and a rate of 0 or less
        // never does.
        final boolean mustShowInterstitial = new Random().nextDouble() < this.interstitialAdRate;

        // Each path either shows the ad, whose listener reports the close later, or reports
        // avoided at once, so the caller always gets one of the two callbacks.
        if (mustShowInterstitial) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                // In case no ad is loaded
                onInterstitialAdMobAdAvoided();
            }
        } else {
            // In case the rate decides not to show the ad
            onInterstitialAdMobAdAvoided();
        }
    }

    /**
     * Subclasses override this and onInterstitialAdMobAdAvoided to carry on after the ad; both
     * default versions do nothing.
     */
    public void onInterstitialAdMobAdClosed() {
        // for filling
    }

    /**
     * Raised when the roll fails or no ad is loaded yet.
     */
    public void onInterstitialAdMobAdAvoided() {
        // for filling
    }

    /* ------------- / Ads ------------- */

    @Override
    public void onResume() {
        super.onResume();

        // marca la activity como resumida
        activityAlreadyResumed = "1";

        // verifica si es el lanzamiento del resumen cuando se cerró el interstitial
        if (admobInterstitialClosed != null) {

            // reinicia la marca de interstitial cerrado
            admobInterstitialClosed = null;

            // The flag is cleared before the callback, so a deferred close is delivered only once.
            onInterstitialAdMobAdClosed();
        }
    }

    @Override
    public void onPause() {
        // borra el marcador de activity como resumida
        activityAlreadyResumed = null;

        // The resumed mark is cleared before super, so an ad closing from here on is deferred to
        // the next onResume.
        super.onPause();
    }

    /**
     * onCreate here does not call this; subclasses call it when a saved bundle exists and chain to
     * this version before restoring their own fields.
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {

        // vars
        admobInterstitialClosed = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_ADMOB_INTERSTITIAL_CLOSED, null);
        activityAlreadyResumed = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_ACTIVITY_ALREADY_RESUMED, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // vars
        outState.putString(SAVED_STATE_KEY_ADMOB_INTERSTITIAL_CLOSED, admobInterstitialClosed);
        // Both flags are saved, so a close still pending at save time is delivered by the first
        // onResume after recreation.
        outState.putString(SAVED_STATE_KEY_ACTIVITY_ALREADY_RESUMED, activityAlreadyResumed);
    }

    protected boolean askForPermissions(int resId) {

        return askForPermissions(resId, null);
    }

    protected boolean askForPermissions(int resId, ArrayList<Permissions.PermissionPair> permissions) {

        return Permissions.askForPermissions(this, resId, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        CLog.v(DEBUG_TAG, "activity onRequestPermissionsResult requestCode: " + requestCode);

        // Hands the result to Permissions, with this activity as the IPermissions to notify.
        Permissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    // let the activities handle the case in which the user cancelled the requested permission
    @Override
    public void canceledPermissionDialog(int resId) {
        // for filling
    }

    // The fragments that asked through this activity (e.g. a lab's phone call) go on from here.
    @Override
    public void permissionOk(int resId) {
        // Passes the grant, with the same resId, to each fragment held directly by the support
        // fragment manager that implements IPermissions; child fragments nested inside them are
        // not reached.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Permissions.IPermissions)
                ((Permissions.IPermissions) fragment).permissionOk(resId);
        }
    }
}
