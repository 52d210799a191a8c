/*
 * Serves as the app's home screen and routes every list, detail and menu action. On a two-pane
 * layout the action loads fragments inside this activity, and on a single-pane layout it starts a
 * separate activity; which case applies depends on whether the list or detail containers exist in
 * the inflated layout. Startup runs through handleIntent, which captures any search text, and then
 * configureSearchOrNot, which fills the main, list and detail containers from that text and from
 * whether favorites are stored. Item selections do not navigate at once: they record the item id
 * and a tag in selectedItemId and selectedOption and call showInterstitial, and
 * processInterstitialAdClosed carries out the navigation once the ad closes or is skipped.
 * Fragment references, the query and the pending selection are written to the saved-state bundle
 * and read back under the same keys when the activity is recreated.
 */
package com.bribeno.farmacopedialib;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.contentprovider.FavoriteContentProvider;
import com.bribeno.farmacopedialib.fragments.DrugInfoFragment;
import com.bribeno.farmacopedialib.fragments.DrugInteractionsFragment;
import com.bribeno.farmacopedialib.fragments.DrugPagerFragment;
import com.bribeno.farmacopedialib.fragments.DrugProductsFragment;
import com.bribeno.farmacopedialib.fragments.DrugsFragment;
import com.bribeno.farmacopedialib.fragments.EmptyFragment;
import com.bribeno.farmacopedialib.fragments.FarmacopediaPagerFragment;
import com.bribeno.farmacopedialib.fragments.FavoritesFragment;
import com.bribeno.farmacopedialib.fragments.LabInfoFragment;
import com.bribeno.farmacopedialib.fragments.LabPagerFragment;
import com.bribeno.farmacopedialib.fragments.LabProductsFragment;
import com.bribeno.farmacopedialib.fragments.LabsFragment;
import com.bribeno.farmacopedialib.fragments.MainFragment;
import com.bribeno.farmacopedialib.fragments.NewsFragment;
import com.bribeno.farmacopedialib.fragments.PathologiesFragment;
import com.bribeno.farmacopedialib.fragments.PathologyInfoFragment;
import com.bribeno.farmacopedialib.fragments.PathologyPagerFragment;
import com.bribeno.farmacopedialib.fragments.PathologyProductsFragment;
import com.bribeno.farmacopedialib.fragments.ProductDrugsFragment;
import com.bribeno.farmacopedialib.fragments.ProductInfoFragment;
import com.bribeno.farmacopedialib.fragments.ProductLabFragment;
import com.bribeno.farmacopedialib.fragments.ProductPagerFragment;
import com.bribeno.farmacopedialib.fragments.ProductPathologiesFragment;
import com.bribeno.farmacopedialib.fragments.ProductTherapeuticClassificationsFragment;
import com.bribeno.farmacopedialib.fragments.ProductsFragment;
import com.bribeno.farmacopedialib.fragments.SettingsFragment;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationInfoFragment;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationPagerFragment;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationProductsFragment;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationsFragment;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.SlideAnimation;

/**
 * The MainActivity Class
 */
