/*
 * Tests WebViewActivity, which reads the connection string from the "paramstr" extra. A three-part
 * http string loads the page with agent and code as query parameters and JavaScript on, and back
 * then opens LogoActivity. Anything else loads nothing and opens the scanner.
 */
package net.calravo.calravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Builds the activity with the connection string in its launching intent, as the other screens
     * pass it.
     */
    private static WebViewActivity open(String connectionString) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("paramstr", connectionString);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void loadsOperatorPageAndBackOpensStartScreen() {
        WebViewActivity activity = open(LogoActivityTest.CODE);
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("http://h/askme/operatormobile.php?agent=7&code=c", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        activity.onBackPressed();
        assertEquals(LogoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fewerPartsOrNoWebAddressOpensScanner() {
        // One string has only two parts; the other has three parts but no http address.
        for (String connectionString : new String[] {"http://h/askme/operatormobile.php~7", "ftp://h/askme~7~c"}) {
            WebViewActivity activity = open(connectionString);
            // A null last-loaded URL shows that nothing was loaded into the WebView.
            assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
            assertEquals(BarcodescannerActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
