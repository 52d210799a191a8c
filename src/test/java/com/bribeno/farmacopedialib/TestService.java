package com.bribeno.farmacopedialib;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import service.FarmacopediaService;

/**
 * Test helper: starts the replacement XML service (stubs/service) that R.string.service_url
 * points at, once per test JVM, and waits for downloads to come back to the main looper.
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
