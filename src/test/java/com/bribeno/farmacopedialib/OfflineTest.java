/*
 * Checks that, while the emulated connectivity manager reports no active network, the products
 * list and the product pager show the no-network texts and attach no DownloadUrlTaskFragment.
 * setUp starts TestService and then clears the active network, so every test begins offline. The
 * start helper registers a fragment lifecycle callback before setup. That callback collects each
 * download task fragment into a list shared by both activities, and the test checks the list is
 * still empty once the main looper has drained.
 */
package com.bribeno.farmacopedialib;

import static com.bribeno.farmacopedialib.TestService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bribeno.farmacopedialib.fragments.ProductDrugsFragment;
import com.bribeno.farmacopedialib.fragments.ProductInfoFragment;
import com.bribeno.farmacopedialib.fragments.ProductsFragment;
import com.bribeno.farmacopedialib.taskfragments.DownloadUrlTaskFragment;
import com.bribeno.farmacopedialib.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 16: with no network, lists and pages say so instead of loading, and start no download
 * (every request of the app goes through a DownloadUrlTaskFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Before
    public void setUp() throws Exception {
        TestService.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the Robolectric shadow reports no connection, so
        // getActiveNetworkInfo() returns null to the app.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void productsListAndProductPagerSayNoNetworkAndRequestNothing() throws Exception {
        // One list is shared by both activities, so the single check at the end covers requests
        // from the list and from the pager.
        List<Fragment> downloads = new ArrayList<>();
        String noNetwork = RuntimeEnvironment.getApplication().getString(R.string.no_network_connection);
        // The expected empty text is built from the two string resources joined by a blank line,
        // so the check follows the resources rather than fixed wording.
        String emptyText = noNetwork + "\n\n" + RuntimeEnvironment.getApplication().getString(R.string.connect_device);

        // A list: the products by letter
        ProductsActivity products = start(Robolectric.buildActivity(ProductsActivity.class), downloads);
        View list = fragment(products, ProductsFragment.class).getView();
        assertEquals(noNetwork, text(list, R.id.lblHeaderTitle));
        assertEquals(emptyText, text(list, R.id.txtEmpty));
        ListView rows = list.findViewById(R.id.lvProducts);
        // Either no adapter or an empty one passes, so the check does not depend on whether the
        // fragment sets an adapter when it skips loading.
        assertTrue(rows.getAdapter() == null || rows.getAdapter().getCount() == 0);

        // A page: the product pager's info tab and the drugs tab beside it
        Intent intent = new Intent().putExtra(Constants.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM, "5013");
        ProductPagerActivity pager = start(Robolectric.buildActivity(ProductPagerActivity.class, intent), downloads);
        // The pager fragment's title shows the no-network text in place of the product's name.
        assertEquals(noNetwork, pager.getPagerFragment().getTitleTextView().getText().toString());
        View info = fragment(pager, ProductInfoFragment.class).getView();
        assertEquals(emptyText, text(info, R.id.txtEmpty));
        // With llProduct gone, the product body is hidden and only the empty text remains.
        assertEquals(View.GONE, info.findViewById(R.id.llProduct).getVisibility());
        View drugs = fragment(pager, ProductDrugsFragment.class).getView();
        assertEquals(emptyText, text(drugs, R.id.txtEmpty));

        // Drains posted main-thread work so that a download scheduled late would still be
        // attached, and counted, before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(0, downloads.size());
    }

    /** Sets the activity up, recording every download task fragment its fragment manager attaches. */
    private static <T extends FragmentActivity> T start(ActivityController<T> controller, List<Fragment> downloads) {
        // Must be registered before setup(), because the fragments are attached while the activity
        // is created. The true flag makes the callback recursive, so it also sees fragments added
        // through child fragment managers.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentAttached(@NonNull FragmentManager fm, @NonNull Fragment f,
                                                   @NonNull Context context) {
                        if (f instanceof DownloadUrlTaskFragment) {
                            downloads.add(f);
                        }
                    }
                }, true);
        // setup() drives the activity through create, start, post-create, resume and visible, then
        // the created activity is returned.
        return controller.setup().get();
    }


}
