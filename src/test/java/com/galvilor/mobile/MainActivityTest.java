/*
 * Launches the settings activity through its full start-up, then checks that every listed control
 * exists and that, with nothing saved, the licence status shows the not-activated text.
 */
package com.galvilor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithEveryControlAndNoLicence() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A missing id makes findViewById return null, so the check fails on that control.
        int[] ids = {R.id.licenseKey, R.id.serverUrl, R.id.licenseStatus, R.id.serviceStatus,
                R.id.usageStatus, R.id.privacyText, R.id.providerText, R.id.fallbackLanguage,
                R.id.translationEngine, R.id.activateButton, R.id.deactivateButton,
                R.id.openAccessibilityButton, R.id.autoOutgoingSwitch, R.id.followCustomerSwitch,
                R.id.customLanguageGroup, R.id.customLanguage, R.id.outgoingLanguageHint};
        for (int id : ids) assertNotNull(activity.findViewById(id));
        assertEquals("尚未激活",
                ((TextView) activity.findViewById(R.id.licenseStatus)).getText().toString());
    }
}
