/*
 * Checks through the Bridge that the ScreenCaptureProtection plugin sets FLAG_SECURE on the
 * activity's window for the prevent actions and clears it for the allow actions. It also checks
 * the status returned for one further action.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import net.velberio.sosta.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureProtectionTest {

    @Test
    public void preventSetsFlagSecureAndAllowClearsIt() throws Exception {
        Bridge app = new Bridge();
        // An allow call comes first, so the window starts without the flag. Status 1 is what each
        // handled call in this check returns.
        assertEquals(1, app.call("ScreenCaptureProtection", "allowScreenshot").status);
        assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // Screenshots and screen recording share the same flag, so each prevent/allow pair must
        // set and then clear the same bit.
        for (String[] pair : new String[][] {{"preventScreenshot", "allowScreenshot"}, {"preventScreenRecord", "allowScreenRecord"}}) {
            assertEquals(1, app.call("ScreenCaptureProtection", pair[0]).status);
            // The action name serves as the assertion message, so a failure names the pair that
            // broke.
            assertEquals(pair[0], WindowManager.LayoutParams.FLAG_SECURE, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
            assertEquals(1, app.call("ScreenCaptureProtection", pair[1]).status);
            assertEquals(pair[1], 0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        }
        assertEquals(7, app.call("ScreenCaptureProtection", "blockEverything").status);
    }
}
