/*
 * Robolectric tests of the access-point upgrade path, each starting the WifiModule process through
 * AppDriver and asking it for its version over UDP at the end, plus a direct HTTP check of the
 * app's firmware server. The @After method destroys the module process and stops the server kept
 * in MyApplication, so the next test can bind the same ports again.
 */
package org.torvalio.moduleupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torvalio.moduleupgrade.AppDriver.click;
import static org.torvalio.moduleupgrade.AppDriver.next;
import static org.torvalio.moduleupgrade.AppDriver.visible;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.torvalio.moduleupgrade.Activity.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Upgrade over the module's access point, and the firmware server. */
@RunWith(RobolectricTestRunner.class)
public class APUpgradeTest {
    private Process module;

    @After
    public void stop() {
        AppDriver.stop(module);
    }

    @Test
    public void upgradesAnOlderModuleAfterTheWifiSettingsRoundTrip() throws Exception {
        module = AppDriver.module("ESP150_1.0.0", "HomeNet", "secret123");
        // A static shared by every test, so each test that needs a company sets it.
        MyApplication.Module_Company = 0;
        // The phone starts on the home network, not on the module's access point, so the first
        // update attempt must fail.
        AppDriver.wifi("HomeNet", "aa:bb:cc:dd:ee:ff");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btn_ap);
        Activity ap = next(main);

        // On another network: the app says so and offers the Wi-Fi settings.
        assertFalse(visible(ap, R.id.btn_wifi_list));
        click(ap, R.id.btn_update);
        assertEquals(ap.getString(R.string.msg_errorWifi), ShadowToast.getTextOfLatestToast());
        assertTrue(visible(ap, R.id.btn_wifi_list));

        click(ap, R.id.btn_wifi_list);
        ShadowActivity.IntentForResult settings = shadowOf(ap).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.intent.getAction());
        // The phone's network changes to an SSID with the module's access-point prefix before the
        // settings result arrives, so the activity finds itself on the module's network when it
        // resumes.
        AppDriver.wifi(MyApplication.LIST_AP_NAME[0] + "5CCF7F", "5c:cf:7f:12:34:56");
        shadowOf(ap).receiveResult(settings.intent, Activity.RESULT_OK, null);

        String success = ap.getString(R.string.module_upgrade_success);
        // waitFor idles the main looper every 20 ms while the module downloads the image from the
        // app's HTTP server.
        AppDriver.waitFor("the upgrade", 30000, () -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ap.isFinishing());
        // AppDriver.wifi sets every connection's address to 127.0.0.1.
        assertEquals("127.0.0.1", MyApplication.localIp);
        // WifiModule takes its new version from the last path segment of the upgrade URL, so 1.0.2
        // shows that the app asked for the ESP150_1.0.2 image and the whole download arrived.
        assertEquals("version:ESP150_1.0.2", AppDriver.moduleVersion());
    }

    @Test
    public void upgradesAtOnceWhenAlreadyOnTheModulesAccessPoint() throws Exception {
        module = AppDriver.module("ESP150_1.0.0", "HomeNet", "secret123");
        MyApplication.Module_Company = 0;
        AppDriver.wifi(MyApplication.LIST_AP_NAME[0] + "5CCF7F", "5c:cf:7f:12:34:56");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.btn_ap);
        Activity ap = next(main);

        click(ap, R.id.btn_update);
        // Already on the access point: the update starts at once and the settings button never
        // appears.
        assertFalse(visible(ap, R.id.btn_wifi_list));
        String success = ap.getString(R.string.module_upgrade_success);
        AppDriver.waitFor("the upgrade", 30000, () -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("version:ESP150_1.0.2", AppDriver.moduleVersion());
    }

    @Test
    public void serverAnswersHeadWithTheSizeAndGetWithTheChosenCompanysFile() throws Exception {
        MyApplication.Module_Company = 4;
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started directly, without an activity, on the port the URL below uses.
        MyApplication.androidHttpServer = new AndroidHttpServer(main, "127.0.0.1", MyApplication.Module_Port);
        MyApplication.androidHttpServer.start();
        byte[] file;
        try (InputStream in = main.getAssets().open("bluebot/ESPAWS_1.0.2_2.bin")) {
            file = in.readAllBytes();
        }
        URL url = new URL("http://127.0.0.1:8910/ESPAWS_1.0.2_2.bin");

        HttpURLConnection head = (HttpURLConnection) url.openConnection();
        head.setRequestMethod("HEAD");
        assertEquals(200, head.getResponseCode());
        // WifiModule compares the bytes it downloads with this size and answers Fail if they
        // differ.
        assertEquals(file.length, head.getContentLengthLong());

        HttpURLConnection get = (HttpURLConnection) url.openConnection();
        try (InputStream in = get.getInputStream()) {
            assertEquals(new String(file), new String(in.readAllBytes()));
        }
        // Together with the comparison above, this shows the file served for company 4 is the one
        // in the bluebot folder.
        assertTrue(new String(file).contains("bluebot"));
    }
}
