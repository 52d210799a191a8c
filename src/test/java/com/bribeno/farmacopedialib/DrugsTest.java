/*
 * Robolectric tests for the drug screens, with data served by TestService. The drug list's click
 * yields a started intent, and the test builds DrugPagerActivity from that intent by hand. The
 * pager's info, products and interactions lists are then checked once their adapters fill. Each
 * test starts the service before building any activity and polls with TestService.waitFor, because
 * the lists fill after setup returns. The last test passes an id the service cannot decode and
 * checks every list's container becomes visible again.
 */
package com.bribeno.farmacopedialib;

import static com.bribeno.farmacopedialib.TestService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.bribeno.farmacopedialib.fragments.DrugInfoFragment;
import com.bribeno.farmacopedialib.fragments.DrugInteractionsFragment;
import com.bribeno.farmacopedialib.fragments.DrugProductsFragment;
import com.bribeno.farmacopedialib.fragments.ProductsFragment;
import com.bribeno.farmacopedialib.utils.Constants;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 6: the drugs list and the drug pager: info, products and interactions (a tap opens the
 * interaction dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class DrugsTest {

    /**
     * Walks the whole path from the list row to the interaction dialog in one test, because each
     * screen is built from the intent or view state of the previous one.
     */
    @Test
    public void drugPagerShowsInfoProductsAndInteractionDialog() throws Exception {
        // Started before the activity is built, so the requests made when its lists load have
        // something to answer them.
        TestService.start();
        DrugsActivity drugs = Robolectric.buildActivity(DrugsActivity.class).setup().get();
        ListView list = drugs.findViewById(R.id.lvDrugs);
        // Waits for a non-empty adapter, not just a non-null one, so the count asserted next does
        // not race the load.
        TestService.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("Drugs", text(drugs, R.id.lblHeaderTitle));
        assertEquals(2, list.getAdapter().getCount());
        View drug = row(list, 0);
        assertEquals("Ácido acetilsalicílico", text(drug, R.id.lblName));

        // Under Robolectric the click only records the intent; the next activity is not created
        // until the test builds it.
        list.performItemClick(drug, 0, list.getAdapter().getItemId(0));
        Intent next = shadowOf(drugs).getNextStartedActivity();
        assertEquals(DrugPagerActivity.class.getName(), next.getComponent().getClassName());
        // Building from the recorded intent hands the pager the same drug id extra the app would
        // pass.
        DrugPagerActivity pager = Robolectric.buildActivity(DrugPagerActivity.class, next).setup().get();

        // Info: the text before the sections, then one group per section, the first one open
        ExpandableListView sections = pager.findViewById(R.id.lvExp);
        TestService.waitFor(() -> sections.getExpandableListAdapter() != null);
        assertEquals("Ácido acetilsalicílico", pager.getPagerFragment().getTitleTextView().getText().toString());
        assertEquals("Grupo: salicilatos.", text(pager, R.id.lblExtraInfo));
        assertGroups(sections, "Indicaciones", "Contraindicaciones");
        // Group 0 is expanded on arrival; the others are left as they are.
        assertTrue(sections.isGroupExpanded(0));

        ListView products = pager.findViewById(R.id.lvProducts);
        TestService.waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        assertEquals(1, products.getAdapter().getCount());
        assertEquals("Andepirina 100", text(row(products, 0), R.id.lblName));

        ((TabLayout) pager.findViewById(R.id.tabs)).getTabAt(2).select();
        // Looked up after tab 2 is selected, so the interactions page is the one whose list is
        // awaited.
        ListView interactions = pager.findViewById(R.id.lvInteractions);
        TestService.waitFor(() -> interactions.getAdapter() != null && interactions.getAdapter().getCount() > 0);
        assertEquals(2, interactions.getAdapter().getCount());
        assertEquals("Ácido acetilsalicílico interacting with Ibuprofeno", text(row(interactions, 0), R.id.lblName));
        View warfarin = row(interactions, 1);
        assertEquals("Ácido acetilsalicílico interacting with Warfarina", text(warfarin, R.id.lblName));

        // Taps row 1 (Warfarina), and getLatestDialog then returns the dialog that tap showed.
        interactions.performItemClick(warfarin, 1, interactions.getAdapter().getItemId(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ácido acetilsalicílico interacting with Warfarina", text(dialog.findViewById(R.id.txtTitle)));
        assertEquals("Aumenta el riesgo de sangrado.", text(dialog.findViewById(R.id.lblExtraInfo)));
        ExpandableListView accordion = dialog.findViewById(R.id.lvExp);
        assertGroups(accordion, "Mecanismo", "Recomendación");
        // In the dialog every group is open, unlike the pager info, where only group 0 is checked.
        assertTrue(accordion.isGroupExpanded(0) && accordion.isGroupExpanded(1));
        // Child 0 of group 1 is the first text under "Recomendación".
        assertEquals("Evitar la asociación salvo indicación médica.",
                accordion.getExpandableListAdapter().getChild(1, 0));
    }

    @Test
    public void drugInfoShowsItsDrugWhenItsViewIsBuiltAgainOrItIsReloadedBeforeItsViews() throws Exception {
        TestService.start();
        // Drug "102" is the one whose title shows as Ácido acetilsalicílico.
        Intent intent = new Intent().putExtra(Constants.DRUG_PAGER_ACTIVITY_DRUG_ID_PARAM, "102");
        DrugPagerActivity pager = Robolectric.buildActivity(DrugPagerActivity.class, intent).setup().get();
        DrugInfoFragment info = fragment(pager, DrugInfoFragment.class);
        TestService.waitFor(() -> "Ácido acetilsalicílico".equals(text(pager.getPagerFragment().getTitleTextView())));
        // After the view is rebuilt, the wait below checks that the new view shows the same drug's
        // text again.
        TestService.rebuildView(info);
        TestService.waitFor(() -> "Grupo: salicilatos.".equals(text(info.getView(), R.id.lblExtraInfo)));

        DrugInfoFragment reloaded = DrugInfoFragment.newInstance("102");
        // The fragment made for "102" is switched to "101" before it has a view, so the title
        // awaited next is that of drug 101, Amoxicilina.
        reloaded.reload("101");
        TestService.addAndWaitForTitle(pager, reloaded, "Amoxicilina");
    }

    /**
     * A request the service fails (it cannot decode the id "%zz") reaches the lists as a failed
     * connection: each one stops loading and shows its list again.
     */
    @Test
    public void listsStopLoadingWhenTheRequestFails() throws Exception {
        TestService.start();
        // "%zz" is not valid percent-encoding, so the service fails the request instead of
        // returning an empty result.
        Intent intent = new Intent().putExtra(Constants.DRUG_PAGER_ACTIVITY_DRUG_ID_PARAM, "%zz");
        DrugPagerActivity pager = Robolectric.buildActivity(DrugPagerActivity.class, intent).setup().get();
        ((TabLayout) pager.findViewById(R.id.tabs)).getTabAt(2).select();
        intent = new Intent().putExtra(Constants.PRODUCTS_ACTIVITY_LAB_ID_PARAM, "%zz");
        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
        // Two list fragments from the drug pager and one from ProductsActivity, all fed the same
        // undecodable id.
        for (View list : new View[] {fragment(pager, DrugProductsFragment.class).getView(),
                fragment(pager, DrugInteractionsFragment.class).getView(),
                fragment(products, ProductsFragment.class).getView()}) {
            // Each list is polled on its own; the lambda captures the loop variable, which is
            // effectively final within each iteration.
            TestService.waitFor(() -> list.findViewById(R.id.flList).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Compares the group count first, so a missing or extra group fails before any getGroup call
     * indexes past the end.
     */
    private static void assertGroups(ExpandableListView list, String... titles) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(titles.length, adapter.getGroupCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], adapter.getGroup(i));
        }
    }




}
