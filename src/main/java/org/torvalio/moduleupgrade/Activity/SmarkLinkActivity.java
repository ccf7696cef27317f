/*
 * Connects a device to the phone's current Wi-Fi network through an Esptouch task, then asks the
 * device for its firmware version over UDP. If the app's bundled module is newer, it serves that
 * module over HTTP and tells the device to download it. Pressing the search button runs
 * EsptouchAsyncTask2. On success, a background thread sends "version:?", parses the reply and
 * posts a message to the main-thread handler, which starts UpgradeAsynsTask. That task starts or
 * reuses the HTTP server, sends an "upgrade:" URL through the shared UDPSocketClient, shows a
 * toast for the reply and finishes the activity.
 */
package org.torvalio.moduleupgrade.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.torvalio.moduleupgrade.AndroidHttpServer;
import org.torvalio.moduleupgrade.LoginProgressDialog;
import org.torvalio.moduleupgrade.MyApplication;
import org.torvalio.moduleupgrade.R;
import org.torvalio.moduleupgrade.esptouch.EsptouchTask;
import org.torvalio.moduleupgrade.esptouch.IEsptouchResult;
import org.torvalio.moduleupgrade.esptouch.upd.UDPSocketClient;
import org.torvalio.moduleupgrade.esptouch.util.EspWifiAdminSimple;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SmarkLinkActivity extends AppCompatActivity {
    private final String TAG = "=====" + this.getClass().getSimpleName() + "===== ";

    private static final int HANDLER_CHECK_VERSION = 50;
    /**
     * Message codes posted by the version-check thread; the handler switch acts on just these two.
     */
    private static final int HANDLER_NEED_UPGRADE = 51;
    private static final int HANDLER_NO_NEED_UPGRADE = 52;
    private static final int CODE_CHANGE_WIFI = 0x56;

    @ViewInject(R.id.edit_ssid)
    private EditText edit_ssid;
    @ViewInject(R.id.edit_pwd)
    private EditText edit_pwd;

    /**
     * Created in onCreate with the no-argument constructor, so it handles messages on the main
     * thread, where the progress dialog and AsyncTask must be started.
     */
    private Handler handler = null;
    /**
     * Address of the provisioned device, written by the version-check thread.
     */
    private String IP = "";
    private LoginProgressDialog mSearchDialog = null;
    private AndroidHttpServer androidHttpServer = null;
    /**
     * The one instance carries both the version query and the upgrade command.
     */
    private UDPSocketClient udpSocketClient = null;
    /**
     * Holds the SSID and password from the last successful provisioning, private to this activity.
     */
    private SharedPreferences preferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smarklink);
        x.view().inject(this);
        getSupportActionBar().setTitle(R.string.activity_title_smartLink);

        edit_ssid.setText(new EspWifiAdminSimple(SmarkLinkActivity.this).getWifiConnectedSsid());
        preferences = getPreferences(MODE_PRIVATE);
        // The saved password is refilled only when the connected SSID equals the saved one: saved
        // "home" and connected "home" fills it, any other network leaves it blank.
        if (edit_ssid.getText().toString().trim().equals(preferences.getString("ssid", "")))
            edit_pwd.setText(preferences.getString("pwd", ""));

        udpSocketClient = new UDPSocketClient();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_NEED_UPGRADE:
                        //进入升级模块
                        UpgradeAsynsTask asynsTask = new UpgradeAsynsTask();
                        // Called directly on the main thread so the progress dialog appears before
                        // the background work starts; the value 100 is not read.
                        asynsTask.onProgressUpdate(100);
                        // params[0] is the device IP taken from the reply, and params[1] is the
                        // bundled module name, used as the URL path.
                        asynsTask.execute(msg.getData().getString("ip"), msg.getData().getString("module"));
                        Log.i(TAG, "HANDLER_NEED_UPGRADE");
                        break;
                    case HANDLER_NO_NEED_UPGRADE:
                        Log.i(TAG, "HANDLER_NO_NEED_UPGRADE");
                        break;
                }
            }
        };
    }


    @Event(type = View.OnClickListener.class, value = R.id.btn_search_upgrade)
    private void search_n_upgrade(View view) {
        // The BSSID of the current connection goes with the trimmed SSID and password as the three
        // task parameters.
        String apBssid = new EspWifiAdminSimple(this).getWifiConnectedBssid();
        new EsptouchAsyncTask2().
                execute(edit_ssid.getText().toString().trim(), apBssid, edit_pwd.getText().toString().trim());

    }

    /**
     * 判断是否需要升级
     *
     * @param version_assets
     * @param version
     * @return true:需要升级 false:无需升级
     */
    private boolean is_need_upgrade(String version_assets, String version) {
        // Drops the first seven characters of each string and compares the rest as text, so
        // "abcdefg1.2" against "abcdefg1.1" returns true, while "1.10" sorts below "1.9"; strings
        // shorter than seven characters throw.
        return version_assets.substring(7).compareTo(version.substring(7)) > 0;
    }

    /**
     * UDP回调
     */
    private String CheckUDPCallback(byte[] data, String ip) {
        String callback = null;
        int tryMax = 5;
        for (int i = 0; i < tryMax; i++) {
            // Up to 5 receive attempts on the module's UDP port. The socket is closed whatever the
            // outcome, and null is returned if every attempt fails.
            callback = udpSocketClient.receive(data, ip, MyApplication.RoomBa_Port_UDPClient, this);
            if (null != callback) {
                break;
            }
        }
        udpSocketClient.close();
        return callback;
    }

    private String IPIntToString(int ipInt) {
        if (ipInt != 0) {
            return (ipInt & 0xFF) + "." + ((ipInt >> 8) & 0xFF) + "." + ((ipInt >> 16) & 0xFF) + "." + (ipInt >> 24 & 0xFF);
        }
        // Zero, reported when no address is assigned, gives an empty string.
        return "";
    }

    /**
     * 创建网络服务器
     */
    private void createMobileServer() {
        try {
            // Reuses the application-wide server so only one instance listens on Module_Port. An
            // IOException is only logged, and the caller still sends the URL.
            if (MyApplication.androidHttpServer != null) {
                androidHttpServer = MyApplication.androidHttpServer;
            } else {
                androidHttpServer = new AndroidHttpServer(this, MyApplication.localIp, MyApplication.Module_Port);
            }

            androidHttpServer.start();
            // Stored so later upgrades reuse this server rather than opening the port again.
            MyApplication.androidHttpServer = androidHttpServer;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Takes the device IP and module name, and returns the device's text reply to the upgrade
     * command.
     */
    private class UpgradeAsynsTask extends AsyncTask<String, Integer, String> {

        private LoginProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (progressDialog == null) {
                progressDialog = new LoginProgressDialog(SmarkLinkActivity.this, null, null, true);
            }
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            createMobileServer();

            String data_str = "upgrade:http://" + MyApplication.localIp + ":" + MyApplication.Module_Port + "/" + params[1] + "\n";
            Log.e(TAG, data_str);
            return udpSocketClient.update(data_str.getBytes(), params[0], MyApplication.RoomBa_Port_UDPClient, SmarkLinkActivity.this);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(TAG, "result :" + result);
            // Success is tested first: "upgrade:ok" anywhere, in any case. Replies starting with
            // upgrade:F, P, p or e count as failure, and an empty reply as a timeout. Any other
            // reply shows no toast.
            if (result.toLowerCase().contains("upgrade:ok")) {
                Toast.makeText(SmarkLinkActivity.this, getResources().getText(R.string.module_upgrade_success).toString(), Toast.LENGTH_SHORT).show();
            } else if (result.indexOf("upgrade:F") == 0 || result.indexOf("upgrade:P") == 0 || result.indexOf("upgrade:p") == 0 || result.indexOf("upgrade:e") == 0) {
                Toast.makeText(SmarkLinkActivity.this, getResources().getText(R.string.module_upgrade_failed).toString(), Toast.LENGTH_LONG).show();
            } else if (result.length() == 0) {
                Toast.makeText(SmarkLinkActivity.this, getResources().getText(R.string.module_upgrade_outtime).toString(), Toast.LENGTH_LONG).show();
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            // The activity closes whatever the outcome, so each upgrade needs a fresh launch.
            SmarkLinkActivity.this.finish();
        }
    }

    /**
     * Parameters are SSID, BSSID and password, in that order; the result is null when the task was
     * interrupted before it started.
     */
    public class EsptouchAsyncTask2 extends AsyncTask<String, Void, IEsptouchResult> {

        private EsptouchTask mEsptouchTask = null;
        /**
         * Set by the dialog's dismiss listener; a cancelable dialog lets the user stop the search.
         */
        private boolean mInterrupt = false;
        private String password;

        @Override
        protected void onPreExecute() {
            Log.d("vivid", "搜索准备！");
            mSearchDialog = new LoginProgressDialog(SmarkLinkActivity.this, "");
            mSearchDialog.setIndeterminate(false);
            mSearchDialog.setCancelable(true);
            mSearchDialog.show();
            // Dismissing the dialog also interrupts a running EsptouchTask, so executeForResult
            // can return early.
            mSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface view) {
                    mInterrupt = true;
                    if (mEsptouchTask != null) {
                        Log.d("vivid", "搜索中断！");
                        mEsptouchTask.interrupt();
                    }
                }

            });
        }

        @Override
        protected IEsptouchResult doInBackground(String... params) {

            IEsptouchResult result = null;
            // If the dialog was already dismissed, no task is created and null is returned.
            if (!mInterrupt) {
                Log.d("vivid", "搜索中！");
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                password = apPassword;
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, SmarkLinkActivity.this);

                result = mEsptouchTask.executeForResult();
            }
            return result;

        }

        @Override
        protected void onPostExecute(final IEsptouchResult result) {
            mSearchDialog.dismiss();

            // Credentials are saved and the version check starts only if the task was not
            // interrupted or cancelled and it succeeded.
            if (!mInterrupt) {
                if (!result.isCancelled()) {
                    if (result.isSuc()) {
                        // The trimmed values stored here are what onCreate compares on the next
                        // launch.
                        preferences.edit().putString("ssid", edit_ssid.getText().toString().trim())
                                .putString("pwd", edit_pwd.getText().toString().trim()).apply();
                        Log.d(TAG, result.getInetAddress().getHostAddress());
                        Toast.makeText(SmarkLinkActivity.this, getResources().getText(R.string.loading), Toast.LENGTH_SHORT).show();

                        // The UDP query blocks, so it runs off the main thread and reports back
                        // only through the handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                IP = result.getInetAddress().getHostAddress();
                                assert getApplicationContext().getSystemService(Context.WIFI_SERVICE) != null;
                                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                String ip_app = IPIntToString(wifiInfo.getIpAddress());
                                // Must be set before an upgrade starts, because createMobileServer
                                // and the upgrade URL both read it.
                                MyApplication.localIp = ip_app;        //获取app端ip

                                byte[] cmd = "version:?\n".getBytes();
                                // Appends a zero byte after the command: the 10 bytes of
                                // "version:?\n" become an 11-byte array ending in 0.
                                byte[] _cmd = new byte[cmd.length + 1];
                                System.arraycopy(cmd, 0, _cmd, 0, cmd.length);
                                _cmd[cmd.length] = 0;
                                // Null means all receive attempts failed, and then no message is
                                // posted.
                                String string = CheckUDPCallback(_cmd, IP);
                                if (string != null) {
                                    // The version is the text between the first ':' and the first
                                    // ',', or the first newline when there is no comma.
                                    String version = string.contains(",") ?
                                            string.substring(string.indexOf(":") + 1, string.indexOf(",")) :
                                            string.substring(string.indexOf(":") + 1, string.indexOf("\n"));
                                    String ip_roomba = string.substring(string.indexOf("/") + 2, string.length());
                                    // Characters 3 to 5 of the version, lowercased, select the
                                    // module; a version "ABCAWS01" gives "aws".
                                    String type_roomba = version.substring(3, 6).toLowerCase();
                                    Message m = handler.obtainMessage();
                                    // Any type other than these four leaves m.what at 0, which the
                                    // handler ignores.
                                    switch (type_roomba) {
                                        case "aws":
                                            if (is_need_upgrade(MyApplication.Module_Version_AWS, version)) {
                                                m.what = HANDLER_NEED_UPGRADE;
                                                Bundle bundle = new Bundle();
                                                bundle.putString("ip", ip_roomba);
                                                // The bundled version string doubles as the file
                                                // path the device downloads.
                                                bundle.putString("module", MyApplication.Module_Version_AWS);
                                                m.setData(bundle);
                                            } else {
                                                m.what = HANDLER_NO_NEED_UPGRADE;
                                            }
                                            break;

                                        case "200":
                                        case "150":
                                        case "140":
                                            if (is_need_upgrade(MyApplication.Module_Version_Normal, version)) {
                                                m.what = HANDLER_NEED_UPGRADE;
                                                Bundle bundle = new Bundle();
                                                bundle.putString("ip", ip_roomba);
                                                bundle.putString("module", MyApplication.Module_Version_Normal);
                                                m.setData(bundle);
                                            } else {
                                                m.what = HANDLER_NO_NEED_UPGRADE;
                                            }
                                            break;

                                    }
                                    // Hands the decision to the main-thread handler, which starts
                                    // the upgrade task.
                                    handler.sendMessage(m);
                                }
                            }
                        }).start();

                    } else {
                        Log.d("vivid", "搜索失败！");
                        // A non-cancelled result that did not succeed only shows a toast; nothing
                        // is saved.
                        Toast.makeText(SmarkLinkActivity.this, getResources().getText(R.string.wifi_search_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }
}
