/*
 * Checks the settings screen under Robolectric: the news text size and default map zoom seek bars,
 * their labels, and the screens that read the stored values. The first test drags both bars. It
 * then opens NewsActivity and MapActivity, reads back what they render, and reopens
 * SettingsActivity. The second test calls reload on a SettingsFragment before it has a view and
 * checks the values it shows once added. Values persist across activities within one test, so the
 * steps run in this order: change the settings, then open the screens that read them.
 */
package com.bribeno.farmacopedialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bribeno.farmacopedialib.fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 12: the settings' news text size and default map zoom, as news and the map use them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        TestService.start();
    }

    @Test
    public void seekBarsStoreNewsTextSizeAndMapZoomThatNewsAndMapUse() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView lblSize = settings.findViewById(R.id.txtTitleNewsTextSize);
        TextView lblZoom = settings.findViewById(R.id.txtTitleDefaultZoom);
        SeekBar sbSize = settings.findViewById(R.id.sbNewsTextSize);
        SeekBar sbZoom = settings.findViewById(R.id.sbDefaultZoom);
        // Defaults: size 15 (progress 3), zoom 14
        assertEquals("News text size: 15", lblSize.getText().toString());
        // Progress 3 maps to size 15 through progress * 3 + 6: 3 * 3 + 6 = 15.
        assertEquals(3, sbSize.getProgress());
        assertEquals("Default map zoom: 14", lblZoom.getText().toString());
        assertEquals(14, sbZoom.getProgress());

        // Drag and release: size = progress * 3 + 6
        drag(sbSize, 7);
        // Progress 7 gives 7 * 3 + 6 = 27.
        assertEquals("News text size: 27", lblSize.getText().toString());
        drag(sbZoom, 10);
        // The zoom bar's progress is the zoom itself: 14 shows as 14 and 10 as 10.
        assertEquals("Default map zoom: 10", lblZoom.getText().toString());

        // The news renders at the stored size
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        TextView header = news.findViewById(R.id.lblHeaderTitle);
        // The news arrives through a download, so the test waits for both the header title and the
        // HTML the news was given.
        TestService.waitFor(() -> header.getText().length() > 0 && NewsTest.lastHtml(news) != null);
        String html = NewsTest.lastHtml(news);
        // The expected size comes from NewsTest.px for 27, not the raw 27, so the check follows
        // whatever conversion that helper applies for this screen.
        assertTrue(html, html.contains("font-size: " + NewsTest.px(news, 27) + "px"));

        // The map opens at the stored zoom
        Intent intent = new Intent(settings, MapActivity.class)
                .putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_TITLE_PARAM", "Lab")
                .putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_ADDRESS_PARAM", "Av. Cordillera 1450")
                .putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_LATITUDE_PARAM", "-32.89")
                .putExtra("com.bribeno.farmacopedialib.MAP_ACTIVITY_LONGITUDE_PARAM", "-68.84");
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Idling runs the map's queued work before its text is read.
        ShadowLooper.idleMainLooper();
        String shown = ((TextView) map.findViewById(R.id.map)).getText().toString();
        // The map view is read as a TextView whose text reports the camera: the intent's
        // coordinates at the stored zoom, 10, printed as a float.
        assertTrue(shown, shown.contains("Camera: -32.89, -68.84 zoom 10.0"));

        // Reopened, the settings show the stored values
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("News text size: 27", ((TextView) again.findViewById(R.id.txtTitleNewsTextSize)).getText().toString());
        // The bar comes back at progress 7, the inverse of the size formula: (27 - 6) / 3 = 7.
        assertEquals(7, ((SeekBar) again.findViewById(R.id.sbNewsTextSize)).getProgress());
        assertEquals("Default map zoom: 10", ((TextView) again.findViewById(R.id.txtTitleDefaultZoom)).getText().toString());
    }

    @Test
    public void settingsReloadedBeforeTheirViewsShowTheStoredValuesOnceAdded() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment reloaded = SettingsFragment.newInstance();
        // reload runs while the fragment has no view yet; the asserts below require the values to
        // appear once commitNow creates it.
        reloaded.reload();
        settings.getSupportFragmentManager().beginTransaction().add(reloaded, null).commitNow();
        // Robolectric resets app state between tests, so the defaults 15, 3 and 14 are expected
        // here rather than the first test's values.
        assertEquals("News text size: 15", TestService.text(reloaded.getView(), R.id.txtTitleNewsTextSize));
        assertEquals(3, ((SeekBar) reloaded.getView().findViewById(R.id.sbNewsTextSize)).getProgress());
        assertEquals("Default map zoom: 14", TestService.text(reloaded.getView(), R.id.txtTitleDefaultZoom));
    }

    /** Moves the bar as a finger does: start, progress, release. */
    private static void drag(SeekBar bar, int progress) {
        // The listener is taken from the Robolectric shadow so the test can fire the touch
        // callbacks; setProgress alone does not call start or stop tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        // Release comes last, after the new progress is set, as in a real drag.
        listener.onStopTrackingTouch(bar);
    }
}
