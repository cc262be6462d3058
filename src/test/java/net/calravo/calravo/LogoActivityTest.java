/*
 * Tests the LogoActivity start screen and holds helpers shared with the other test classes.
 * store() seeds the "askmesettings" preferences with a connection string and alert keys set to
 * false. tapStartScreen() builds the activity, clears earlier service starts and clicks the first
 * view of the layout. A valid stored code must start the Askmealerts service and open
 * WebViewActivity with the alert flags. A missing or address-less code must open the scanner
 * instead.
 */
package net.calravo.calravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

    /**
     * The three '~' parts are the page address, agent 7 and code c; WebViewActivityTest expects
     * them to become ?agent=7&code=c.
     */
    static final String CODE = "http://h/askme/operatormobile.php~7~c";

    static void store(String connectionString, String... switchedOff) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("askmesettings", Context.MODE_PRIVATE).edit();
        // Each key named here is stored as false; keys that are not named stay absent, so they
        // fall back to the reader's default.
        for (String key : switchedOff) {
            editor.putBoolean(key, false);
        }
        // commit() writes synchronously, so the activity or service built next reads the new
        // values. Putting null for a string removes the key.
        editor.putString("connectionstring", connectionString).commit();
    }

    private ShadowActivity tapStartScreen() {
        LogoActivity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // Clears any service starts from setup, so getNextStartedService sees only what the tap
        // caused.
        shadowOf(app).clearStartedServices();
        // The first child of android.R.id.content is the inflated layout root, and its first child
        // is the view being tapped.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(0).performClick();
        return shadowOf(activity);
    }

    @Test
    public void startScreenShowsVersionAndBackFinishes() {
        LogoActivity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertEquals("v.1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapWithStoredCodeStartsAlertsAndOpensOperatorPage() {
        store(CODE, "isnewrequest");
        ShadowActivity activity = tapStartScreen();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Askmealerts.class.getName(), service.getComponent().getClassName());
        Intent page = activity.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(CODE, page.getStringExtra("paramstr"));
        // Unstored switches read as on, while "isnewrequest" is off because store() set it to
        // false.
        assertTrue(page.getBooleanExtra("isnewvisiter", false));
        assertFalse(page.getBooleanExtra("isnewrequest", true));
        assertTrue(page.getBooleanExtra("isnewmessage", false));
    }

    @Test
    public void tapWithoutValidCodeOpensScanner() {
        // Both a missing string and one without an http address must open the scanner without
        // starting the service.
        for (String stored : new String[] {null, "askme~7~c"}) {
            store(stored);
            ShadowActivity activity = tapStartScreen();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            assertEquals(BarcodescannerActivity.class.getName(),
                    activity.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void menuOpensSettingsAndScanner() {
        LogoActivity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadow.clickMenuItem(R.id.action_settings));
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadow.clickMenuItem(R.id.action_connect));
        assertEquals(BarcodescannerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
