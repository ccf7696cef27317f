package org.torvalio.moduleupgrade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would under Robolectric, with the phone's Wi-Fi at 127.0.0.1 and the
 * module stand-in (stubs/WifiModule.java) as a process of its own.
 */
class AppDriver {

    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the given one started last, started in its turn. */
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("an activity was started", intent != null);
        return start(intent);
    }

    /** xUtils drops a click that comes within 300 ms of the one before. */
    static void click(Activity activity, int id) throws InterruptedException {
        Thread.sleep(350);
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    static void wifi(String ssid, String bssid) throws IOException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Starts the module stand-in as the README does and waits until it listens. */
    static Process module(String version, String ssid, String password) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "stubs/WifiModule.java", version, ssid, password)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        assertTrue("module started: " + line, line != null && line.startsWith("module "));
        Thread printer = new Thread(() -> out.lines().forEach(l -> System.out.println("[module] " + l)));
        printer.setDaemon(true);
        printer.start();
        return process;
    }

    /** Asks the module for its version, as the app does. */
    static String moduleVersion() throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            byte[] query = "version:?\n".getBytes();
            socket.send(new DatagramPacket(query, query.length, InetAddress.getLoopbackAddress(), 12002));
            DatagramPacket answer = new DatagramPacket(new byte[256], 256);
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength()).trim();
        }
    }

    /** Stops the firmware server the app keeps, so that the next test's app binds it anew. */
    static void stop(Process module) {
        if (module != null)
            module.destroy();
        if (MyApplication.androidHttpServer != null)
            MyApplication.androidHttpServer.stop();
        MyApplication.androidHttpServer = null;
    }
}
