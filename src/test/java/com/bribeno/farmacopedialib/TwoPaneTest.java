/*
 * Runs MainActivity under a 600dp-wide landscape configuration, whose layout holds separate list
 * and detail containers. One test walks through the home screen, the labs button, a tap on a lab
 * row, a repeated tap, settings and news. After each step it checks which fragment sits in each
 * container by id, and at the end that no other activity was started. The looper is idled after
 * each action so the fragment transactions run before the panes are read.
 */
package com.bribeno.farmacopedialib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bribeno.farmacopedialib.fragments.LabPagerFragment;
import com.bribeno.farmacopedialib.fragments.LabsFragment;
import com.bribeno.farmacopedialib.fragments.NewsFragment;
import com.bribeno.farmacopedialib.fragments.ProductsFragment;
import com.bribeno.farmacopedialib.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 15: on a large screen (layout-sw600dp) lists go in the list pane, pagers, news and settings in
 * the detail pane, and nothing opens another activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class TwoPaneTest {

    @Test
    public void listsGoInTheListPaneAndPagersNewsAndSettingsInTheDetailPane() throws Exception {
        TestService.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-null list container confirms the two-pane layout was inflated for these
        // qualifiers.
        assertNotNull(main.findViewById(R.id.list_fragment_container));
        // Home: products (no favourites yet) beside the news
        assertTrue(pane(main, R.id.list_fragment_container) instanceof ProductsFragment);
        assertTrue(pane(main, R.id.detail_fragment_container) instanceof NewsFragment);

        main.findViewById(R.id.btnLab).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(pane(main, R.id.list_fragment_container) instanceof LabsFragment);

        // Tapping a lab shows its pager beside the list
        ListView labs = pane(main, R.id.list_fragment_container).getView().findViewById(R.id.lvLabs);
        // Rows start after the header views, so the first lab sits at position headerCount, and
        // the wait needs the adapter count to exceed it.
        int first = labs.getHeaderViewsCount();
        TestService.waitFor(() -> labs.getAdapter() != null && labs.getAdapter().getCount() > first);
        View row = labs.getAdapter().getView(first, null, labs);
        // Passing the adapter's own row view and id drives the list's item click listener as a tap
        // does.
        labs.performItemClick(row, first, labs.getAdapter().getItemId(first));
        ShadowLooper.idleMainLooper();
        assertTrue(pane(main, R.id.detail_fragment_container) instanceof LabPagerFragment);
        assertTrue(pane(main, R.id.list_fragment_container) instanceof LabsFragment);

        // Tapped again, the lab reloads that pager; the downloads of the pages it drops must not
        // reach them
        LabPagerFragment pager = (LabPagerFragment) pane(main, R.id.detail_fragment_container);
        TestService.waitFor(() -> !TestService.text(pager.getTitleTextView()).isEmpty());
        labs.performItemClick(row, first, labs.getAdapter().getItemId(first));
        // There is no condition to poll for the dropped pages, so a fixed sleep lets their
        // downloads finish on their threads before idling delivers whatever they posted.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();

        Menu menu = TestService.optionsMenu(main);
        // Menu items are passed straight to onOptionsItemSelected rather than clicked.
        main.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
        ShadowLooper.idleMainLooper();
        assertTrue(pane(main, R.id.detail_fragment_container) instanceof SettingsFragment);

        main.onOptionsItemSelected(menu.findItem(R.id.menu_news));
        ShadowLooper.idleMainLooper();
        assertTrue(pane(main, R.id.detail_fragment_container) instanceof NewsFragment);
        // Null means no activity was started anywhere in the walk, settings and news included.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static Fragment pane(MainActivity main, int containerId) {
        // Returns the fragment currently in that container, or null if it holds none.
        return main.getSupportFragmentManager().findFragmentById(containerId);
    }
}
