/*
 * Checks search across the screens under Robolectric, with the XML service on port 8765 started
 * first. One test launches MainActivity directly from an ACTION_SEARCH intent. It expects a
 * ProductsFragment titled with the query, the letter spinner hidden and eight matching rows. The
 * other test opens each list activity and waits for its first page. It then delivers the search
 * with newIntent and checks that the activity's own list was filtered. Both tests wait through
 * TestService, which idles the main looper until downloads made on background threads have posted
 * back.
 */
package com.bribeno.farmacopedialib;

import static com.bribeno.farmacopedialib.TestService.*;
import static com.bribeno.farmacopedialib.ProductsTest.rowName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;

import com.bribeno.farmacopedialib.fragments.ProductsFragment;
import com.cceriani.appcommonlib.views.LoadMoreListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 9: a search sent to MainActivity lists the matching products; each list activity searches
 * its own kind.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        // TestService.start swallows the BindException, so every test class can call it and the
        // service started first in the JVM is reused.
        TestService.start();
    }

    static Intent search(String query) {
        // The query travels in SearchManager.QUERY, the extra a searchable activity reads from an
        // ACTION_SEARCH intent.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void searchOnMainListsMatchingProductsUnderTheQuery() throws Exception {
        // As the pagers' searches reach it (their default searchable); the query holds a space
        MainActivity main = Robolectric.buildActivity(MainActivity.class, search("dol 5")).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                instanceof ProductsFragment);
        LoadMoreListView list = main.findViewById(R.id.lvProducts);
        // waitForRows polls until the count is exactly 8, then waits for any load-more page and
        // asserts 8 again, so an extra page would fail here.
        waitForRows(list, 8);
        assertEquals("dol 5", text(main, R.id.lblHeaderTitle));
        // A search result has no letter filter, so spLetter must be GONE.
        assertEquals(View.GONE, main.findViewById(R.id.spLetter).getVisibility());
        assertEquals("Actidol 500", rowName(list, 0));
        assertEquals("Platadol 500", rowName(list, 7));
    }

    @Test
    public void eachListActivitySearchesItsOwnKind() throws Exception {
        // Each row holds the activity class, its list view id, the query, the expected row count
        // and the name of the first row.
        Object[][] cases = {
                {DrugsActivity.class, R.id.lvDrugs, "sal", 2, "Ácido acetilsalicílico"},
                {LabsActivity.class, R.id.lvLabs, "farma", 2, "Biofarma del Plata"},
                {PathologiesActivity.class, R.id.lvPathologies, "arter", 1, "Hipertensión arterial"},
                {TherapeuticClassificationsActivity.class, R.id.lvTherapeuticClassification, "anti", 5, "Antibióticos"},
                {ProductsActivity.class, R.id.lvProducts, "plus", 1, "Platadol Plus"},
        };
        for (Object[] c : cases) {
            // The search view of a list screen sends the search to that same (single top) screen
            @SuppressWarnings("unchecked")
            ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) c[0]).setup();
            Activity activity = controller.get();
            LoadMoreListView list = activity.findViewById((Integer) c[1]);
            // Letting the unfiltered first page, and any page it triggers, finish first keeps a
            // late page of the full list from being counted as the search result.
            waitForList(list);
            // newIntent hands the search to the activity already created, as a single-top screen
            // receives it, instead of building a new one.
            controller.newIntent(search((String) c[2]));

            waitForRows(list, (Integer) c[3]);
            assertEquals(c[2], text(activity, R.id.lblHeaderTitle));
            assertEquals(View.GONE, activity.findViewById(R.id.spLetter).getVisibility());
            assertEquals(c[4], rowName(list, 0));
        }
    }
}
