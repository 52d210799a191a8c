/*
 * Drives the product pager against the test service for product 5013. It checks each of the five
 * tabs, the share dialog and its chooser intent, and adding to favorites. It also covers a
 * recreated pager, rebuilt views, reloaded tab fragments, pagers started with a null id, and a
 * request the service rejects. waitForFragment polls the fragment manager until a fragment of the
 * wanted class has a view. waitForRows polls a tab's list adapter until enough rows exist. Content
 * that comes from the service is always checked through TestService.waitFor polling rather than
 * asserted at once.
 */
package com.bribeno.farmacopedialib;

import static com.bribeno.farmacopedialib.TestService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bribeno.farmacopedialib.dbhelpers.FavoritesHelper;
import com.bribeno.farmacopedialib.dialogs.ShareDialog;
import com.bribeno.farmacopedialib.fragments.ProductDrugsFragment;
import com.bribeno.farmacopedialib.fragments.ProductInfoFragment;
import com.bribeno.farmacopedialib.fragments.ProductLabFragment;
import com.bribeno.farmacopedialib.fragments.ProductPathologiesFragment;
import com.bribeno.farmacopedialib.fragments.ProductTherapeuticClassificationsFragment;
import com.bribeno.farmacopedialib.utils.Constants;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 4: the product pager, its five tabs and share.
 * Platadol Plus (5013) has lab 2, two drugs, two pathologies and two classifications in the data.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductPagerTest {

    @Before
    public void setUp() throws Exception {
        TestService.start();
    }

    @Test
    public void pagerShowsInfoSectionsImageAndTheProductsRelatedRowsInEachTab() throws Exception {
        ProductPagerActivity activity = openProduct("5013");

        // Info tab: title, detail sections from the <h3> parts, first one open, lab image
        ProductInfoFragment info = waitForFragment(activity, ProductInfoFragment.class);
        ExpandableListView sections = info.getView().findViewById(R.id.lvExp);
        // The adapter is only there once the product's detail has arrived, so the test waits for
        // it before reading groups.
        TestService.waitFor(() -> sections.getExpandableListAdapter() != null);
        ExpandableListAdapter accordion = sections.getExpandableListAdapter();
        // Two groups follow from the two h3 headings in the product's detail, and the child of
        // group 0 is the text under Composición.
        assertEquals(2, accordion.getGroupCount());
        assertEquals("Composición", accordion.getGroup(0));
        assertEquals("Posología", accordion.getGroup(1));
        assertEquals("Paracetamol 325 mg, ibuprofeno 200 mg.", accordion.getChild(0, 0));
        assertTrue(sections.isGroupExpanded(0));
        assertEquals("Platadol Plus", headerTitle(activity));
        ImageView image = info.getView().findViewById(R.id.imgLab);
        // The lab image counts as loaded once its drawable is a BitmapDrawable; any other drawable
        // type keeps the wait going.
        TestService.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, image.getVisibility());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());

        // Clicking the tab's own view selects it as a tap would, which makes the pager show that
        // tab's fragment.
        tabs.getTabAt(1).view.performClick();
        // Compared as a list, so the order the tab shows the names in is part of the check.
        assertEquals(Arrays.asList("Ibuprofeno", "Paracetamol"),
                waitForRows(activity, ProductDrugsFragment.class, R.id.lvDrugs, 2));

        tabs.getTabAt(2).view.performClick();
        ProductLabFragment lab = waitForFragment(activity, ProductLabFragment.class);
        TextView labName = lab.getView().findViewById(R.id.lblLabName);
        TestService.waitFor(() -> labName.getText().length() > 0);
        assertEquals("Biofarma del Plata", labName.getText().toString());

        tabs.getTabAt(3).view.performClick();
        assertEquals(Arrays.asList("Artritis reumatoide", "Cefalea tensional"),
                waitForRows(activity, ProductPathologiesFragment.class, R.id.lvPathologies, 2));

        tabs.getTabAt(4).view.performClick();
        assertEquals(Arrays.asList("Analgésicos", "Antiinflamatorios no esteroideos"),
                waitForRows(activity, ProductTherapeuticClassificationsFragment.class,
                        R.id.lvTherapeuticClassification, 2));
    }

    /** Each pager starts when its id extra is present but null, as a sender whose selection was cleared passes it. */
    @Test
    public void pagersStartWithTheIdExtraPresentButNull() {
        // Each row pairs a pager activity class with the extra key its intent carries.
        Object[][] pagers = {{LabPagerActivity.class, Constants.LAB_PAGER_ACTIVITY_LAB_ID_PARAM},
                {DrugPagerActivity.class, Constants.DRUG_PAGER_ACTIVITY_DRUG_ID_PARAM},
                {PathologyPagerActivity.class, Constants.PATHOLOGY_PAGER_ACTIVITY_PATHOLOGY_ID_PARAM},
                {TherapeuticClassificationPagerActivity.class,
                        Constants.THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM}};
        for (Object[] pager : pagers) {
            // Casting null to String stores the key with a null String value, so the extra is
            // present while getStringExtra returns null.
            Intent intent = new Intent().putExtra((String) pager[1], (String) null);
            // The class is held as Object in the table, hence the unchecked cast; the simple name
            // is the assertion message, so a failure names the pager.
            @SuppressWarnings("unchecked")
            Class<FarmacopediaPagerActivity> kind = (Class<FarmacopediaPagerActivity>) pager[0];
            // A non-null pager fragment after setup shows the activity got through creation with
            // the null id.
            assertNotNull(kind.getSimpleName(), Robolectric.buildActivity(kind, intent).setup().get().getPagerFragment());
        }
    }

    @Test
    public void shareFromTheLabTabOpensTheDialogAndSendsTheProductLinkThroughAChooser() throws Exception {
        ProductPagerActivity activity = openProduct("5013");
        View share = activity.findViewById(R.id.ibtShare);
        // the toolbar shows once the product has arrived
        TestService.waitFor(() -> share.isShown());
        // the lab tab, two pages away, destroys the info page: share and add still have the product
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab 1 and then tab 2 move away step by step. The assertion below confirms the info
        // fragment is gone from the fragment manager, so share and add must work without it.
        tabs.getTabAt(1).view.performClick();
        tabs.getTabAt(2).view.performClick();
        waitForFragment(activity, ProductLabFragment.class);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof ProductInfoFragment));
        activity.findViewById(R.id.ibtAddFavorites).performClick();
        // FavoritesHelper reads the stored favorites, so this checks that the add button saved id
        // 5013 and did not only change a view.
        assertTrue(FavoritesHelper.getProductIsInFavorites("5013", activity));

        share.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog);
        assertTrue(dialog.isShowing());
        // The link is the service_url resource followed by /med/ and the product id; the body
        // formats share_body_look_product with that link.
        String link = activity.getString(R.string.service_url) + "/med/5013";
        String body = activity.getString(R.string.share_body_look_product, link);
        // The dialog's message joins the subject and the body with " - ".
        assertEquals(activity.getString(R.string.share_subject) + " - " + body,
                ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());

        dialog.findViewById(R.id.btnShare).performClick();
        // getNextStartedActivity returns and consumes the next intent the activity started, here
        // the chooser wrapping the send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only a prefix is checked: the text must start with the body and a blank line, and
        // whatever follows is not checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(body + "\n\n"));
    }

    @Test
    public void recreatedPagerShowsItsToolbarAndARebuiltViewsButtonsWork() throws Exception {
        // The controller is kept so the same activity can be recreated below.
        ActivityController<ProductPagerActivity> controller = Robolectric.buildActivity(ProductPagerActivity.class,
                new Intent().putExtra(Constants.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM, "5013")).setup();
        TestService.waitFor(() -> controller.get().findViewById(R.id.ibtShare).isShown());

        // Rotated: the saved entries show share and add again
        ProductPagerActivity activity = controller.recreate().get();
        // Checked without waiting on the service: right after recreate() the buttons must already
        // show from the saved state.
        assertTrue(activity.findViewById(R.id.ibtShare).isShown());
        assertTrue(activity.findViewById(R.id.ibtAddFavorites).isShown());

        // Its view rebuilt, as back from the back stack: the new buttons share and add
        TestService.rebuildView(activity.getPagerFragment());
        activity.findViewById(R.id.ibtShare).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        activity.findViewById(R.id.ibtAddFavorites).performClick();
        assertTrue(FavoritesHelper.getProductIsInFavorites("5013", activity));
        // The remove button showing confirms the toolbar switched to the in-favorites state.
        assertTrue(activity.findViewById(R.id.ibtRemoveFavorites).isShown());
    }

    @Test
    public void infoAndLabTabsShowTheirProductWhenTheirViewIsBuiltAgainOrTheyAreReloaded() throws Exception {
        ProductPagerActivity activity = openProduct("5013");
        ProductInfoFragment info = waitForFragment(activity, ProductInfoFragment.class);
        TestService.waitFor(() -> "Platadol Plus".equals(headerTitle(activity)));
        // The accordion is read straight after the rebuild without waiting, so the fragment must
        // refill the new view from the product it already holds.
        TestService.rebuildView(info);
        ExpandableListView sections = info.getView().findViewById(R.id.lvExp);
        assertEquals(2, sections.getExpandableListAdapter().getGroupCount());
        // Created for 5013 but reloaded to 5001 before being added; the title that appears must be
        // that of 5001.
        ProductInfoFragment reloaded = ProductInfoFragment.newInstance("5013", null);
        reloaded.reload("5001", null);
        TestService.addAndWaitForTitle(activity, reloaded, "Andemox 500");

        // The lab tab, reloaded to another product while detached, shows that product's lab
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).view.performClick();
        ProductLabFragment lab = waitForFragment(activity, ProductLabFragment.class);
        TestService.waitFor(() -> "Biofarma del Plata".equals(text(lab.getView(), R.id.lblLabName)));
        FragmentManager fm = activity.getSupportFragmentManager();
        // Detaching destroys the view but keeps the fragment. It is reloaded while detached, and
        // attaching builds a new view that must show the lab of product 5001.
        fm.beginTransaction().detach(lab).commitNow();
        lab.reload("5001", null);
        fm.beginTransaction().attach(lab).commitNow();
        TestService.waitFor(() -> "Andes Salud Laboratorios".equals(text(lab.getView(), R.id.lblLabName)));
    }

    @Test
    public void labTabOfAProductTheServiceFailsToAnswerStopsLoading() throws Exception {
        // The service answers 400 to an id that is not a valid URI path
        ProductPagerActivity activity = openProduct("%");
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).view.performClick();
        ProductLabFragment lab = waitForFragment(activity, ProductLabFragment.class);
        // The instanceof check below guards this child index.
        View loading = ((ViewGroup) lab.getView()).getChildAt(1); // the loading stub's progress bar
        assertTrue(loading instanceof ProgressBar);
        // The bar going GONE shows the fragment stops loading when the request fails, instead of
        // showing progress indefinitely.
        TestService.waitFor(() -> loading.getVisibility() == View.GONE);
    }

    private static String headerTitle(ProductPagerActivity activity) {
        return activity.getPagerFragment().getTitleTextView().getText().toString();
    }

    private static <T extends Fragment> T waitForFragment(FragmentActivity activity, Class<T> kind)
            throws InterruptedException {
        // A list lets the lambda hand back its match, since locals a lambda captures must be
        // effectively final.
        List<T> found = new ArrayList<>();
        TestService.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // A fragment with no view yet is passed over, so callers can look up views in the
                // returned fragment at once.
                if (kind.isInstance(f) && f.getView() != null) {
                    found.add(kind.cast(f));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** The lblName texts of the tab's list once it holds the expected number of rows. */
    private static List<String> waitForRows(FragmentActivity activity, Class<? extends Fragment> kind,
                                            int listId, int count) throws InterruptedException {
        // The list view is found once, while the adapter is read again on each poll because it may
        // be set after the view exists.
        ListView list = waitForFragment(activity, kind).getView().findViewById(listId);
        List<String> names = new ArrayList<>();
        TestService.waitFor(() -> {
            // Cleared on every poll so names from an earlier, shorter adapter are not counted
            // twice.
            names.clear();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Rows are built from the adapter rather than read from the list's children, so
                // rows not laid out on screen count too; a row without lblName is skipped.
                TextView name = adapter.getView(i, null, list).findViewById(R.id.lblName);
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
            // At least count ends the wait; any extra rows are then caught by the caller's
            // equality check.
            return names.size() >= count;
        });
        return names;
    }
}
