/*
 * Holds app-wide constants and shared state in static fields, which the activities and the HTTP
 * server read and write directly. Starts xUtils at launch so its view injection and click events
 * work in the activities.
 */
package org.torvalio.moduleupgrade;

import android.app.Application;

import org.xutils.x;

public class MyApplication extends Application {

    public static final int Module_Port = 8910;
    /**
     * Set by APActivity from the phone's Wi-Fi address before the HTTP server is created.
     */
    public static String localIp = "0.0.0.0";
    public static final int RoomBa_Port_UDPClient = 12002;
    public static String Module_Version_Normal = "0";
    public static String Module_Version_AWS = "0";
    public static final String Module_filenameSuffix = ".bin";
    /**
     * APActivity.check reads only the first entry.
     */
    public static final String[] LIST_AP_NAME = {
            "CLEANBOTVAC_",
            "CLEANBOTVAC_",
            "COAYUBOT_",
            "Proscenic_",
            "blaupunkt_"
    };
    public static final String[] LIST_COMPANY = {
            "Bona",
            "Coayu",
            "Proscenic_International",
            "Proscenic_China",
            "Bluebot"
    };
    /**
     * Index 2 selects "Proscenic_International" until the company list sets another.
     */
    public static int Module_Company = 2;
    public static AndroidHttpServer androidHttpServer = null;

    @Override
    public void onCreate() {
        super.onCreate();

        x.Ext.init(this);
        x.Ext.setDebug(false);
    }

}
