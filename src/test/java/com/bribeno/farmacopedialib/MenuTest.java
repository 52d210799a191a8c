/*
 * Robolectric tests call onOptionsItemSelected with items from the options menu that
 * TestService.optionsMenu returns. They read each started intent through the shadow activity: home
 * with clear-top, six screens, and the privacy policy link. The rate-app test turns on activity
 * checking, so only intents with a registered handler can start. handles then adds a web handler,
 * then a store handler, to walk the fallback order. A last test lays out MainActivity at phone
 * size and checks that the important-news icon and the overflow button fit in the toolbar beside
 * the expanded search field.
 */
package com.bribeno.farmacopedialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 14: the options menu's actions, from a screen other than the main one.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * STORE is the store app's address for this package and WEB the same page over https; handles
     * registers a viewer for each.
     */
    static final String STORE = "market://details?id=com.bribeno.farmacopedialib";
    static final String WEB = "https://play.google.com/store/apps/details?id=com.bribeno.farmacopedialib";

    @Before
    public void setUp() throws Exception {
        TestService.start();
    }

    @Test
    public void menuItemsOpenTheirScreensAndThePrivacyPolicy() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Menu menu = TestService.optionsMenu(settings);
        ShadowActivity shadow = shadowOf(settings);

        // true means the activity handled the item.
        assertTrue(settings.onOptionsItemSelected(menu.findItem(R.id.menu_home)));
        Intent home = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Masking with the flag checks that clear-top is set, whatever other flags are present.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // items and screens are parallel arrays; both menu_alert and menu_news must open
        // NewsActivity.
        int[] items = {R.id.menu_fav, R.id.menu_labs, R.id.menu_therapeutic_classifications,
                R.id.menu_news, R.id.menu_alert, R.id.menu_settings};
        Class<?>[] screens = {FavoritesActivity.class, LabsActivity.class, TherapeuticClassificationsActivity.class,
                NewsActivity.class, NewsActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(settings.onOptionsItemSelected(menu.findItem(items[i])));
            // getNextStartedActivity consumes what it returns, so each pass reads only the intent
            // its own item started.
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }

        assertTrue(settings.onOptionsItemSelected(menu.findItem(R.id.menu_privacy_policy)));
        Intent privacy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.privacy_policy_link)), privacy.getData());
        // Null means that opening the privacy policy started exactly one activity.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void rateAppOpensTheStoreElseTheWebPageElseSaysToInstallAStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only intents some installed app handles can start
        shadowOf(app).checkActivities(true);
        // With checking on, starting an intent that no registered activity resolves fails as it
        // would on a device, so each fallback below is reached.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Menu menu = TestService.optionsMenu(settings);
        ShadowActivity shadow = shadowOf(settings);

        // Neither the store nor a browser: a toast
        assertTrue(settings.onOptionsItemSelected(menu.findItem(R.id.menu_rate)));
        // Nothing started, and the toast asks the user to install a store.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(settings.getString(R.string.install_market_app), ShadowToast.getTextOfLatestToast());

        // A browser only: the store's web page
        handles(app, WEB);
        assertTrue(settings.onOptionsItemSelected(menu.findItem(R.id.menu_rate)));
        Intent web = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(WEB), web.getData());

        // The store app: the store first
        handles(app, STORE);
        assertTrue(settings.onOptionsItemSelected(menu.findItem(R.id.menu_rate)));
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(STORE), store.getData());
        assertNull(shadow.getNextStartedActivity());
        // Only the first of the three attempts showed a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // At 360dp the expanded search field leaves the important-news icon and the overflow button
    // wholly inside the action bar
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneActionBarHoldsSearchFieldImportantNewsIconAndOverflowButton() throws Exception {
        // visible attaches the window, so views are laid out with real sizes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Menu menu = TestService.optionsMenu(main);
        // The important-news item turns visible only after the service answers.
        TestService.waitFor(() -> menu.findItem(R.id.menu_alert).isVisible());
        // Idling lets the toolbar lay itself out again with that item shown.
        ShadowLooper.idleMainLooper();
        Toolbar bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        ActionMenuView menuView = null;
        // If the toolbar held more than one ActionMenuView, the last one found would be kept.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                menuView = (ActionMenuView) bar.getChildAt(i);
            }
        }
        View alert = null, overflow = null;
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View child = menuView.getChildAt(i);
            // The overflow button is known only through its LayoutParams flag.
            if (((ActionMenuView.LayoutParams) child.getLayoutParams()).isOverflowButton) {
                overflow = child;
            } else if (child instanceof ActionMenuItemView
                    && ((ActionMenuItemView) child).getItemData().getItemId() == R.id.menu_alert) {
                alert = child;
            }
        }
        int[] barAt = new int[2];
        bar.getLocationInWindow(barAt);
        for (View button : new View[]{alert, overflow}) {
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(button.getWidth() > 0);
            // Both edges must lie within the bar in window coordinates: at 360dp and xhdpi density
            // 2 the bar is 720 px wide, so an icon at x 600 that is 96 px wide ends at 696 and
            // passes.
            assertTrue(at[0] >= barAt[0] && at[0] + button.getWidth() <= barAt[0] + bar.getWidth());
        }
        SearchView search = (SearchView) menu.findItem(R.id.menu_find).getActionView();
        // The search field must be expanded and have real width, not collapsed to its icon.
        assertFalse(search.isIconified());
        assertTrue(search.getWidth() > 0);
    }

    /** Installs an app that opens this address. */
    private static void handles(Application app, String address) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package is named from the scheme, "viewer.market" or "viewer.https", so the two
        // registrations stay apart.
        info.activityInfo.packageName = "viewer." + Uri.parse(address).getScheme();
        info.activityInfo.name = "Viewer";
        // The resolver matches an ACTION_VIEW intent with exactly this data.
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(address)), info);
    }
}
