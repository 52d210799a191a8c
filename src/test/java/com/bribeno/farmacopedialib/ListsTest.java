/*
 * Robolectric tests drive the pathology and therapeutic-classification screens against the test
 * service. Each list test waits for its list to fill, taps a named row and checks that the started
 * intent names the matching pager activity. It then builds that pager from the intent and checks
 * the info page (title, intro text, accordion section titles) and the products list. The other
 * tests rebuild fragment views, recreate the pager, reload info fragments with another id and send
 * an id the service rejects. They check that the share button, the pages, the right item or a
 * no-connection message show in each case. The helpers row, text and fragment come from the static
 * import of TestService.
 */
package com.bribeno.farmacopedialib;

import static com.bribeno.farmacopedialib.TestService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.bribeno.farmacopedialib.dialogs.ShareDialog;
import com.bribeno.farmacopedialib.fragments.PathologyInfoFragment;
import com.bribeno.farmacopedialib.fragments.TherapeuticClassificationInfoFragment;
import com.bribeno.farmacopedialib.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 7 and 8: the pathologies and therapeutic classifications lists, and their pagers (info
 * and products).
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every activity built below finds the test service already
        // started.
        TestService.start();
    }

    @Test
    public void pathologyPagerShowsInfoAndProducts() throws Exception {
        PathologiesActivity pathologies = Robolectric.buildActivity(PathologiesActivity.class).setup().get();
        // The list fills after setup returns, so loaded must see an adapter holding at least one
        // row before the count is read.
        ListView list = loaded(pathologies.findViewById(R.id.lvPathologies));
        assertEquals("Pathologies", text(pathologies.findViewById(R.id.lblHeaderTitle)));
        assertEquals(2, list.getAdapter().getCount());

        // tap checks the row's name before clicking, so a reordered list fails here instead of
        // opening the wrong pager.
        Intent next = tap(pathologies, list, 1, "Asma");
        assertEquals(PathologyPagerActivity.class.getName(), next.getComponent().getClassName());
        // Building the pager from the captured intent carries over the extras the list activity
        // put in it.
        PathologyPagerActivity pager = Robolectric.buildActivity(PathologyPagerActivity.class, next).setup().get();

        // The title, the intro text and exactly these two section titles, in this order, must
        // match the tapped row.
        assertInfo(pager, "Asma", "Enfermedad crónica de las vías aéreas.", "Síntomas", "Tratamiento");
        ListView products = loaded(pager.findViewById(R.id.lvProducts));
        assertEquals(2, products.getAdapter().getCount());
        assertEquals("Aeroplata Inhalador", text(row(products, 0).findViewById(R.id.lblName)));

        // Its view rebuilt, as back from the back stack: the new share button opens the dialog
        TestService.rebuildView(pager.getPagerFragment());
        // The button is looked up again after the rebuild, so the click reaches the one the new
        // view created.
        pager.findViewById(R.id.ibtShare).performClick();
        // getLatestDialog returns the last dialog shown, so this fails if the click showed nothing
        // or another kind of dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void classificationPagerShowsInfoAndProducts() throws Exception {
        TherapeuticClassificationsActivity classifications =
                Robolectric.buildActivity(TherapeuticClassificationsActivity.class).setup().get();
        ListView list = loaded(classifications.findViewById(R.id.lvTherapeuticClassification));
        assertEquals("Therapeutic classifications", text(classifications.findViewById(R.id.lblHeaderTitle)));
        assertEquals(6, list.getAdapter().getCount());

        Intent next = tap(classifications, list, 3, "Antihipertensivos");
        assertEquals(TherapeuticClassificationPagerActivity.class.getName(), next.getComponent().getClassName());
        TherapeuticClassificationPagerActivity pager =
                Robolectric.buildActivity(TherapeuticClassificationPagerActivity.class, next).setup().get();

        assertInfo(pager, "Antihipertensivos", "Bajan la presión arterial.", "Descripción", "Ejemplos");
        // Its 2 own products and 14 of the generated series
        ListView products = loaded(pager.findViewById(R.id.lvProducts));
        // Sixteen is 2 plus 14, so a change in either the classification's own products or the
        // size of the series changes this count.
        assertEquals(16, products.getAdapter().getCount());
        // Row 0 is checked by name, which pins the order the products list uses.
        assertEquals("Actipril 10", text(row(products, 0).findViewById(R.id.lblName)));
    }

    @Test
    public void classificationPagerKeepsItsToolbarAndPagesWhenRecreated() throws Exception {
        // The pager starts directly with id "14", skipping the list; the later test shows this id
        // as the classification Antihipertensivos.
        Intent intent = new Intent().putExtra(
                Constants.THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM, "14");
        ActivityController<TherapeuticClassificationPagerActivity> controller =
                Robolectric.buildActivity(TherapeuticClassificationPagerActivity.class, intent).setup();
        // The share button is only shown once the pager has loaded, so the recreate below starts
        // from a loaded screen.
        TestService.waitFor(() -> controller.get().findViewById(R.id.ibtShare).isShown());

        // Rotated: the saved entries show the share button again
        TherapeuticClassificationPagerActivity pager = controller.recreate().get();
        assertTrue(pager.findViewById(R.id.ibtShare).isShown());

        // Its view rebuilt, as back from the back stack: the pages and the share button still work
        TestService.rebuildView(pager.getPagerFragment());
        // lvExp is the info page's accordion; being shown after the rebuild means the pages came
        // back.
        assertTrue(pager.findViewById(R.id.lvExp).isShown());
        pager.findViewById(R.id.ibtShare).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void infoPagesShowTheirItemWhenTheirViewIsBuiltAgainOrTheyAreReloadedBeforeTheirViews() throws Exception {
        // Id "31" is the pathology the list test reached by tapping Asma.
        Intent intent = new Intent().putExtra(Constants.PATHOLOGY_PAGER_ACTIVITY_PATHOLOGY_ID_PARAM, "31");
        PathologyPagerActivity pathology = Robolectric.buildActivity(PathologyPagerActivity.class, intent).setup().get();
        assertInfo(pathology, "Asma", "Enfermedad crónica de las vías aéreas.", "Síntomas", "Tratamiento");
        PathologyInfoFragment pathologyInfo = fragment(pathology, PathologyInfoFragment.class);
        // After the rebuild the intro text is read from the fragment's new view, so that view must
        // fill itself again.
        TestService.rebuildView(pathologyInfo);
        TestService.waitFor(() -> "Enfermedad crónica de las vías aéreas.".equals(text(pathologyInfo.getView(), R.id.lblExtraInfo)));
        // The fragment is made for "31" and reloaded with "32" before it has any view; once added
        // it must show the title for "32", not for "31".
        PathologyInfoFragment pathologyReloaded = PathologyInfoFragment.newInstance("31");
        pathologyReloaded.reload("32");
        TestService.addAndWaitForTitle(pathology, pathologyReloaded, "Hipertensión arterial");

        intent = new Intent().putExtra(Constants.THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM, "14");
        TherapeuticClassificationPagerActivity classification =
                Robolectric.buildActivity(TherapeuticClassificationPagerActivity.class, intent).setup().get();
        // Same checks for a classification: id "14", rebuilt, then a new fragment reloaded from
        // "14" to "15".
        assertInfo(classification, "Antihipertensivos", "Bajan la presión arterial.", "Descripción", "Ejemplos");
        TherapeuticClassificationInfoFragment classificationInfo = fragment(classification, TherapeuticClassificationInfoFragment.class);
        TestService.rebuildView(classificationInfo);
        TestService.waitFor(() -> "Bajan la presión arterial.".equals(text(classificationInfo.getView(), R.id.lblExtraInfo)));
        TherapeuticClassificationInfoFragment classificationReloaded = TherapeuticClassificationInfoFragment.newInstance("14");
        classificationReloaded.reload("15");
        TestService.addAndWaitForTitle(classification, classificationReloaded, "Broncodilatadores");
    }

    @Test
    public void classificationInfoTheServiceFailsToAnswerStopsLoadingAndSaysNoConnection() throws Exception {
        // The service answers 400 to an id that is not a valid URI path
        Intent intent = new Intent().putExtra(Constants.THERAPEUTIC_CLASSIFICATION_PAGER_ACTIVITY_THERAPEUTIC_CLASSIFICATION_ID_PARAM, "%");
        TherapeuticClassificationPagerActivity pager =
                Robolectric.buildActivity(TherapeuticClassificationPagerActivity.class, intent).setup().get();
        // The info view is captured once; txtEmpty is expected to appear inside it when loading
        // fails.
        View info = fragment(pager, TherapeuticClassificationInfoFragment.class).getView();
        TestService.waitFor(() -> info.findViewById(R.id.txtEmpty) != null);
        // The message is the two strings joined by a blank line.
        assertEquals(pager.getString(R.string.no_network_connection) + "\n\n" + pager.getString(R.string.connect_device),
                text(info, R.id.txtEmpty));
        // The pager's title also shows the no-connection text instead of an item name.
        assertEquals(pager.getString(R.string.no_network_connection), text(pager.getPagerFragment().getTitleTextView()));
        // the loading stub's progress bar
        assertEquals(View.GONE, ((ViewGroup) info).getChildAt(1).getVisibility());
    }

    /** Taps the row showing name and returns the intent it starts. */
    private static Intent tap(Activity activity, ListView list, int position, String name) {
        // position is both the row fetched and the position passed to the click, so they always
        // agree.
        View row = row(list, position);
        assertEquals(name, text(row.findViewById(R.id.lblName)));
        // performItemClick passes the row, its position and the adapter's item id to the list's
        // item-click listener, as a real tap would.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        // getNextStartedActivity returns and removes the next intent the activity started, or null
        // if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The info page: header, text before the sections and the section titles. */
    private static void assertInfo(FarmacopediaPagerActivity pager, String name, String intro,
            String... sections) throws Exception {
        ExpandableListView accordion = pager.findViewById(R.id.lvExp);
        // The accordion gets its adapter only once the info has arrived, so every check below
        // waits for it.
        TestService.waitFor(() -> accordion.getExpandableListAdapter() != null);
        assertEquals(name, text(pager.getPagerFragment().getTitleTextView()));
        assertEquals(intro, text(pager.findViewById(R.id.lblExtraInfo)));
        ExpandableListAdapter adapter = accordion.getExpandableListAdapter();
        // The group count must equal the number of sections given; two names require exactly two
        // groups.
        assertEquals(sections.length, adapter.getGroupCount());
        for (int i = 0; i < sections.length; i++) {
            assertEquals(sections[i], adapter.getGroup(i));
        }
    }

    private static ListView loaded(ListView list) throws Exception {
        // An empty adapter keeps waiting too, so a list that stays empty never passes here.
        TestService.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }


}