public class MainActivity extends FarmacopediaPagerActivity
        implements
        MainFragment.OnMainFragmentButtonClickListener,
        FavoritesFragment.OnFavoritesFragmentSelectedListener,
        ProductInfoFragment.OnProductInfoFragmentClickListener,
        ProductLabFragment.OnProductLabFragmentSelectedListener,
        ProductDrugsFragment.OnProductDrugsFragmentSelectedListener,
        ProductPathologiesFragment.OnProductPathologiesFragmentSelectedListener,
        ProductTherapeuticClassificationsFragment.OnProductTherapeuticClassificationsFragmentSelectedListener,
        DrugInfoFragment.OnDrugInfoFragmentClickListener,
        DrugProductsFragment.OnDrugProductsFragmentSelectedListener,
        DrugInteractionsFragment.OnDrugInteractionsFragmentSelectedListener,
        LabInfoFragment.OnLabInfoFragmentClickListener,
        LabProductsFragment.OnLabProductsFragmentSelectedListener,
        PathologyInfoFragment.OnPathologyInfoFragmentClickListener,
        PathologyProductsFragment.OnPathologyProductsFragmentSelectedListener,
        TherapeuticClassificationInfoFragment.OnTherapeuticClassificationInfoFragmentClickListener,
        TherapeuticClassificationProductsFragment.OnTherapeuticClassificationProductsFragmentSelectedListener,
        NewsFragment.OnNewsFragmentClickListener,
        ProductsFragment.OnProductsFragmentSelectedListener,
        LabsFragment.OnLabsFragmentSelectedListener,
        DrugsFragment.OnDrugsFragmentSelectedListener,
        PathologiesFragment.OnPathologiesFragmentSelectedListener,
        TherapeuticClassificationsFragment.OnTherapeuticClassificationsFragmentSelectedListener,
        ProductPagerFragment.OnProductPagerFragmentListener,
        LabPagerFragment.OnLabPagerFragmentListener,
        DrugPagerFragment.OnDrugPagerFragmentListener,
        PathologyPagerFragment.OnPathologyPagerFragmentListener,
        TherapeuticClassificationPagerFragment.OnTherapeuticClassificationPagerFragmentListener,
        SettingsFragment.OnSettingsFragmentListener
{
    // Fragments
    MainFragment mainFragment;
    // Cached fragment instances, mainFragment above included. Each display method reloads its
    // instance when it is still added, and otherwise replaces it with a fresh newInstance. All of
    // them are written out in onSaveInstanceState and reassigned in restoreInstanceState.
    FavoritesFragment favoritesFragment;
    ProductsFragment productsFragment;
    LabsFragment labsFragment;
    DrugsFragment drugsFragment;
    PathologiesFragment pathologiesFragment;
    TherapeuticClassificationsFragment therapeuticClassificationsFragment;
    ProductPagerFragment productPagerFragment;
    LabPagerFragment labPagerFragment;
    DrugPagerFragment drugPagerFragment;
    PathologyPagerFragment pathologyPagerFragment;
    TherapeuticClassificationPagerFragment therapeuticClassificationPagerFragment;
    NewsFragment newsFragment;
    SettingsFragment settingsFragment;
    EmptyFragment emptyFragment;

    // Set in getViews. A null value means the current layout has no such pane, and the code reads
    // a null container as the single-pane phone case. onButtonClick, onOptionsItemSelected and
    // checkImportantNews test list_fragment_container, while the navigation helpers test
    // detail_fragment_container.
    FrameLayout list_fragment_container;
    FrameLayout detail_fragment_container;

    // Search text taken from the launching intent or restored from the bundle. Null means no
    // search, and configureSearchOrNot picks its branch on that.
    String query;
    SlideAnimation animation;

    // Bundle keys written in onSaveInstanceState and read in restoreInstanceState. Both sides use
    // these same constants, so renaming one value changes both sides together.
    final String SAVED_STATE_KEY_QUERY = "MainActivityQueryKey";
    final String SAVED_STATE_KEY_SELECTED_ITEM_ID = "MainActivitySelectedItemIdKey";
    final String SAVED_STATE_KEY_SELECTED_OPTION = "MainActivitySelectedOptionKey";

    // Arguments for showInterstitial. Every list item selection passes INTERSTITIAL_AD_RATE, and
    // only the phone favorites action in callActivity passes INTERSTITIAL_AD_RATE_FAVORITES.
    final double INTERSTITIAL_AD_RATE = 0.25;
    final double INTERSTITIAL_AD_RATE_FAVORITES = 1;

    // Tags kept in selectedOption so processInterstitialAdClosed can tell which kind of item was
    // chosen. They are compared with equals, so each value must stay distinct from the others.
    final String ON_INTERSTITIAL_AD_SELECTED_FAVORITES = "MainActivityOnInterstitialAdSelectedFavorites";
    final String ON_INTERSTITIAL_AD_SELECTED_PRODUCT = "MainActivityOnInterstitialAdSelectedProduct";
    final String ON_INTERSTITIAL_AD_SELECTED_LAB = "MainActivityOnInterstitialAdSelectedLab";
    final String ON_INTERSTITIAL_AD_SELECTED_DRUG = "MainActivityOnInterstitialAdSelectedDrug";
    final String ON_INTERSTITIAL_AD_SELECTED_PATHOLOGY = "MainActivityOnInterstitialAdSelectedPathology";
    final String ON_INTERSTITIAL_AD_SELECTED_THERAPEUTIC_CLASSIFICATION =
            "MainActivityOnInterstitialAdSelectedTherapeuticClassification";

    // elemento y opcion seleccionados, se procesan despues del interstitial ad
    String selectedItemId;
    // Together with selectedItemId this forms the pending navigation. Selection callbacks set both
    // fields, and processInterstitialAdClosed acts on them and then clears both. Both are saved to
    // the bundle, so a choice made before recreation is still pending afterwards.
    String selectedOption;

    // View and menu ids matched in callActivity and callFragment. Labs, therapeutic
    // classifications and favorites each have a button id and a menu id handled by one shared
    // branch; products, drugs and pathologies have only a button id.
    final int HOME_MENU_ACTION = R.id.menu_home;
    final int DRUGS_ACTION = R.id.btnActivePrinciple;
    final int PATHOLOGIES_ACTION = R.id.btnPathology;
    final int LABS_ACTION = R.id.btnLab;
    final int LABS_MENU_ACTION = R.id.menu_labs;
    final int PRODUCTS_ACTION = R.id.btnProduct;
    final int THERAPEUTIC_CLASSIFICATIONS_ACTION = R.id.btnTherapeuticClassification;
    final int THERAPEUTIC_CLASSIFICATIONS_MENU_ACTION = R.id.menu_therapeutic_classifications;
    final int FAVORITES_MENU_ACTION = R.id.menu_fav;
    final int FAVORITES_ACTION = R.id.btnFavorites;
    final int SETTINGS_MENU_ACTION = R.id.menu_settings;
    final int NEWS_MENU_ACTION = R.id.menu_news;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout inflated here decides which of the three containers exist, and so whether
        // every later routing decision takes the tablet or the phone path.
        setContentView(R.layout.activity_main);

        // Obtenemos las referencias a los cotenedores de fragments
        getViews();

        // Runs after getViews, so the container fields are already set before anything can route
        // an action.
        initObjects();
        setButtonEvents();
        // Called on every creation, including recreation from a bundle, before any fragment is
        // restored or created below.
        requestNewInterstitial();

        // If the layout has no main_fragment_container, neither restoration nor intent handling
        // takes place.
        if (findViewById(R.id.main_fragment_container) != null) {
            if (savedInstanceState != null) {
                /*
                 * Restauramos los fragmentos
                 */
                CLog.v(DEBUG_TAG, "MainActivity fragment restored");
                // On recreation the intent is not handled again and the panes are not rebuilt; the
                // query and the pending selection come from the bundle instead.
                restoreInstanceState(savedInstanceState);
            } else {

                // ********************************************
                // procesamos la informacion pasada por intent
                // ********************************************
                handleIntent(getIntent());

                CLog.v(DEBUG_TAG, "MainActivity main fragment created");
                // Runs only on a fresh start, after handleIntent has set or cleared query.
                configureSearchOrNot();
            }
        }
    }

    /*
    Obtenemos las Referencias a los Views
     */
    private void getViews() {
        list_fragment_container = findViewById(R.id.list_fragment_container);
        detail_fragment_container = findViewById(R.id.detail_fragment_container);
    }

    /*
    Instanciamos todos los objetos que se necesitan
     */
    private void initObjects() {
        animation = new SlideAnimation(this);
    }

    /*
    (non-Javadoc)
     * @link android.app.Activity#onNewIntent(android.content.Intent)
      */
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so that later calls to getIntent see this new intent and not
        // the one that first created the activity.
        setIntent(intent);
        handleIntent(intent);
        // Repeats the fresh-start sequence. An intent that is not a search resets query to null
        // and rebuilds the home panes.
        configureSearchOrNot();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Hands the inflated menu to checkImportantNews. That method does something only on the
        // phone layout and only while mainFragment is added.
        checkImportantNews(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Manejamos el search
     */
    private void handleIntent(Intent intent) {
        // Cleared first, so any intent that is not ACTION_SEARCH wipes out a query left over from
        // an earlier intent.
        query = null;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // An empty query is not passed to setSearchQuery, yet it remains non-null, so
            // configureSearchOrNot still takes its search branch with it.
            if (!query.equals("")) {
                // guardamos la query
                setSearchQuery(query);
            }
        }
    }

    /**
     * Esta función determina si mostramos el fragmento de products para realizar una busqueda o no
     */
    private void configureSearchOrNot() {

        CLog.v(DEBUG_TAG, "configureSearchOrNot");

        // verificamos si mandaron la query
        if (query == null) {

            // No search: the main fragment goes in first. The list pane then gets favorites or an
            // unfiltered products list, depending on getHasFavorites, and the detail pane gets
            // news. callFragment repeats these steps for the home action.
            CLog.v(DEBUG_TAG, "configureSearchOrNot query null");

            // cargamos el mainFragment
            displayMainFragment();

            /*
            contenedor con doble pane
             */
            if (findViewById(R.id.list_fragment_container) != null) {

                // fragment para mostrar los favoritos si hay, o los productos
                if (getHasFavorites()) {

                    // fragmento de favoritos
                    displayFavoritesFragment();

                } else {

                    // products fragment
                    displayProductsFragment(null, null, null, null, null, R.id.list_fragment_container);

                }

            }

            /*
            Mostramos las noticias por detras
             */
            if (findViewById(R.id.detail_fragment_container) != null) {
                // Runs only when the layout has a detail pane. The same newsFragment instance is
                // reloaded if it is still added.
                displayNewsFragment();
            }


        } else {
            // hay una query

            CLog.v(DEBUG_TAG, "configureSearchOrNot query not null");

            // Search on a two-pane layout: the filtered products list fills the list pane and the
            // main fragment is shown in the main pane. The detail pane is left as it is.
            if (findViewById(R.id.list_fragment_container) != null) {
                CLog.v(DEBUG_TAG, "configureSearchOrNot query list");
                // si hay un contenedor para la lista
                displayProductsFragment(query, null, null, null, null, R.id.list_fragment_container);

                // Enviamos al fragment de main
                displayMainFragment();

            } else {
                // Single-pane search: the filtered products list is placed in
                // main_fragment_container in place of the main fragment.
                CLog.v(DEBUG_TAG, "configureSearchOrNot query main");
                // si solo hay un contenedor mostramos la lista de productos
                displayProductsFragment(query, null, null, null, null, R.id.main_fragment_container);

            }
        }

    }

    /*
   (non-Javadoc)
    * @link com.bribeno.farmacopedialib.fragments.MainFragment.OnMainFragmentButtonClickListener#onButtonClick(android.view.View)
    */
    @Override
    public void onButtonClick(View view) {
        // A button on the main fragment routes to fragments when the list pane exists, and to
        // activities otherwise.
        if (list_fragment_container != null) {
            // tablet
            callFragment(view.getId());

        } else {
            // celular
            // llamamos a la actividad
            callActivity(view.getId());
        }
    }

    /**
     * Mostramos la actividad correspondiente de acuerdo al boton seleccionado
     *
     * @param actionId
     */
    private void callActivity(int actionId) {

        // segun el menu o boton seleccionado enviamos al listado
        Intent intent = null;
        // Restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes any activities stacked
        // above an existing MainActivity in the task.
        if (actionId == HOME_MENU_ACTION) {
            intent = new Intent(MainActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (actionId == PRODUCTS_ACTION) {
            // enviamos al listado de productos
            intent = new Intent(this, ProductsActivity.class);
        } else if (actionId == LABS_ACTION || actionId == LABS_MENU_ACTION) {
            intent = new Intent(MainActivity.this, LabsActivity.class);
        } else if (actionId == DRUGS_ACTION) {
            intent = new Intent(MainActivity.this, DrugsActivity.class);
        } else if (actionId == PATHOLOGIES_ACTION) {
            intent = new Intent(MainActivity.this, PathologiesActivity.class);
        } else if (actionId == THERAPEUTIC_CLASSIFICATIONS_ACTION || actionId == THERAPEUTIC_CLASSIFICATIONS_MENU_ACTION) {
            intent = new Intent(MainActivity.this, TherapeuticClassificationsActivity.class);
        } else if (actionId == FAVORITES_MENU_ACTION || actionId == FAVORITES_ACTION) {
            // The favorites branch builds no intent. It records the favorites tag with no item id
            // and defers the launch of FavoritesActivity to processInterstitialAdClosed.
            selectedItemId = null;
            selectedOption = ON_INTERSTITIAL_AD_SELECTED_FAVORITES;

            // el listado de favoritos se abre despues del interstitial ad
            showInterstitial(INTERSTITIAL_AD_RATE_FAVORITES);
        } else if (actionId == NEWS_MENU_ACTION) {
            intent = new Intent(MainActivity.this, NewsActivity.class);
        } else if (actionId == SETTINGS_MENU_ACTION) {
            intent = new Intent(MainActivity.this, SettingsActivity.class);
        }
        // Unrecognised ids and the favorites branch leave intent null, so nothing is started here.
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Mostramos el fragmento correspondiente de acuerdo al boton seleccionado
     *
     * @param actionId
     */
    private void callFragment(int actionId) {

        // The home action on a tablet rebuilds the same three panes as configureSearchOrNot does
        // with no query.
        if (actionId == HOME_MENU_ACTION) {

            displayMainFragment();

            if (findViewById(R.id.list_fragment_container) != null) {
                // fragment para mostrar los favoritos si hay, o los productos
                if (getHasFavorites()) {
                    displayFavoritesFragment();
                } else {
                    // products fragment
                    displayProductsFragment(null, null, null, null, null, R.id.list_fragment_container);
                }
            }

            // Mostramos por detras las noticias
            if (findViewById(R.id.detail_fragment_container) != null) {
                displayNewsFragment();
            }

        } else if (actionId == PRODUCTS_ACTION) {

            // enviamos al listado de productos
            displayProductsFragment(null, null, null, null, null, R.id.list_fragment_container);
        } else if (actionId == LABS_ACTION || actionId == LABS_MENU_ACTION) {

            // Each list branch passes a null argument, so a reused list fragment drops any filter
            // or search left from an earlier display. This holds for products as well, which is
            // reloaded with all filters null.
            displayLabsFragment();
        } else if (actionId == DRUGS_ACTION) {

            displayDrugsFragment();
        } else if (actionId == PATHOLOGIES_ACTION) {

            displayPathologiesFragment();
        } else if (actionId == THERAPEUTIC_CLASSIFICATIONS_ACTION || actionId == THERAPEUTIC_CLASSIFICATIONS_MENU_ACTION) {

            // The favorites branch below shows the list straight away. The phone path in
            // callActivity instead waits for an interstitial first.
            displayTherapeuticClassificationsFragment();
        } else if (actionId == FAVORITES_MENU_ACTION || actionId == FAVORITES_ACTION) {

            // enviamos al listado de favoritos
            displayFavoritesFragment();
        } else if (actionId == NEWS_MENU_ACTION) {

            // newsFragment
            displayNewsFragment();
        } else if (actionId == SETTINGS_MENU_ACTION) {
            // lanzamos el setting fragment
            displaySettingsFragment();
        }

    }

    /*
   (non-Javadoc)
    * @link android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.menu_home ||
                item.getItemId() == R.id.menu_fav ||
                item.getItemId() == R.id.menu_news ||
                item.getItemId() == R.id.menu_settings ||
                item.getItemId() == R.id.menu_labs ||
                item.getItemId() == R.id.menu_therapeutic_classifications) {
            // Only these six menu ids are consumed here, and they use the same tablet/phone split
            // as onButtonClick; any other item falls through to super.
            if (list_fragment_container != null) {
                // tablet
                callFragment(item.getItemId());

            } else {
                // celular
                // llamamos a la actividad
                callActivity(item.getItemId());
            }
            // Returning true marks the item as handled, so super never sees these six ids.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();

        if (fm != null) {
            // Each key must match the one passed to storeFragmentState in onSaveInstanceState. The
            // display methods later check both non-null and isAdded before reusing any of these
            // references.
            mainFragment = (MainFragment) fm.getFragment(savedInstanceState, "MainFragmentKey");
            favoritesFragment = (FavoritesFragment) fm.getFragment(savedInstanceState, "FavoritesFragmentKey");
            productsFragment = (ProductsFragment) fm.getFragment(savedInstanceState, "ProductsFragmentKey");
            labsFragment = (LabsFragment) fm.getFragment(savedInstanceState, "LabsFragmentKey");
            drugsFragment = (DrugsFragment) fm.getFragment(savedInstanceState, "DrugsFragmentKey");
            pathologiesFragment = (PathologiesFragment) fm.getFragment(savedInstanceState, "PathologiesFragmentKey");
            therapeuticClassificationsFragment = (TherapeuticClassificationsFragment) fm.getFragment(savedInstanceState, "TherapeuticClassificationsFragmentKey");
            productPagerFragment = (ProductPagerFragment) fm.getFragment(savedInstanceState, "ProductPagerFragmentKey");
            labPagerFragment = (LabPagerFragment) fm.getFragment(savedInstanceState, "LabPagerFragmentKey");
            drugPagerFragment = (DrugPagerFragment) fm.getFragment(savedInstanceState, "DrugPagerFragmentKey");
            pathologyPagerFragment = (PathologyPagerFragment) fm.getFragment(savedInstanceState, "PathologyPagerFragmentKey");
            therapeuticClassificationPagerFragment = (TherapeuticClassificationPagerFragment) fm.getFragment(savedInstanceState, "TherapeuticClassificationPagerFragmentKey");
            settingsFragment = (SettingsFragment) fm.getFragment(savedInstanceState, "SettingsFragmentKey");
            emptyFragment = (EmptyFragment) fm.getFragment(savedInstanceState, "EmptyFragmentKey");

            newsFragment = (NewsFragment) fm.getFragment(savedInstanceState, "NewsFragmentKey");
        }

        // cargamos la query
        query = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_QUERY, null);

        // se debe colocar despues de los too fragment
        selectedItemId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_SELECTED_ITEM_ID, null);
        // Restored with a null default, so a bundle without these keys leaves no navigation
        // pending.
        selectedOption = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_SELECTED_OPTION, null);

        // Called last, after every field in this class has been reassigned from the bundle.
        super.restoreInstanceState(savedInstanceState);
    }

    /*
    (non-Javadoc)
     * @link android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The superclass writes its state first; this class's own fragment, query and selection
        // entries are added afterwards.
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();

        CLog.v(DEBUG_TAG, "MainActivity fragment saved");
        if (fm != null) {
            // Each call receives a cached reference, its class name and the key that
            // restoreInstanceState later reads back. All fifteen fragments follow the same
            // pattern.
            storeFragmentState(outState, fm, mainFragment, MainFragment.class.getName(), "MainFragmentKey");
            storeFragmentState(outState, fm, favoritesFragment, FavoritesFragment.class.getName(), "FavoritesFragmentKey");
            storeFragmentState(outState, fm, productsFragment, ProductsFragment.class.getName(), "ProductsFragmentKey");
            storeFragmentState(outState, fm, labsFragment, LabsFragment.class.getName(), "LabsFragmentKey");
            storeFragmentState(outState, fm, drugsFragment, DrugsFragment.class.getName(), "DrugsFragmentKey");
            storeFragmentState(outState, fm, pathologiesFragment, PathologiesFragment.class.getName(), "PathologiesFragmentKey");
            storeFragmentState(outState, fm, therapeuticClassificationsFragment, TherapeuticClassificationsFragment.class.getName(), "TherapeuticClassificationsFragmentKey");
            storeFragmentState(outState, fm, productPagerFragment, ProductPagerFragment.class.getName(), "ProductPagerFragmentKey");
            storeFragmentState(outState, fm, labPagerFragment, LabPagerFragment.class.getName(), "LabPagerFragmentKey");
            storeFragmentState(outState, fm, drugPagerFragment, DrugPagerFragment.class.getName(), "DrugPagerFragmentKey");
            storeFragmentState(outState, fm, pathologyPagerFragment, PathologyPagerFragment.class.getName(), "PathologyPagerFragmentKey");
            storeFragmentState(outState, fm, therapeuticClassificationPagerFragment, TherapeuticClassificationPagerFragment.class.getName(), "TherapeuticClassificationPagerFragmentKey");
            storeFragmentState(outState, fm, settingsFragment, SettingsFragment.class.getName(), "SettingsFragmentKey");
            storeFragmentState(outState, fm, emptyFragment, EmptyFragment.class.getName(), "EmptyFragmentKey");
            storeFragmentState(outState, fm, newsFragment, NewsFragment.class.getName(), "NewsFragmentKey");
        }

        // Stored even when null; on restore the null default is then used.
        outState.putString(SAVED_STATE_KEY_QUERY, query);
        outState.putString(SAVED_STATE_KEY_SELECTED_ITEM_ID, selectedItemId);
        outState.putString(SAVED_STATE_KEY_SELECTED_OPTION, selectedOption);
    }


    /*
     * Cuando se añade un favorito recarga los favoritos
     */
    @Override
    public void onFavoriteAdded() {
        // Adding or removing a favorite elsewhere in the app refreshes the favorites list through
        // reloadFavorites.
        reloadFavorites();
    }

    @Override
    public void onFavoriteRemoved() {
        reloadFavorites();
    }

    /*
    Recarga los favoritos
     */
    private void reloadFavorites() {

        // Only a favorites fragment that is currently added is reloaded. If it was never created,
        // or has been detached, nothing happens.
        if (favoritesFragment != null && favoritesFragment.isAdded()) {
            favoritesFragment.reload();
        }
    }

    /**
     * Verificamos si existen favoritos para mostrarlos o simplemente mostrar el listado de productos
     */
    private boolean getHasFavorites() {
        // Decides whether the home list pane shows favorites or products.
        boolean hasFavorites = false;

        // Only the id columns are requested, because the result is used just to count rows.
        final String PROJECTION[] = {
                "_id",
                "productId",
        };

        // sin filtro ni orden
        final String SELECTION = null;
        final String SELECTION_ARGS[] = null;
        final String ORDER_BY = null;

        /*
         * Se hace la consulta de los favoritos
         */
        final Uri CONTENT_URI = Uri.parse(FavoriteContentProvider.getUriString(getPackageName()));
        // The provider URI is built from getPackageName(). Selection, arguments and order are all
        // null, so every favorite row is returned and getCount is the total number of favorites.
        Cursor cursor = getContentResolver().query(CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, ORDER_BY);

        // A null cursor counts as no favorites. The cursor is closed straight after counting.
        if (cursor != null) {
            CLog.v(DEBUG_TAG, "cantidad de favoritos: " + cursor.getCount());
            // Example: one stored favorite gives a count of 1, which is greater than 0, so the
            // list pane shows favorites; with zero rows it shows products.
            hasFavorites = cursor.getCount() > 0;
            cursor.close();
        }
        return hasFavorites;
    }

    /*
   (non-Javadoc)
    * @link android.app.Activity#onResume()
    */
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the news indicator every time the activity returns to the foreground.
        checkImportantNews();

    }

    /**
     * Checamos si hay noticias y cambiamos el icono
     */
    private void checkImportantNews() {
        // Passing null makes the main fragment use its no-argument checkImportantNews.
        checkImportantNews(null);
    }

    /**
     * Checamos si hay noticias y cambiamos el icono
     */
    private void checkImportantNews(Menu menu) {
        // verificamos que en el caso de un celular el container no exista
        if (list_fragment_container == null) {

            // Runs only on the phone layout, where list_fragment_container is null, and only while
            // mainFragment is added; on tablets this method does nothing.
            if (mainFragment != null && mainFragment.isAdded()) {
                if (menu != null) {
                    mainFragment.checkImportantNews(menu);
                } else {
                    mainFragment.checkImportantNews();
                }
            }
        }
    }

    /*
    (non-Javadoc)
     * @link com.bribeno.farmacopedialib.fragments.ProductsFragment.OnProductsFragmentSelectedListener#onProductSelected(java.lang.String)
     */
    @Override
    public void onProductSelected(String productId) {
        /**
         * Datos para colocarlos despues del interstitial ad
         */
        selectedItemId = productId;
        // Navigation waits for the interstitial: processInterstitialAdClosed later calls
        // callProduct with this id.
        selectedOption = ON_INTERSTITIAL_AD_SELECTED_PRODUCT;

        // The same rate constant is used for labs, drugs, pathologies and therapeutic
        // classifications.
        showInterstitial(INTERSTITIAL_AD_RATE);
    }

    @Override
    public void onFavoriteSelected(String productId) {
        // A favorite chosen from the favorites list opens directly, with no interstitial and no
        // pending state.
        callFavorite(productId);
    }

    /*
    (non-Javadoc)
     * @link com.bribeno.farmacopedialib.fragments.LabsFragment.OnLabsFragmentSelectedListener#onLabSelected(java.lang.String)
     */
    @Override
    public void onLabSelected(String labId) {
        /**
         * Datos para colocarlos despues del interstitial ad
         */
        selectedItemId = labId;
        // Later read by processInterstitialAdClosed, which passes the id to callLab.
        selectedOption = ON_INTERSTITIAL_AD_SELECTED_LAB;

        // Navigation to the lab happens only after the interstitial's closed or avoided callback.
        showInterstitial(INTERSTITIAL_AD_RATE);
    }

    @Override
    public void onDrugSelected(String drugId) {
        /**
         * Datos para colocarlos despues del interstitial ad
         */
        selectedItemId = drugId;
        // Tags the pending choice so that callDrug runs once the ad finishes.
        selectedOption = ON_INTERSTITIAL_AD_SELECTED_DRUG;

        // Logs the pending pair so it can be compared with the values processInterstitialAdClosed
        // logs.
        CLog.v(DEBUG_TAG, "onDrugSelected this.selectedOption: " + (selectedOption == null ? "null" : selectedOption));
        CLog.v(DEBUG_TAG, "onDrugSelected this.selectedItemId: " + (selectedItemId == null ? "null" : selectedItemId));

        showInterstitial(INTERSTITIAL_AD_RATE);
    }

    @Override
    public void onPathologySelected(String pathologyId) {
        /**
         * Datos para colocarlos despues del interstitial ad
         */
        selectedItemId = pathologyId;
        // processInterstitialAdClosed later resolves this tag to callPathology with the stored id.
        selectedOption = ON_INTERSTITIAL_AD_SELECTED_PATHOLOGY;

        showInterstitial(INTERSTITIAL_AD_RATE);
    }

    @Override
    public void onTherapeuticClassificationSelected(String therapeuticClassificationId) {
        /**
         * Datos para colocarlos despues del interstitial ad
         */
        selectedItemId = therapeuticClassificationId;
        // processInterstitialAdClosed later resolves this tag to callTherapeuticClassification.
        selectedOption = ON_INTERSTITIAL_AD_SELECTED_THERAPEUTIC_CLASSIFICATION;

        showInterstitial(INTERSTITIAL_AD_RATE);
    }

    @Override
    public void onProductsByLabMenuSelected(String labId) {
        // Filtered product lists open immediately, with no interstitial. Exactly one of the four
        // filter arguments is non-null.
        callProductsList(labId, null, null, null);
    }

    @Override
    public void onProductsByDrugMenuSelected(String drugId) {
        // Example: a drug id of 7 becomes callProductsList(null, "7", null, null); on a phone only
        // the drug extra is added to the intent.
        callProductsList(null, drugId, null, null);
    }

    @Override
    public void onProductsByPathologyMenuSelected(String pathologyId) {
        // Passes the pathology id in the third position, which maps to the pathology filter in
        // displayProductsFragment and to the pathology extra for ProductsActivity.
        callProductsList(null, null, pathologyId, null);
    }

    @Override
    public void onProductsByTherapeuticClassificationMenuSelected(String therapeuticClassificationId) {
        // Passes the id in the last filter slot.
        callProductsList(null, null, null, therapeuticClassificationId);
    }

    /**
     * Mostrar el listado de productos
     */
    private void callProductsList(String labId, String drugId, String pathologyId, String therapeuticClassificationId) {

        // Verys two-pane layout -- las tablets
        if (detail_fragment_container != null) {

            // Two-pane: the shared productsFragment is reloaded or created with this filter and
            // shown in the list pane. The search query argument is null, which clears any previous
            // search.
            displayProductsFragment(null, labId, drugId, pathologyId, therapeuticClassificationId, R.id.list_fragment_container);

        } else {
            // Otherwise, we're in the one-pane layout and must swap frags...

            // call productsActivity for showing the products
            Intent intent = new Intent(this, ProductsActivity.class);
            // mandamos el id de Lab
            if (labId != null) {
                // Each id becomes an extra only when it is non-null, so the products activity
                // receives only the filter that was actually chosen.
                intent.putExtra("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_LAB_ID_PARAM", labId);
            }
            // mandamos el id de Drug
            if (drugId != null) {
                intent.putExtra("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_DRUG_ID_PARAM", drugId);
            }
            // mandamos el id de pathology
            if (pathologyId != null) {
                intent.putExtra("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_PATHOLOGY_ID_PARAM", pathologyId);
            }
            // mandamos el id de therapeuticClassification
            if (therapeuticClassificationId != null) {
                intent.putExtra("com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM", therapeuticClassificationId);
            }
            // The products activity is started with zero or one filter extra, according to the
            // callback that got here.
            startActivity(intent);

        }
    }

    /**
     * Llama a la actividad o al fragmento depenediendo de la app que es tablet o celular
     *
     * @param productId
     */
    private void callProduct(String productId) {

        // Two-pane layouts show the product pager in the detail pane; single-pane layouts open
        // ProductPagerActivity.
        if (detail_fragment_container != null) {
            // MultiplePane

            displayProductPagerFragment(productId, null);

        } else {
            // call Product Activity

            Intent intent = new Intent(this, ProductPagerActivity.class);
            // Opened by product id; callFavorite uses a separate favorite-id extra for the same
            // activity.
            intent.putExtra("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM", productId);

            startActivity(intent);
        }
    }

    /**
     * @param favoriteId
     */
    private void callFavorite(String favoriteId) {

        // Same routing as callProduct, except the pager receives a favorite id and a null product
        // id.
        if (detail_fragment_container != null) {
            // MultiplePane

            // Carga el favorito
            displayProductPagerFragment(null, favoriteId);

        } else {
            // call Product Activity

            Intent intent = new Intent(this, ProductPagerActivity.class);
            // Only the favorite-id extra is set, so the product-id extra is absent from this
            // intent.
            intent.putExtra("com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_FAVORITE_ID_PARAM", favoriteId);

            startActivity(intent);
        }
    }

    /**
     * @param labId
     */
    private void callLab(String labId) {

        // Two-pane shows the lab pager in the detail pane; otherwise LabPagerActivity is started
        // with the id as an extra.
        if (detail_fragment_container != null) {
            // MultiplePane

            displayLabPagerFragment(labId);

        } else {
            // call Lab Activity

            Intent intent = new Intent(this, LabPagerActivity.class);
            intent.putExtra("com.bribeno.farmacopedialib.LAB_PAGER_ACTIVITY_LAB_ID_PARAM", labId);

            startActivity(intent);
        }
    }

    /**
     * @param drugId
     */
    private void callDrug(String drugId) {

        // Two-pane shows the drug pager in the detail pane; otherwise DrugPagerActivity is started
        // with the id as an extra.
        if (detail_fragment_container != null) {
            // MultiplePane

            displayDrugPagerFragment(drugId);

        } else {
            // call Drug Activity

            Intent intent = new Intent(this, DrugPagerActivity.class);
            intent.putExtra("com.bribeno.farmacopedialib.DRUG_PAGER_ACTIVITY_DRUG_ID_PARAM", drugId);

            startActivity(intent);
        }
    }

    /**
     * @param pathologyId
     */
    private void callPathology(String pathologyId) {

        // Two-pane shows the pathology pager in the detail pane; otherwise PathologyPagerActivity
        // is started with the id as an extra.
        if (detail_fragment_container != null) {
            // MultiplePane

            displayPathologyPagerFragment(pathologyId);

        } else {
            // call Pathology Activity

            Intent intent = new Intent(this, PathologyPagerActivity.class);
            intent.putExtra("com.bribeno.farmacopedialib.PATHOLOGY_PAGER_ACTIVITY_PATHOLOGY_ID_PARAM", pathologyId);

            startActivity(intent);
        }
    }

    /**
     * @param therapeuticClassificationId
     */
    private void callTherapeuticClassification(String therapeuticClassificationId) {

        // Two-pane shows the therapeutic classification pager in the detail pane; otherwise its
        // pager activity is started with the id as an extra.
        if (detail_fragment_container != null) {
            // MultiplePane

            displayTherapeuticClassificationPagerFragment(therapeuticClassificationId);

        } else {
            // call TherapeuticClassification Activity

            Intent intent = new Intent(this, TherapeuticClassificationPagerActivity.class);
            intent.putExtra("com.bribeno.farmacopedialib.THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM", therapeuticClassificationId);

            startActivity(intent);
        }
    }


    @Override
    public FarmacopediaPagerFragment getPagerFragment() {
        // Returns the first pager found added, checked in the order product, lab, drug, pathology,
        // therapeutic classification.
        FarmacopediaPagerFragment fragment = null;
        try {
            if (productPagerFragment != null && productPagerFragment.isAdded()) {

                fragment = productPagerFragment;
            } else if (labPagerFragment != null && labPagerFragment.isAdded()) {

                fragment = labPagerFragment;
            } else if (drugPagerFragment != null && drugPagerFragment.isAdded()) {

                fragment = drugPagerFragment;
            } else if (pathologyPagerFragment != null && pathologyPagerFragment.isAdded()) {

                fragment = pathologyPagerFragment;
            } else if (therapeuticClassificationPagerFragment != null && therapeuticClassificationPagerFragment.isAdded()) {

                fragment = therapeuticClassificationPagerFragment;
            }

        } catch (Exception e) {
        }

        // Null when no pager is added, or when any exception is thrown during the checks.
        return fragment;
    }

    /**
     * Muestra el fragmento de Product Pager
     *
     * @param productId
     * @param favoriteId
     */
    private void displayProductPagerFragment(String productId, String favoriteId) {
        // A product pager that is already added is reused; otherwise a new one is built from the
        // same pair of ids.
        if (productPagerFragment != null && productPagerFragment.isAdded()) {

            // Both ids are passed, and one of them is null, depending on whether callProduct or
            // callFavorite got here.
            productPagerFragment.reload(productId, favoriteId);

        } else {
            // si no existe el productPagerFragment lo creamos
            productPagerFragment = ProductPagerFragment.newInstance(productId, favoriteId);
        }

        // displayFragment is called in both branches, so the pager is placed in the detail pane
        // even when it was only reloaded.
        displayFragment(R.id.detail_fragment_container, productPagerFragment, true, ProductPagerFragment.class.getName());
    }

    /**
     * Muestra el fragmento de Lab Pager
     *
     * @param labId
     */
    private void displayLabPagerFragment(String labId) {
        // Reuses an added lab pager with the new id, otherwise creates one, and then shows it in
        // the detail pane.
        if (labPagerFragment != null && labPagerFragment.isAdded()) {

            // cargamos el incialeId con el pasado como parametro
            labPagerFragment.reload(labId);

        } else {
            // si no existe el labPagerFragment lo creamos
            labPagerFragment = LabPagerFragment.newInstance(labId);
        }

        displayFragment(R.id.detail_fragment_container, labPagerFragment, true, LabPagerFragment.class.getName());
    }

    /**
     * Muestra el fragmento de Drug Pager
     *
     * @param drugId
     */
    private void displayDrugPagerFragment(String drugId) {
        CLog.v(DEBUG_TAG, "displayDrugPagerFragment");
        // Same reuse-or-create pattern as the other pagers, with logging of the incoming id when
        // reused.
        if (drugPagerFragment != null && drugPagerFragment.isAdded()) {

            CLog.v(DEBUG_TAG, "displayDrugPagerFragment key: " + drugId);
            // cargamos el incialeId con el pasado como parametro
            drugPagerFragment.reload(drugId);

        } else {
            // si no existe el drugPagerFragment lo creamos
            drugPagerFragment = DrugPagerFragment.newInstance(drugId);
        }

        displayFragment(R.id.detail_fragment_container, drugPagerFragment, true, DrugPagerFragment.class.getName());
    }

    /**
     * Muestra el fragmento de Pathology Pager
     *
     * @param pathologyId
     */
    private void displayPathologyPagerFragment(String pathologyId) {
        // Reuses an added pathology pager with the new id, otherwise creates one for the detail
        // pane.
        if (pathologyPagerFragment != null && pathologyPagerFragment.isAdded()) {

            // cargamos el incialeId con el pasado como parametro
            pathologyPagerFragment.reload(pathologyId);

        } else {
            // si no existe el pathologyPagerFragment lo creamos
            pathologyPagerFragment = PathologyPagerFragment.newInstance(pathologyId);
        }

        displayFragment(R.id.detail_fragment_container, pathologyPagerFragment, true, PathologyPagerFragment.class.getName());
    }

    /**
     * Muestra el fragmento de TherapeuticClassification Pager
     *
     * @param therapeuticClassificationId
     */
    private void displayTherapeuticClassificationPagerFragment(String therapeuticClassificationId) {
        // Reuses an added therapeutic classification pager, otherwise creates one from the id.
        if (therapeuticClassificationPagerFragment != null && therapeuticClassificationPagerFragment.isAdded()) {

            // cargamos el incialeId con el pasado como parametro
            therapeuticClassificationPagerFragment.reload(therapeuticClassificationId);

        } else {
            // si no existe el therapeuticClassificationPagerFragment lo creamos
            therapeuticClassificationPagerFragment = TherapeuticClassificationPagerFragment.newInstance(therapeuticClassificationId);
        }

        displayFragment(R.id.detail_fragment_container, therapeuticClassificationPagerFragment, true, TherapeuticClassificationPagerFragment.class.getName());
    }

    /**
     * Mostrar el fragment de settings
     */
    private void displaySettingsFragment() {
        // Settings on a tablet go to the detail pane and replace any pager shown there.
        if (settingsFragment != null && settingsFragment.isAdded()) {

            // recargamos el fragment
            settingsFragment.reload();

        } else {
            // si no existe el settingsFragment lo creamos
            settingsFragment = SettingsFragment.newInstance();
        }

        displayFragment(R.id.detail_fragment_container, settingsFragment, true, SettingsFragment.class.getName());
    }

    /**
     * Mostrar el listado de Therapeutic Classificationes
     */
    private void displayTherapeuticClassificationsFragment() {
        // The therapeutic classifications list is always reloaded or created with a null argument,
        // so it never carries a filter.
        if (therapeuticClassificationsFragment != null && therapeuticClassificationsFragment.isAdded()) {

            // recargamos el fragment
            therapeuticClassificationsFragment.reload(null);

        } else {
            // si no existe el therapeuticClassificationsFragment lo creamos
            therapeuticClassificationsFragment = TherapeuticClassificationsFragment.newInstance(null);
        }

        displayFragment(R.id.list_fragment_container, therapeuticClassificationsFragment, true, TherapeuticClassificationsFragment.class.getName());
    }

    /**
     * Mostrar el listado de Pathologies
     */
    private void displayPathologiesFragment() {
        // The pathologies list is shown unfiltered in the list pane.
        if (pathologiesFragment != null && pathologiesFragment.isAdded()) {

            // recargamos el fragment
            pathologiesFragment.reload(null);

        } else {
            // si no existe el pathologiesFragment lo creamos
            pathologiesFragment = PathologiesFragment.newInstance(null);
        }

        displayFragment(R.id.list_fragment_container, pathologiesFragment, true, PathologiesFragment.class.getName());
    }

    /**
     * Mostrar el listado de Drugs
     */
    private void displayDrugsFragment() {
        // The drugs list is shown unfiltered in the list pane.
        if (drugsFragment != null && drugsFragment.isAdded()) {

            // recargamos el fragment
            drugsFragment.reload(null);

        } else {
            // si no existe el drugsFragment lo creamos
            drugsFragment = DrugsFragment.newInstance(null);
        }

        displayFragment(R.id.list_fragment_container, drugsFragment, true, DrugsFragment.class.getName());
    }

    /**
     * Mostrar el listado de labs
     */
    private void displayLabsFragment() {
        // The labs list is shown unfiltered in the list pane.
        if (labsFragment != null && labsFragment.isAdded()) {

            // recargamos el fragment
            labsFragment.reload(null);

        } else {
            // si no existe el labsFragment lo creamos
            labsFragment = LabsFragment.newInstance(null);
        }

        displayFragment(R.id.list_fragment_container, labsFragment, true, LabsFragment.class.getName());
    }

    /**
     * Mostrar el fragment de news
     */
    private void displayNewsFragment() {
        // News always targets the detail pane, both at startup and from the news menu on tablets.
        if (newsFragment != null && newsFragment.isAdded()) {

            // recargamos el fragment
            newsFragment.reload();

        } else {
            // si no existe el newsFragment lo creamos
            newsFragment = NewsFragment.newInstance();
        }

        displayFragment(R.id.detail_fragment_container, newsFragment, true, NewsFragment.class.getName());
    }


    /**
     * Mostrar el listado de productos en el contenedor indicado
     */
    private void displayProductsFragment(String query, String labId, String drugId, String pathologyId,
                                         String therapeuticClassificationId, int containerId) {
        // One productsFragment instance serves every caller. containerId moves it between the list
        // pane and the main container, and reload applies the new query and filters to the
        // existing instance.
        if (productsFragment != null && productsFragment.isAdded()) {

            // recargamos el fragment con los parametros
            productsFragment.reload(query, labId, drugId, pathologyId, therapeuticClassificationId);

        } else {
            // si no existe el productsFragment lo creamos
            productsFragment = ProductsFragment.newInstance(query, labId, drugId, pathologyId, therapeuticClassificationId);
        }

        // The container comes from the caller: the list pane for two-pane layouts, and
        // main_fragment_container for a single-pane search.
        displayFragment(containerId, productsFragment, true, ProductsFragment.class.getName());
    }

    /**
     * Mostrar el listado de favoritos
     */
    private void displayFavoritesFragment() {
        // Favorites always go to the list pane, which exists only on two-pane layouts.
        if (favoritesFragment != null && favoritesFragment.isAdded()) {

            // recargamos el fragment
            favoritesFragment.reload();

        } else {
            // si no existe el favoritesFragment lo creamos
            favoritesFragment = FavoritesFragment.newInstance();
        }

        displayFragment(R.id.list_fragment_container, favoritesFragment, true, FavoritesFragment.class.getName());
    }

    /**
     * Mostramos el Fragment Principal
     */
    private void displayMainFragment() {
        // The main fragment is reused whenever it is added, so returning home reloads it rather
        // than recreating it.
        if (mainFragment != null && mainFragment.isAdded()) {

            // recargamos el fragment
            mainFragment.reload();

        } else {
            // si no existe el mainFragment lo creamos
            mainFragment = MainFragment.newInstance();

        }

        // Always targets main_fragment_container, the container whose presence onCreate checks
        // before doing any setup.
        displayFragment(R.id.main_fragment_container, mainFragment, true, MainFragment.class.getName());
    }


    @Override
    public void onMapClick(String name, String address, String latitude, String longitude) {

        // Maps always open in their own activity, even on the two-pane layout. Name, address and
        // coordinates are passed on as strings.
        Intent intent = new Intent(this, MapActivity.class);
        // mandamos los datos del Lab
        intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_TITLE_PARAM", name);
        intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_ADDRESS_PARAM", address);
        intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_LATITUDE_PARAM", latitude);
        intent.putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_LONGITUDE_PARAM", longitude);

        startActivity(intent);
    }

    @Override
    public void onInterstitialAdMobAdClosed() {
        // Closing the ad and avoiding it both lead to the same processing, so the pending
        // navigation runs whether or not an ad was shown.
        processInterstitialAdClosed();
    }

    @Override
    public void onInterstitialAdMobAdAvoided() {
        processInterstitialAdClosed();
    }

    /**
     * Procesa el anuncio intersticial cuando se cierra o se evita
     */
    private void processInterstitialAdClosed() {

        CLog.v(DEBUG_TAG, "onInterstitialAdClosed this.selectedOption: " + (selectedOption == null ? "null" : selectedOption));
        CLog.v(DEBUG_TAG, "onInterstitialAdClosed this.selectedItemId: " + (selectedItemId == null ? "null" : selectedItemId));


        // With no pending option, for example when nothing was selected since the last close, only
        // the clearing below runs.
        if (selectedOption != null) {
            // verificamos si fue favorito
            if (selectedOption.equals(ON_INTERSTITIAL_AD_SELECTED_FAVORITES)) {
                // The favorites tag is set only by callActivity's phone path, so this branch
                // always starts FavoritesActivity and never the fragment.
                Intent intent = new Intent(MainActivity.this, FavoritesActivity.class);
                startActivity(intent);
            } else if (selectedOption.equals(ON_INTERSTITIAL_AD_SELECTED_PRODUCT)) {

                // Example: onLabSelected("12") stores the lab tag and "12"; when the ad closes,
                // the lab branch calls callLab("12"), which shows the lab pager in the detail pane
                // or starts LabPagerActivity.
                callProduct(selectedItemId);

            } else if (selectedOption.equals(ON_INTERSTITIAL_AD_SELECTED_LAB)) {

                /*
                 * Casos tablet y phone
                 */

                callLab(selectedItemId);

            } else if (selectedOption.equals(ON_INTERSTITIAL_AD_SELECTED_DRUG)) {

                /*
                 * Casos tablet y phone
                 */

                callDrug(selectedItemId);

            } else if (selectedOption.equals(ON_INTERSTITIAL_AD_SELECTED_PATHOLOGY)) {

                /*
                 * Casos tablet y phone
                 */

                callPathology(selectedItemId);

            } else if (selectedOption.equals(ON_INTERSTITIAL_AD_SELECTED_THERAPEUTIC_CLASSIFICATION)) {

                /*
                 * Casos tablet y phone
                 */

                callTherapeuticClassification(selectedItemId);
            }
        }

        // limpiamos
        selectedItemId = null;
        // Both fields are cleared after dispatch, so a later close callback without a new
        // selection navigates nowhere.
        selectedOption = null;
    }

    private void setButtonEvents() {
    }

    @Override
    public void onInteractionSelected(String interactionId) {
    }

}
