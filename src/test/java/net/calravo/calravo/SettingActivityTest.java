/*
 * Tests SettingActivity. The three alert switches start on, and a change made in one instance is
 * saved by the time it stops, so a fresh instance shows it. The address line shows the part before
 * the first '~' only when the stored connection string has three parts.
 */
package net.calravo.calravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void switchesDefaultOnAndAreSavedOnPause() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        Switch visitor = controller.get().findViewById(R.id.switch_newvisitor);
        assertTrue(visitor.isChecked());
        assertTrue(((Switch) controller.get().findViewById(R.id.switch_newmessage)).isChecked());
        visitor.setChecked(false);
        // Ending the first instance before building a second one makes the second read the saved
        // values rather than shared view state.
        controller.pause().stop().destroy();

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.switch_newvisitor)).isChecked());
        // A switch left untouched stays on after the reload.
        assertTrue(((Switch) again.findViewById(R.id.switch_newrequest)).isChecked());
    }

    @Test
    public void addressShownOnlyForThreeParts() {
        LogoActivityTest.store(LogoActivityTest.CODE);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // For CODE the address part before the first '~' is shown.
        assertEquals("http://h/askme/operatormobile.php", ((TextView) activity.findViewById(R.id.textView_test)).getText().toString());

        // With only two '~' parts, the address text must be empty.
        LogoActivityTest.store("http://h/askme/operatormobile.php~7");
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("", ((TextView) activity.findViewById(R.id.textView_test)).getText().toString());
    }
}
