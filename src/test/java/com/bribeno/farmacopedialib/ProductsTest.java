/*
 * Runs the products list against the test service. It covers letter pages with load more, page
 * size by network type, and products filtered by a lab, drug, pathology or therapeutic
 * classification chosen from a list's context menu. It also covers the two-pane layout switching
 * its list pane from a lab's products back to the plain list. Each next activity is built from the
 * intent the previous screen started, read with getNextStartedActivity, so the tests follow the
 * same path a user would. Rows are always polled through TestService helpers before they are
 * inspected.
 */
package com.bribeno.farmacopedialib;

import static com.bribeno.farmacopedialib.TestService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.bribeno.farmacopedialib.fragments.ProductsFragment;
import com.cceriani.appcommonlib.views.LoadMoreListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Jobs 2 and 3: the products list by letter with load more and the pager, the products of a lab,
 * drug, pathology or therapeutic classification from the lists' context menus, and the two-pane
 * list pane going back from a lab's products to the plain list.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * The extra keys are written as literals rather than taken from Constants, so a change to
     * those key strings fails these tests.
     */
    static final String EXTRA_PRODUCT_ID = "com.bribeno.farmacopedialib.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM";
    static final String EXTRA_LAB_ID = "com.bribeno.farmacopedialib.PRODUCTS_ACTIVITY_LAB_ID_PARAM";

    @Before
    public void setUp() throws Exception {
        TestService.start();
    }

    @Test
    public void productsByLetterLoadMoreAtTheEndAndTapOpensThePager() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnProduct).performClick();
        // The button starts ProductsActivity by intent, and the test builds that activity from the
        // same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, next).setup().get();
        LoadMoreListView list = products.findViewById(R.id.lvProducts);
        Spinner spLetter = products.findViewById(R.id.spLetter);

        // Letter A has 73 products: a first page of 30 (not on Wi-Fi)
        waitForRows(list, 30);
        assertEquals("Products", text(products, R.id.lblHeaderTitle));
        assertEquals(View.VISIBLE, spLetter.getVisibility());
        assertEquals("A", spLetter.getSelectedItem().toString());
        View first = list.getChildAt(0);
        assertEquals("Acticet 500", text(first, R.id.lblName));
        assertEquals("Quimifar Sur", text(first, R.id.lblLaboratory));

        // Tapping a row opens the product pager on that product
        list.performItemClick(first, 0, list.getItemIdAtPosition(0));
        Intent pager = shadowOf(products).getNextStartedActivity();
        assertEquals(ProductPagerActivity.class.getName(), pager.getComponent().getClassName());
        // 6006 is the id behind the first row, Acticet 500.
        assertEquals("6006", pager.getStringExtra(EXTRA_PRODUCT_ID));

        // Reaching the end loads the next page, until the 73 are shown once each
        reachEnd(list);
        // Worked through: 30 rows at first, 60 after the second page, 73 after the third page,
        // which holds only 13. Reaching the end once more leaves 73, so nothing is appended twice.
        waitForRows(list, 60);
        reachEnd(list);
        waitForRows(list, 73);
        reachEnd(list);
        waitForRows(list, 73);
        // Position 72 is the 73rd and last row.
        assertEquals("Aurezol 20", rowName(list, 72));

        // Another letter lists its own products
        spLetter.setSelection(1);
        // Selecting a spinner item posts its selection callback, so the looper is idled for the
        // letter change to take effect.
        ShadowLooper.idleMainLooper();
        waitForRows(list, 2);
        assertEquals("Biplafen 400", rowName(list, 0));
        assertEquals("Bronquisur Jarabe", rowName(list, 1));
    }

    @Test
    public void onWifiPagesHoldSixtyRows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes the first page 60 rows, and one end-of-list load then
        // brings the last 13, for 73.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        LoadMoreListView list = products.findViewById(R.id.lvProducts);
        waitForRows(list, 60);
        reachEnd(list);
        waitForRows(list, 73);
    }

    @Test
    public void productsByLabFromTheLabsContextMenuShowTheLabHeaderAndItsProducts() throws Exception {
        LabsActivity labs = Robolectric.buildActivity(LabsActivity.class).setup().get();
        LoadMoreListView labList = labs.findViewById(R.id.lvLabs);
        waitForList(labList);
        assertEquals("Andes Salud Laboratorios", text(labList.getChildAt(0), R.id.lblName));
        Intent next = chooseContextItem(labs, labList.getChildAt(0));
        assertEquals(ProductsActivity.class.getName(), next.getComponent().getClassName());
        // The lab id extra is 1, the id of the first lab row.
        assertEquals("1", next.getStringExtra(EXTRA_LAB_ID));

        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, next).setup().get();
        LoadMoreListView list = products.findViewById(R.id.lvProducts);
        waitForRows(list, 14);
        // With a lab id, the common header gives way to the lab header, filled with the lab's
        // name, address and email.
        assertEquals(View.GONE, products.findViewById(R.id.commonHeader).getVisibility());
        assertEquals(View.VISIBLE, products.findViewById(R.id.labHeader).getVisibility());
        assertEquals("Andes Salud Laboratorios", text(products, R.id.lblLabHeaderName));
        assertEquals("Av. Cordillera 1450, Mendoza", text(products, R.id.lblLabHeaderAddress));
        assertEquals("info@andessalud.example", text(products, R.id.lblLabHeaderEmail));
        // Only the lab's products, without the lab image and name columns
        View first = list.getChildAt(0);
        assertEquals("Actidol 500", text(first, R.id.lblName));
        assertEquals(View.GONE, first.findViewById(R.id.lblLaboratory).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.imgImage).getVisibility());
        // The loop runs over the list's full count, so each of the 14 rows must name the lab; the
        // laboratory text is still filled although its view is GONE.
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals("Andes Salud Laboratorios", text(row(list, i), R.id.lblLaboratory));
        }
    }

    @Test
    public void productsByDrugPathologyAndClassificationMenusShowTheItemTitleAndItsProducts() throws Exception {
        // Each case holds the list activity class, its list id, the first row's name, the expected
        // product count and the first product's name.
        Object[][] cases = {
                {DrugsActivity.class, R.id.lvDrugs, "Ácido acetilsalicílico", 1, "Andepirina 100"},
                {PathologiesActivity.class, R.id.lvPathologies, "Artritis reumatoide", 18, "Actifen 400"},
                {TherapeuticClassificationsActivity.class, R.id.lvTherapeuticClassification, "Analgésicos", 19, "Acticet 500"},
        };
        for (Object[] c : cases) {
            // The class is held as Object in the table, hence the unchecked cast needed by
            // buildActivity.
            @SuppressWarnings("unchecked")
            Activity lists = Robolectric.buildActivity((Class<Activity>) c[0]).setup().get();
            LoadMoreListView itemList = lists.findViewById((Integer) c[1]);
            waitForList(itemList);
            assertEquals(c[2], text(itemList.getChildAt(0), R.id.lblName));
            Intent next = chooseContextItem(lists, itemList.getChildAt(0));

            ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, next).setup().get();
            LoadMoreListView list = products.findViewById(R.id.lvProducts);
            waitForRows(list, (Integer) c[3]);
            // For these filters the common header shows the chosen item's name, and neither the
            // letter spinner nor the lab header is shown.
            assertEquals(c[2], text(products, R.id.lblHeaderTitle));
            assertEquals(View.GONE, products.findViewById(R.id.spLetter).getVisibility());
            assertEquals(View.GONE, products.findViewById(R.id.labHeader).getVisibility());
            assertEquals(c[4], rowName(list, 0));
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void twoPaneProductsListAfterALabsProductsDropsTheLabHeader() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sw600dp-w1024dp-h768dp qualifiers select the two-pane layout, which a non-null
        // list_fragment_container confirms.
        assertNotNull(main.findViewById(R.id.list_fragment_container));
        waitForRows((LoadMoreListView) main.findViewById(R.id.lvProducts), 30);

        // Labs in the list pane, then a lab's products from its context menu
        main.findViewById(R.id.btnLab).performClick();
        // Idling lets the fragment transaction that puts the labs list in the pane run.
        ShadowLooper.idleMainLooper();
        LoadMoreListView labList = main.findViewById(R.id.lvLabs);
        waitForList(labList);
        // In two-pane mode the menu item starts no activity; it shows the lab's products in the
        // list pane instead, as the next lines check.
        assertNull(chooseContextItem(main, labList.getChildAt(0)));
        ProductsFragment pane = (ProductsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.list_fragment_container);
        assertEquals("1", pane.getLabId());
        LoadMoreListView list = pane.getView().findViewById(R.id.lvProducts);
        waitForRows(list, 14);
        assertEquals(View.VISIBLE, pane.getView().findViewById(R.id.labHeader).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.lblLaboratory).getVisibility());

        // The plain products list in the same pane: common header and lab columns again
        main.findViewById(R.id.btnProduct).performClick();
        ShadowLooper.idleMainLooper();
        // The same fragment instance serves the plain list, so it must drop its lab id state,
        // which the header and column checks below confirm.
        assertSame(pane, main.getSupportFragmentManager().findFragmentById(R.id.list_fragment_container));
        // The list view found earlier is polled again; 30 rows is the first page of letter A off
        // Wi-Fi.
        waitForRows(list, 30);
        assertEquals(View.GONE, pane.getView().findViewById(R.id.labHeader).getVisibility());
        assertEquals(View.VISIBLE, pane.getView().findViewById(R.id.commonHeader).getVisibility());
        assertEquals("Products", text(pane.getView(), R.id.lblHeaderTitle));
        View first = list.getChildAt(0);
        assertEquals("Acticet 500", text(first, R.id.lblName));
        assertEquals(View.VISIBLE, first.findViewById(R.id.lblLaboratory).getVisibility());
        assertEquals("Quimifar Sur", text(first, R.id.lblLaboratory));
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgImage).getVisibility());
    }



    /** Scrolls to the last row as a user would, and lets the list lay out. */
    static void reachEnd(ListView list) {
        // Selecting the last index scrolls it into view, and the idle lets the list lay out and
        // run its end-of-list handling.
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row and picks the (single) item of its context menu; the activity started, if any. */
    static Intent chooseContextItem(Activity activity, View row) {
        // performLongClick returning true shows the long press was handled, which opens the
        // context menu as a dialog.
        assertTrue(row.performLongClick());
        ShadowLooper.idleMainLooper();
        // Under this setup the context menu appears as an AlertDialog, and its list view holds the
        // menu items.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, items.getCount());
        // The item view is built from the adapter because the dialog's list may not have laid out
        // any children yet.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        ShadowLooper.idleMainLooper();
        // Null when the item started no activity, as in the two-pane case.
        return shadowOf(activity).getNextStartedActivity();
    }


    static String rowName(ListView list, int position) {
        return text(row(list, position), R.id.lblName);
    }


}
