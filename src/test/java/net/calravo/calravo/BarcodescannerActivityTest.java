/*
 * Tests BarcodescannerActivity with a fake scanner app registered in Robolectric's package
 * manager. The scan() helper clicks the scan button and checks that a SCAN intent went out. It
 * then feeds back a result and returns the activity started after it, or null. stored() reads the
 * connection string back from the "askmesettings" preferences, so each test checks both what
 * opened and what was saved.
 */
package net.calravo.calravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BarcodescannerActivityTest {

    private ActivityController<BarcodescannerActivity> controller;
    private ShadowActivity shadow;

    @Before
    public void installScannerApp() {
        // Plays the barcode-scanner app that the integrator looks for.
        Context context = RuntimeEnvironment.getApplication();
        // The fake scanner is registered both as a component and with a filter for the SCAN action
        // in the default category, so the SCAN intent resolves to it.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        // setup() drives the activity through create, start and resume, so the scan button can be
        // clicked.
        controller = Robolectric.buildActivity(BarcodescannerActivity.class).setup();
        shadow = shadowOf(controller.get());
    }

    private Intent scan(int resultCode, String code) {
        controller.get().findViewById(R.id.button_scan).performClick();
        Intent request = shadow.getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        // A null code sends no data intent, as a cancelled scan does; otherwise the code travels
        // in the SCAN_RESULT extra.
        shadow.receiveResult(request, resultCode, code == null ? null : new Intent().putExtra("SCAN_RESULT", code));
        Intent next = shadow.getNextStartedActivity();
        // This leaves the activity paused, so a second scan in the same test needs
        // controller.resume() first.
        controller.pause();
        return next;
    }

    private static String stored() {
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("askmesettings", Context.MODE_PRIVATE);
        // A null default tells apart a string that was never stored.
        return settings.getString("connectionstring", null);
    }

    @Test
    public void scannedCodeOpensOperatorPageAndIsStored() {
        Intent page = scan(Activity.RESULT_OK, LogoActivityTest.CODE);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(LogoActivityTest.CODE, page.getStringExtra("paramstr"));
        assertEquals(LogoActivityTest.CODE, stored());
    }

    @Test
    public void cancelledScanStoresNothing() {
        // A cancelled scan opens nothing and stores nothing.
        assertNull(scan(Activity.RESULT_CANCELED, null));
        assertNull(stored());
    }

    @Test
    public void laterCancelledScanKeepsStoredCode() {
        scan(Activity.RESULT_OK, LogoActivityTest.CODE);
        controller.resume();
        // This cancelled scan must not overwrite the code stored by the first scan.
        scan(Activity.RESULT_CANCELED, null);
        assertEquals(LogoActivityTest.CODE, stored());
    }

    @Test
    public void codeWithoutAskmeStoresNothing() {
        // A code with an http address but without "askme" is rejected, so nothing opens and
        // nothing is stored.
        assertNull(scan(Activity.RESULT_OK, "http://h/other~7~c"));
        assertNull(stored());
    }

    @Test
    public void resultNotFromIntegratorShowsToast() {
        Intent other = new Intent("other");
        // An unrelated request that returns an empty result must show the "----" toast and start
        // nothing further.
        controller.get().startActivityForResult(other, 1);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals("----", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());
    }
}
