/*
 * Tests of the news screen and of the main menu's important-news icon, against TestService. The
 * first test waits for the header title, then reads the HTML loaded into the WebView through its
 * shadow to check the product link and the font size in pixels. It steps the size with the font
 * buttons and reads the stored value from shared preferences. The second test shows the icon on
 * the main screen, opens the news screen with it, and checks that the icon hides once main
 * resumes. lastHtml, storedSize and px are the helpers both tests use.
 */
package com.bribeno.farmacopedialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bribeno.farmacopedialib.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 11: the news screen and the important-news icon of the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Before
    public void setUp() throws Exception {
        TestService.start();
    }

    @Test
    public void newsShowsFirstNewsOfTheLanguageAndFontButtonsResizeWithin6To30() throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        TextView header = news.findViewById(R.id.lblHeaderTitle);
        // R.string.language_code is "en": the newest English news comes first
        TestService.waitFor(() -> "Voluntary batch recall".equals(header.getText().toString()));
        String html = lastHtml(news);
        // html is passed as the message, so a failing check prints the page.
        assertTrue(html, html.contains("Batch 2407 of <a href=\"javascript:openProduct('5006')\">Condorfarin 5</a>"));

        // The product link opens that product's pager
        news.fragment.openProduct("5006");
        Intent product = shadowOf(news).getNextStartedActivity();
        assertEquals(ProductPagerActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("5006", product.getStringExtra(Constants.PRODUCT_PAGER_ACTIVITY_PRODUCT_ID_PARAM));
        // The size starts at 15; px applies the density, so 15 becomes 15 px at density 1 and 30
        // px at density 2.
        assertTrue(html, html.contains("font-size: " + px(news, 15) + "px"));

        // Up: 15 -> 18 ... 30, then stays at 30
        for (int i = 0; i < 6; i++) {
            // Five clicks of 3 take 15 to 30 (18, 21, 24, 27, 30); the sixth checks that 30 is the
            // cap.
            news.findViewById(R.id.ibtFontSizeUp).performClick();
        }
        // storedSize reads the size saved in preferences, so each click is also persisted.
        assertEquals(30, storedSize(news));
        assertTrue(lastHtml(news).contains("font-size: " + px(news, 30) + "px"));
        // Re-rendering at the new size keeps the product link text.
        assertTrue(lastHtml(news).contains("Condorfarin 5"));

        // Down: 30 -> 27 ... 6, then stays at 6
        news.findViewById(R.id.ibtFontSizeDown).performClick();
        assertEquals(27, storedSize(news));
        assertTrue(lastHtml(news).contains("font-size: " + px(news, 27) + "px"));
        // Seven clicks take 27 to 6 (24, 21, 18, 15, 12, 9, 6); the eighth checks that 6 is the
        // floor.
        for (int i = 0; i < 8; i++) {
            news.findViewById(R.id.ibtFontSizeDown).performClick();
        }
        assertEquals(6, storedSize(news));
        assertTrue(lastHtml(news).contains("font-size: " + px(news, 6) + "px"));
    }

    @Test
    public void importantNewsIconShowsUntilTheNewsIsOpenedAndMainResumes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        MenuItem alert = TestService.optionsMenu(main).findItem(R.id.menu_alert);
        // The service's newest important id (6) is above the acknowledged one (none yet)
        TestService.waitFor(alert::isVisible);

        // The icon opens the news screen
        assertTrue(main.onOptionsItemSelected(alert));
        // Tapping the icon must start exactly the news screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        // Main is paused and stopped, as when another screen covers it, so restart and resume
        // later follow a legal order.
        controller.pause().stop();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, next).setup().get();
        TextView header = news.findViewById(R.id.lblHeaderTitle);
        TestService.waitFor(() -> "Voluntary batch recall".equals(header.getText().toString()));

        // Back on the main screen the icon is hidden
        controller.restart().resume();
        // The menu is fetched again on each check, so the current visibility is read.
        TestService.waitFor(() -> !TestService.optionsMenu(main).findItem(R.id.menu_alert).isVisible());
        assertFalse(TestService.optionsMenu(main).findItem(R.id.menu_alert).isVisible());
    }

    /** The HTML the news fragment last loaded into its WebView. */
    static String lastHtml(NewsActivity news) {
        // The WebView is expected to be the first child of rlNewsText.
        ViewGroup rlNewsText = news.findViewById(R.id.rlNewsText);
        WebView webView = (WebView) rlNewsText.getChildAt(0);
        // This is null when loadDataWithBaseURL was never called, and lastHtml then returns null.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    static int storedSize(Context context) {
        // The default of -1 means no size has been stored.
        return context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getInt(Constants.PREFERENCES_KEY_NEWS_TEXT_SIZE, -1);
    }

    static int px(Context context, int dp) {
        // Math.round rounds the scaled size, so 15 at density 1.5 gives 22.5 and becomes 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
