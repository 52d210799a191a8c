/*
 * Checks start-up under Robolectric. SplashActivity must start exactly one MainActivity and
 * finish. MainActivity, built from that same intent, must show the six home buttons and an options
 * menu with find and settings.
 */
package com.bribeno.farmacopedialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestService.start();
    }

    @Test
    public void splashOpensMainOnceWithHomeButtonsAndMenu() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A second call returning null proves the splash started only one activity.
        assertEquals(null, shadow.getNextStartedActivity());
        assertTrue(splash.isFinishing());

        // Main is built from the splash's own intent, so any extras it carries take part.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int id : new int[]{R.id.btnActivePrinciple, R.id.btnPathology, R.id.btnLab, R.id.btnProduct,
                R.id.btnTherapeuticClassification, R.id.btnFavorites}) {
            View button = main.findViewById(id);
            assertNotNull(button);
            assertEquals(View.VISIBLE, button.getVisibility());
        }
        // optionsMenu idles the main looper first, so the menu inflated onto the toolbar is there
        // to read.
        Menu menu = TestService.optionsMenu(main);
        assertNotNull(menu.findItem(R.id.menu_find));
        assertNotNull(menu.findItem(R.id.menu_settings));
    }
}
