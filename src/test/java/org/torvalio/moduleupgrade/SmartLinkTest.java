/*
 * Robolectric tests of the SmartLink path against the WifiModule process, which decodes the
 * ESP-Touch lengths and answers only when it hears HomeNet with secret123. One test expects the
 * module to be found, upgraded to its AWS image and the password kept for the next visit; the
 * other sends a wrong password and expects a failure toast with the version unchanged.
 */
package org.torvalio.moduleupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.torvalio.moduleupgrade.AppDriver.click;
import static org.torvalio.moduleupgrade.AppDriver.next;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.torvalio.moduleupgrade.Activity.MainActivity;

/** SmartLink (ESP-Touch) finds the module, then upgrades it. */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkTest {
    private Process module;

    @After
    public void stop() {
        AppDriver.stop(module);
    }

    private Activity openSmartLink() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btn_smart_link);
        return next(main);
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void findsTheModuleSavesTheNetworkAndUpgradesIt() throws Exception {
        module = AppDriver.module("ESPAWS_1.0.0", "HomeNet", "secret123");
        // The module runs an ESPAWS version, so the app has to choose the AWS image for this
        // company.
        MyApplication.Module_Company = 2;
        AppDriver.wifi("HomeNet", "aa:bb:cc:dd:ee:ff");
        Activity smartLink = openSmartLink();
        // The SSID field is filled in from the Wi-Fi set just above.
        assertEquals("HomeNet", field(smartLink, R.id.edit_ssid).getText().toString());
        field(smartLink, R.id.edit_pwd).setText("secret123");

        click(smartLink, R.id.btn_search_upgrade);
        String success = smartLink.getString(R.string.module_upgrade_success);
        // Allows time for the search and the download together.
        AppDriver.waitFor("the upgrade", 60000, () -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast(smartLink.getString(R.string.loading)));
        assertEquals("version:ESPAWS_1.0.2", AppDriver.moduleVersion());

        // A fresh SmartLink screen shows the password, so the app stored it after the search.
        assertEquals("secret123", field(openSmartLink(), R.id.edit_pwd).getText().toString());
    }

    @Test
    public void aWrongPasswordFindsNoModule() throws Exception {
        module = AppDriver.module("ESP150_1.0.0", "HomeNet", "secret123");
        AppDriver.wifi("HomeNet", "aa:bb:cc:dd:ee:ff");
        Activity smartLink = openSmartLink();
        field(smartLink, R.id.edit_pwd).setText("wrong");

        click(smartLink, R.id.btn_search_upgrade);
        String failed = smartLink.getString(R.string.wifi_search_failed);
        // The module logs "cannot join" and never answers, so the search ends only after
        // EsptouchTask's 58-second timeout.
        AppDriver.waitFor("the search to end", 90000, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // Still the old version: no upgrade command reached the module.
        assertEquals("version:ESP150_1.0.0", AppDriver.moduleVersion());
    }
}
