/*
 * Robolectric tests for favourites. One test drives the product pager's add and remove buttons,
 * FavoritesActivity and a pager reopened from the stored favourite. The others call
 * FavoritesHelper and the FavoriteContentProvider URIs directly. setUp starts TestService before
 * each test so pagers can load products, and the limit tests fill the store through
 * FavoritesHelper.add with bare ProductEntry records. withFavoritesLimit swaps one string resource
 * to test how the configured maximum is read.
 */
package com.bribeno.farmacopedialib;

import static com.bribeno.farmacopedialib.TestService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.bribeno.farmacopedialib.contentprovider.FavoriteContentProvider;
import com.bribeno.farmacopedialib.dbhelpers.FavoritesHelper;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.fragments.ProductInfoFragment;
import com.bribeno.farmacopedialib.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 10: favourites added and removed from the product pager, the favourites list and its
 * counters, a favourite opened from the database; then the helper's and the provider's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with the service answering requests.
        TestService.start();
    }

    @Test
    public void addListOpenFromDatabaseAndRemoveAFavorite() throws Exception {
        // openProduct comes from the static import of TestService.
        ProductPagerActivity pager = openProduct("5013");
        View add = pager.findViewById(R.id.ibtAddFavorites);
        View remove = pager.findViewById(R.id.ibtRemoveFavorites);
        // The add button is only shown once the product has loaded; remove stays hidden because
        // 5013 is not yet a favourite.
        TestService.waitFor(() -> add.isShown());
        assertEquals(View.GONE, remove.getVisibility());

        // Clicking stores the favourite; the toast and the swapped visibility of the two buttons
        // confirm it.
        add.performClick();
        assertEquals(pager.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(View.VISIBLE, remove.getVisibility());

        // The list with its counters: 1 of 20 used
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // The total comes from the configured maximum of 20 that the helper test below also reads.
        assertEquals("Total favorites: 20", text(favorites, R.id.lblTotalFavorites));
        assertEquals("Used favorites: 1", text(favorites, R.id.lblUsedFavorites));
        // Progress 5 fits a percentage of the limit: 1 × 100 / 20 = 5.
        assertEquals(5, ((ProgressBar) favorites.findViewById(R.id.pbFavorites)).getProgress());
        ListView list = favorites.findViewById(R.id.lvFavorites);
        // Waits for exactly one row, since the list loads after setup returns.
        TestService.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // getView with a null convertView builds a fresh row straight from the adapter,
        // independent of what the ListView has laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Platadol Plus", ((TextView) row.findViewById(R.id.lblName)).getText().toString());
        assertEquals("Biofarma del Plata", ((TextView) row.findViewById(R.id.lblLaboratory)).getText().toString());
        assertEquals("Paracetamol - Ibuprofeno", ((TextView) row.findViewById(R.id.lblDrugs)).getText().toString());
        // with the product's picture, stored from the pager header
        assertNotNull(((ImageView) row.findViewById(R.id.imgImage)).getDrawable());

        // A row tap opens the pager by favourite id, which reads the product from the database:
        // it shows even with no network
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        // The started intent carries the favourite id, "5013", rather than a product id extra.
        Intent next = shadowOf(favorites).getNextStartedActivity();
        assertEquals(ProductPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5013", next.getStringExtra(Constants.PRODUCT_PAGER_ACTIVITY_FAVORITE_ID_PARAM));
        ConnectivityManager cm = (ConnectivityManager) pager.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device looks offline, so the sections and title checked next
        // can only come from the stored favourite.
        shadowOf(cm).setActiveNetworkInfo(null);
        ProductPagerActivity fromDatabase = Robolectric.buildActivity(ProductPagerActivity.class, next).setup().get();
        ProductInfoFragment info = fragment(fromDatabase, ProductInfoFragment.class);
        ExpandableListView sections = info.getView().findViewById(R.id.lvExp);
        // The stored product still has its two sections, the first being "Composición".
        assertEquals(2, sections.getExpandableListAdapter().getGroupCount());
        assertEquals("Composición", sections.getExpandableListAdapter().getGroup(0));
        assertEquals("Platadol Plus", fromDatabase.getPagerFragment().getTitleTextView().getText().toString());

        // Its pager shares the stored link and removes it
        assertTrue(fromDatabase.findViewById(R.id.ibtShare).isShown());
        fromDatabase.findViewById(R.id.ibtShare).performClick();
        // The share text ends with the service URL plus "/med/5013", built from the stored
        // product.
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage))
                .endsWith(pager.getString(R.string.service_url) + "/med/5013"));
        View removeStored = fromDatabase.findViewById(R.id.ibtRemoveFavorites);
        assertTrue(removeStored.isShown());
        // Removes through the pager opened by favourite id, not through the one that added it.
        removeStored.performClick();
        assertEquals(pager.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fromDatabase.findViewById(R.id.ibtAddFavorites).getVisibility());
        assertEquals(View.GONE, removeStored.getVisibility());
        // The helper count confirms that the row itself is gone, not just that the button toggled.
        assertEquals(0, FavoritesHelper.getCount(pager));
        // A new FavoritesActivity is built so its counters are read afresh after the removal.
        FavoritesActivity again = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        assertEquals("Used favorites: 0", text(again, R.id.lblUsedFavorites));
        ListView listAgain = again.findViewById(R.id.lvFavorites);
        // Only waits for an adapter, since an empty list is what is expected.
        TestService.waitFor(() -> listAgain.getAdapter() != null);
        assertEquals(0, listAgain.getAdapter().getCount());
    }

    @Test
    public void addingToAFullListSaysSoAndStoresNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Twenty entries with ids "1" to "20" reach the configured limit of 20.
        for (int i = 1; i <= 20; i++) {
            // The second argument is passed as null for every entry.
            FavoritesHelper.add(product(String.valueOf(i)), null, context);
        }

        ProductPagerActivity pager = openProduct("5013");
        View add = pager.findViewById(R.id.ibtAddFavorites);
        TestService.waitFor(() -> add.isShown());
        add.performClick();

        // Adding to a full list shows the favorites_full toast; the count staying at 20 and 5013
        // staying absent show nothing was stored.
        assertEquals(pager.getString(R.string.favorites_full), ShadowToast.getTextOfLatestToast());
        assertEquals(20, FavoritesHelper.getCount(context));
        assertFalse(FavoritesHelper.getProductIsInFavorites("5013", context));
        // The add button stays visible because the add did not happen.
        assertEquals(View.VISIBLE, add.getVisibility());
    }

    @Test
    public void helperLimitIsFullAtTwentyUnlimitedWhenZeroOrUnparsableAndFindsByProductId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Nineteen entries leave the list one below the limit, so getIsFull is still false.
        for (int i = 1; i < 20; i++) {
            FavoritesHelper.add(product(String.valueOf(i)), null, context);
        }
        assertEquals(20, FavoritesHelper.getMaxAllowed(context));
        assertFalse(FavoritesHelper.getIsFull(context));

        // The twentieth entry makes the list full; the last segment of the returned Uri is the new
        // row's id.
        Uri last = FavoritesHelper.add(product("5013"), null, context);
        assertEquals(20, FavoritesHelper.getCount(context));
        assertTrue(FavoritesHelper.getIsFull(context));
        // Both "0" and the unparsable "twenty" make getMaxAllowed return 0, and getIsFull stays
        // false even with 20 entries stored.
        for (String limit : new String[]{"0", "twenty"}) {
            Context other = withFavoritesLimit(context, limit);
            assertEquals(0, FavoritesHelper.getMaxAllowed(other));
            assertFalse(limit, FavoritesHelper.getIsFull(other));
        }

        assertTrue(FavoritesHelper.getProductIsInFavorites("5013", context));
        assertFalse(FavoritesHelper.getProductIsInFavorites("5014", context));
        // An empty product id matches no entry.
        assertFalse(FavoritesHelper.getProductIsInFavorites("", context));
        // getFavorite_ID returns the row id as a string, equal to the insert Uri's last segment,
        // or null for a product that is not stored.
        assertEquals(last.getLastPathSegment(), FavoritesHelper.getFavorite_ID("5013", context));
        assertNull(FavoritesHelper.getFavorite_ID("5014", context));

        // remove takes the row id, not the product id "5013".
        FavoritesHelper.remove(last.getLastPathSegment(), context);
        assertEquals(19, FavoritesHelper.getCount(context));
        assertFalse(FavoritesHelper.getProductIsInFavorites("5013", context));
    }

    @Test
    public void providerAnswersAllOneByIdAndLimitUrisAndRejectsOthers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        // The base favourites URI is built from the package name; the one-row, LIMIT and rejected
        // forms below append segments to it.
        String favorites = FavoriteContentProvider.getUriString(context.getPackageName());
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            // The product ids become "700", "701" and "702".
            values.put("productId", "70" + i);
            values.put("name", "Product " + i);
            ids[i] = resolver.insert(Uri.parse(favorites), values).getLastPathSegment();
        }

        assertEquals(3, count(resolver.query(Uri.parse(favorites), null, null, null, null)));
        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor one = resolver.query(Uri.parse(favorites + "/" + ids[1]), null, null, null, null)) {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            assertEquals("701", one.getString(one.getColumnIndexOrThrow("productId")));
        }
        // "/LIMIT/2" returns 2 of the 3 rows.
        assertEquals(2, count(resolver.query(Uri.parse(favorites + "/LIMIT/2"), null, null, null, null)));
        // A selection with OR on a one-row uri stays within that row
        ContentValues renamed = new ContentValues();
        renamed.put("name", "Renamed");
        // The selection matches rows 0 and 2, yet only 1 row changes because the id in the URI
        // restricts the whole OR expression.
        assertEquals(1, resolver.update(Uri.parse(favorites + "/" + ids[0]), renamed, "name=? OR name=?",
                new String[]{"Product 0", "Product 2"}));
        // Row 1 has productId "701", which neither alternative matches, so nothing is deleted, and
        // rows 0 and 2 are not touched despite matching.
        assertEquals(0, resolver.delete(Uri.parse(favorites + "/" + ids[1]), "productId=? OR productId=?",
                new String[]{"700", "702"}));

        // Without a selection, the one-row URI deletes exactly that row.
        assertEquals(1, resolver.delete(Uri.parse(favorites + "/" + ids[1]), null, null));
        assertEquals(0, count(resolver.query(Uri.parse(favorites + "/" + ids[1]), null, null, null, null)));
        // Rows 0 and 2 remain after the delete.
        assertEquals(2, count(resolver.query(Uri.parse(favorites), null, null, null, null)));

        // A non-numeric id and a LIMIT with no number are both rejected with
        // IllegalArgumentException.
        for (String bad : new String[]{favorites + "/abc", favorites + "/LIMIT"}) {
            try {
                resolver.query(Uri.parse(bad), null, null, null, null);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // Inserting is only accepted on the base URI; a one-row URI throws.
            resolver.insert(Uri.parse(favorites + "/" + ids[0]), new ContentValues());
            fail("inserted by id");
        } catch (IllegalArgumentException expected) {
        }
    }


    /**
     * Only the id and the name "Product <id>" are set; the nine other fields are empty strings.
     */
    private static ProductEntry product(String id) {
        return new ProductEntry(id, "Product " + id, "", "", "", "", "", "", "", "", "");
    }


    /**
     * Takes the query result inline and closes it after reading the count.
     */
    private static int count(Cursor cursor) {
        try (Cursor c = cursor) {
            return c.getCount();
        }
    }


    /** The context with another value of R.string.favorites_max_entries. */
    private static Context withFavoritesLimit(Context base, String limit) {
        Resources real = base.getResources();
        @SuppressWarnings("deprecation")
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only favorites_max_entries returns the given limit; every other id goes to the
                // real lookup.
                return id == R.string.favorites_max_entries ? limit : super.getString(id);
            }
        };
        // The wrapper forwards every other call, including getContentResolver, to base, so the
        // helper still sees the 20 entries already stored.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
