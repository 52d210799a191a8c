/*
 * Robolectric tests for the lab screens, with data served by TestService. The letter-filtered list
 * opens LabPagerActivity, whose info fragment shows address, phone, e-mail and web entries. Those
 * entries start map, call, mail and browser intents, which are read back from the shadow
 * activity's started-intent queue. setUp grants CALL_PHONE so calls start at once, and one test
 * denies it to go through the rationale and the permission request. openLab builds a pager and
 * waits for the lab name, and chosen unwraps a chooser intent.
 */
package com.bribeno.farmacopedialib;

import static com.bribeno.farmacopedialib.TestService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.bribeno.farmacopedialib.dialogs.ShareDialog;
import com.bribeno.farmacopedialib.fragments.LabInfoFragment;
import com.bribeno.farmacopedialib.utils.Constants;
import com.cceriani.appcommonlib.views.LoadMoreListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 5: the labs list by letter, the lab pager (info and products) and the info's address,
 * phone, e-mail and web links.
 */
@RunWith(RobolectricTestRunner.class)
public class LabsTest {

    @Before
    public void setUp() throws Exception {
        // Started before each test so every activity built afterwards can load its data.
        TestService.start();
        // Granted up front so a phone tap places the call directly, without the rationale dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    @Test
    public void letterListOpensLabPagerWithInfoCallAndProducts() throws Exception {
        LabsActivity labs = Robolectric.buildActivity(LabsActivity.class).setup().get();
        // A LoadMoreListView; its first page and the page its end asks for are both awaited before
        // the letter changes.
        LoadMoreListView list = labs.findViewById(R.id.lvLabs);
        // the first page, and the page its end asks for, before the letter changes
        waitForList(list);
        assertEquals("Laboratories", text(labs, R.id.lblHeaderTitle));
        assertEquals("Andes Salud Laboratorios", text(row(list, 0), R.id.lblName));

        // Letter B: only the lab whose name starts with B
        ((Spinner) labs.findViewById(R.id.spLetter)).setSelection(1, false);
        // Waits for the first row to be the B lab, not just for rows, because rows from letter A
        // may still be in the adapter when the count is first non-zero.
        TestService.waitFor(() -> list.getAdapter().getCount() > 0
                && "Biofarma del Plata".equals(text(row(list, 0), R.id.lblName)));
        assertEquals(1, list.getAdapter().getCount());
        View lab = row(list, 0);
        assertEquals("Calle Río de la Plata 320, Buenos Aires", text(lab, R.id.lblAddress));
        assertEquals("contacto@biofarmaplata.example", text(lab, R.id.lblEmail));

        // The click only records the intent, whose lab id extra is checked next.
        list.performItemClick(lab, 0, list.getAdapter().getItemId(0));
        Intent next = shadowOf(labs).getNextStartedActivity();
        assertEquals(LabPagerActivity.class.getName(), next.getComponent().getClassName());
        // The lab id travels as the string "2".
        assertEquals("2", next.getStringExtra(Constants.LAB_PAGER_ACTIVITY_LAB_ID_PARAM));

        LabPagerActivity pager = Robolectric.buildActivity(LabPagerActivity.class, next).setup().get();
        // The pager fills its info after setup returns, so the test waits for the lab name to be
        // set.
        TestService.waitFor(() -> !text(pager, R.id.lblLabName).isEmpty());
        assertEquals("Biofarma del Plata", pager.getPagerFragment().getTitleTextView().getText().toString());
        // Compared after trim, so whitespace around the shown detail text does not matter.
        assertEquals("Medicamentos de venta libre e inhaladores.", text(pager, R.id.lblLabDetail).trim());
        assertEquals("Calle Río de la Plata 320, Buenos Aires", text(pager, R.id.lblLabAddress));
        assertEquals("+54 11 5555-0200", text(pager, R.id.lblLabPhone));
        assertEquals("http://biofarmaplata.example", text(pager, R.id.lblLabWeb));

        // One number: called at once, no list to pick from
        Dialog before = ShadowDialog.getLatestDialog();
        // Lab 2 has a single number.
        pager.findViewById(R.id.lblLabPhone).performClick();
        Intent call = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The scheme-specific part keeps the number as shown, with its spaces and dash.
        assertEquals("+54 11 5555-0200", call.getData().getSchemeSpecificPart());
        // The latest dialog is still the one from before the tap, so no number picker was shown.
        assertEquals(before, ShadowDialog.getLatestDialog());

        // Products tab: the lab's 4 own products and 12 of the generated series
        ListView products = pager.findViewById(R.id.lvProducts);
        TestService.waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        // The 4 own products plus 12 generated ones give 16 rows.
        assertEquals(16, products.getAdapter().getCount());
        assertEquals("Acticilin 500", text(row(products, 0), R.id.lblName));

        // Its view rebuilt, as back from the back stack: the new share button opens the dialog
        TestService.rebuildView(pager.getPagerFragment());
        // Looked up after the rebuild, so this is the new view's button.
        pager.findViewById(R.id.ibtShare).performClick();
        // The dialog type proves the rebuilt button got its click listener.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void infoLinksOpenMapMailBrowserAndTheCallOfTheNumberPicked() throws Exception {
        // Lab 1 has three phone numbers, one e-mail address, coordinates and a web address without
        // a scheme.
        LabPagerActivity pager = openLab("1");

        pager.findViewById(R.id.lblLabAddress).performClick();
        Intent map = shadowOf(pager).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Andes Salud Laboratorios", map.getStringExtra(Constants.MAP_ACTIVITY_TITLE_PARAM));
        assertEquals("Av. Cordillera 1450, Mendoza", map.getStringExtra(Constants.MAP_ACTIVITY_ADDRESS_PARAM));
        // The coordinates travel as strings, exactly as the lab record gives them.
        assertEquals("-32.8895", map.getStringExtra(Constants.MAP_ACTIVITY_LATITUDE_PARAM));
        assertEquals("-68.8458", map.getStringExtra(Constants.MAP_ACTIVITY_LONGITUDE_PARAM));

        pager.findViewById(R.id.lblLabEmail).performClick();
        // Mail is started through a chooser, so chosen unwraps the intent it offers.
        Intent mail = chosen(shadowOf(pager).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("info@andessalud.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Information request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Two addresses joined with "|": each one is its own recipient
        LabPagerActivity twoMails = openLab("6");
        twoMails.findViewById(R.id.lblLabEmail).performClick();
        Intent mailTwo = chosen(shadowOf(twoMails).getNextStartedActivity());
        // Lab 6 stores both addresses joined by "|", which are sent as "info@…,ventas@…";
        // splitting MailTo's To on commas gives the two recipients.
        assertArrayEquals(new String[]{"info@quimifarsur.example", "ventas@quimifarsur.example"},
                MailTo.parse(mailTwo.getData().toString()).getTo().split(","));

        // A web address without a scheme gets http://
        pager.findViewById(R.id.lblLabWeb).performClick();
        // The web link is also started through a chooser.
        Intent web = chosen(shadowOf(pager).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.andessalud.example", web.getData().toString());

        // Three numbers: a dialog lists them and the one tapped is called
        pager.findViewById(R.id.lblLabPhone).performClick();
        // A null here shows no call was started yet; the number picker appears instead.
        assertNull(shadowOf(pager).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView phones = dialog.findViewById(R.id.lvPhones);
        assertEquals(3, phones.getAdapter().getCount());
        assertEquals("+54 261 555-0101", phones.getAdapter().getItem(0));
        // Tapping row 1 picks the second of the three numbers.
        phones.performItemClick(row(phones, 1), 1, phones.getAdapter().getItemId(1));
        // Runs work the tap posted to the main looper, so the dialog has been dismissed and the
        // call started before the checks below.
        ShadowLooper.idleMainLooper();
        assertEquals(false, dialog.isShowing());
        Intent call = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        // The called number is the one at index 1, "+54 261 555-0102".
        assertEquals("+54 261 555-0102", call.getData().getSchemeSpecificPart());
    }

    // Once CALL_PHONE is granted, the call the user asked for goes on
    @Test
    public void callGoesOnOnceThePermissionIsGranted() throws Exception {
        // Denying overrides the grant from setUp, so the phone tap has to ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        LabPagerActivity pager = openLab("2");

        // The app explains why it asks, then asks for CALL_PHONE
        pager.findViewById(R.id.lblLabPhone).performClick();
        // The positive button of the rationale alert leads on to the permission request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Holds the request code and permissions needed to answer the request by hand below.
        ShadowActivity.PermissionsRequest request = shadowOf(pager).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started intent; it is read off here so
        // the next read returns the call.
        shadowOf(pager).getNextStartedActivity(); // the system's permission screen

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is delivered by hand, after the shadow grant, as the system would report it.
        pager.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(pager).getNextStartedActivity();
        // Comparing against a null-safe expression makes a missing call fail as an assertion
        // rather than a NullPointerException.
        assertEquals(Intent.ACTION_CALL, call != null ? call.getAction() : null);
    }

    /** The lab pager as LabsActivity starts it, once the lab's info is shown. */
    private static LabPagerActivity openLab(String labId) throws Exception {
        // The intent names LabPagerActivity explicitly, as LabsActivity would when starting it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LabPagerActivity.class);
        intent.putExtra(Constants.LAB_PAGER_ACTIVITY_LAB_ID_PARAM, labId);
        LabPagerActivity pager = Robolectric.buildActivity(LabPagerActivity.class, intent).setup().get();
        // Returning only after the lab name is filled lets callers tap the info entries at once.
        TestService.waitFor(() -> !text(pager, R.id.lblLabName).isEmpty());
        return pager;
    }

    /** The intent offered by a chooser. */
    private static Intent chosen(Intent chooser) {
        // Fails if the started intent is not a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // EXTRA_INTENT holds the intent the chooser offers to the apps it lists.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void labInfoShowsItsLabWhenItsViewIsBuiltAgainOrItIsReloadedBeforeItsViews() throws Exception {
        Intent intent = new Intent().putExtra(Constants.LAB_PAGER_ACTIVITY_LAB_ID_PARAM, "2");
        LabPagerActivity pager = Robolectric.buildActivity(LabPagerActivity.class, intent).setup().get();
        // The info fragment is taken from the pager so that its view can be rebuilt in place.
        LabInfoFragment info = fragment(pager, LabInfoFragment.class);
        TestService.waitFor(() -> "Biofarma del Plata".equals(text(info.getView(), R.id.lblLabName)));
        TestService.rebuildView(info);
        // The rebuilt view shows the lab at once, with no wait after the rebuild.
        assertEquals("Biofarma del Plata", text(info.getView(), R.id.lblLabName));
        LabInfoFragment reloaded = LabInfoFragment.newInstance("2");
        // The fragment made for lab "2" is switched to "1" before it has views, so the title
        // awaited next is Andes Salud Laboratorios.
        reloaded.reload("1");
        TestService.addAndWaitForTitle(pager, reloaded, "Andes Salud Laboratorios");
    }
}
