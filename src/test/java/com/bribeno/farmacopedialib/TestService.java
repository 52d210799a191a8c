package com.bribeno.farmacopedialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bribeno.farmacopedialib.utils.Constants;
import com.cceriani.appcommonlib.views.LoadMoreListView;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import service.FarmacopediaService;

/**
 * Test helpers: starts the replacement XML service (stubs/service) that R.string.service_url
 * points at, once per test JVM, waits for downloads to come back to the main looper, and reads
 * what the screens show.
 */
public class TestService {

    public static void start() throws IOException {
        try {
            FarmacopediaService.start(8765);
        } catch (BindException alreadyServing) {
            // Started by an earlier test class in this JVM
        }
    }

    /** The options menu as the action bar shows it. */
    public static Menu optionsMenu(Activity activity) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** Waits for the first page of a list and any page its end asked for. */
    public static void waitForList(LoadMoreListView list) throws InterruptedException {
        waitFor(() -> list.getCount() > 0);
        ShadowLooper.idleMainLooper();
        waitFor(() -> !list.isLoadingMore());
    }

    /** Waits until the list shows the rows and no page is loading. */
    public static void waitForRows(LoadMoreListView list, int rows) throws InterruptedException {
        waitFor(() -> list.getCount() == rows);
        ShadowLooper.idleMainLooper();
        waitFor(() -> !list.isLoadingMore());
        assertEquals(rows, list.getCount());
    }

    public static ProductPagerActivity openProduct(String productId) {
        Intent intent = new Intent().putExtra(Constants.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM, productId);
        return Robolectric.buildActivity(ProductPagerActivity.class, intent).setup().get();
    }

    /** The activity's fragment of that kind, also among the pages that a pager holds. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> kind) {
        T found = find(activity.getSupportFragmentManager(), kind);
        if (found == null) {
            throw new AssertionError("no " + kind.getSimpleName());
        }
        return found;
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> kind) {
        for (Fragment f : fm.getFragments()) {
            T found = kind.isInstance(f) ? kind.cast(f) : find(f.getChildFragmentManager(), kind);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Builds the fragment's view again on the same instance, as the back stack or a pager does. */
    public static void rebuildView(Fragment f) {
        FragmentManager fm = f.getParentFragmentManager();
        fm.beginTransaction().detach(f).commitNow();
        fm.beginTransaction().attach(f).commitNow();
    }

    /** Adds a fragment without a container, then waits for the pager header to show the title. */
    public static void addAndWaitForTitle(FarmacopediaPagerActivity pager, Fragment f, String title)
            throws InterruptedException {
        pager.getSupportFragmentManager().beginTransaction().add(f, null).commitNow();
        waitFor(() -> title.equals(text(pager.getPagerFragment().getTitleTextView())));
    }

    /** The row the list's adapter shows at that position. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    public static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Runs the main looper until the condition holds (downloads run on their own threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
