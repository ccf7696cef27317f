/*
 * Upgrades the firmware of a module that the phone reaches through the module's own Wi-Fi access
 * point. Pressing update checks the current Wi-Fi, or sends the user to the Wi-Fi settings first;
 * onActivityResult then broadcasts a version query over UDP from a worker thread. The reply's
 * version is compared with the bundled version in MyApplication, and a message is posted to the
 * main-thread handler. For a newer bundled version, the handler starts UpgradeAsynsTask, which
 * starts the phone's HTTP server and sends the module an upgrade command pointing at it. The task
 * then shows the outcome and closes the screen.
 */
package org.torvalio.moduleupgrade.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;

import org.torvalio.moduleupgrade.AndroidHttpServer;
import org.torvalio.moduleupgrade.LoginProgressDialog;
import org.torvalio.moduleupgrade.MyApplication;
import org.torvalio.moduleupgrade.R;
import org.torvalio.moduleupgrade.esptouch.upd.UDPSocketClient;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class APActivity extends AppCompatActivity {
    /**
     * Handler message codes and the settings request code. The handler acts only on 51 and 52. Any
     * other what value is ignored, such as the default 0 left on a message whose module type
     * matched no case.
     */
    private static final int HANDLER_CHECK_VERSION = 50;
    private static final int HANDLER_NEED_UPGRADE = 51;
    private static final int HANDLER_NO_NEED_UPGRADE = 52;
    private static final int CODE_CHANGE_WIFI = 86;
    private final String TAG = "=====" + getClass().getSimpleName() + "===== ";
    @ViewInject(R.id.btn_wifi_list)
    private Button _btn_wifi_list;
    private Handler handler = null;
    private String ip = null;
    private AndroidHttpServer androidHttpServer = null;
    private UDPSocketClient udpSocketClient = null;

    @Override
    @SuppressLint("HandlerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap);
        x.view().inject(this);
        getSupportActionBar().setTitle(R.string.activity_title_ap);

        // One client is shared by the version query in CheckUDPCallback and the upgrade command in
        // UpgradeAsynsTask.
        udpSocketClient = new UDPSocketClient();

        // Created in onCreate on the main thread, so handleMessage runs there. That lets the
        // worker thread hand results back and lets the AsyncTask be started from the UI thread, as
        // AsyncTask requires.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_NEED_UPGRADE:
                        UpgradeAsynsTask task = new UpgradeAsynsTask();
                        // Called directly, not through publishProgress, to show the progress
                        // dialog on the main thread before the task starts; onPreExecute is empty
                        // and the value 100 is not read.
                        task.onProgressUpdate(100);
                        // params[0] is the module's address and params[1] the bundled file name
                        // that doInBackground puts into the download URL.
                        task.execute(msg.getData().getString("ip"), msg.getData().getString("module"));
                        Log.i(TAG, "HANDLER_NEED_UPGRADE");
                        break;
                    case HANDLER_NO_NEED_UPGRADE:
                        Log.i(TAG, "HANDLER_NO_NEED_UPGRADE");
                        break;
                }
            }
        };
    }

    /**
     * Compares lexicographically from index 7 on, so both strings need at least 7 characters or
     * substring throws. Being a string compare, "...-9" ranks above "...-10" because '9' > '1'.
     */
    private boolean is_need_upgrade(String version_assets, String version) {
        return version_assets.substring(7).compareTo(version.substring(7)) > 0;
    }

    @Event(type = View.OnClickListener.class, value = R.id.btn_update)
    private void update(View view) {
        // The Wi-Fi settings button is shown only while the phone is not on the device's access
        // point. On it, the version check starts at once, as on the return from the settings.
        if (!check())
            _btn_wifi_list.setVisibility(View.VISIBLE);
        else {
            _btn_wifi_list.setVisibility(View.GONE);
            onActivityResult(CODE_CHANGE_WIFI, RESULT_OK, null);
        }
    }

    @Event(type = View.OnClickListener.class, value = R.id.btn_wifi_list)
    private void to_wifi_list(View view) {
        // The settings screen returns to onActivityResult with CODE_CHANGE_WIFI, where the access
        // point check runs again.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivityForResult(intent, CODE_CHANGE_WIFI);
    }

    /**
     * 判断当前连接的wifi是否包含APName列表中的第一个名称
     */
    private boolean check() {
        // Only the first entry of LIST_AP_NAME is tested, and by substring, so the quotes Android
        // puts around getSSID values do not block a match. A mismatch shows a toast as a side
        // effect; a null WifiManager or an empty name list returns false silently.
        boolean b = false;
        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            String[] apNames = MyApplication.LIST_AP_NAME;
            if (apNames.length > 0) {
                String ap_name = apNames[0];
                if (wifiInfo.getSSID().contains(ap_name))
                    b = true;
                else
                    Toast.makeText(this, getResources().getText(R.string.msg_errorWifi).toString(), Toast.LENGTH_SHORT).show();
            }
        }
        return b;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached from the settings screen and directly from update with a null Intent. Neither
        // resultCode nor data is read, so leaving the settings with Back still runs the check.
        switch (requestCode) {
            case CODE_CHANGE_WIFI:
                boolean check = check();
                if (check) {
                    assert getApplicationContext().getSystemService(Context.WIFI_SERVICE) != null;
                    WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    String ip = IPIntToString(wifiInfo.getIpAddress());
                    // Saved for later: createMobileServer binds the HTTP server to this address,
                    // and the upgrade URL names it as host.
                    MyApplication.localIp = ip;
                    ip = ip.substring(0, ip.lastIndexOf(".")) + ".255";
                    final String finalIp = ip;
                    // The UDP exchange runs off the main thread, where Android forbids network
                    // I/O.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] cmd = "version:[0],?\n".getBytes();
                            // 寻找roomba
                            String string = CheckUDPCallback(cmd, finalIp);
                            // Null means none of the five attempts got a reply; nothing is posted
                            // and no message is shown.
                            if (string != null) {
                                String version = null;
                                // The version is the text after the first ':' up to the first ','
                                // or, with no comma, the first newline. A reply
                                // "version:ABC150XYZ,..." gives "ABC150XYZ", whose characters 3 to
                                // 5 make the type "150".
                                if (string.contains(","))
                                    version = string.substring(string.indexOf(":") + 1, string.indexOf(","));
                                else
                                    version = string.substring(string.indexOf(":") + 1, string.indexOf("\n"));
                                // The address is everything from two characters past the first '/'
                                // to the end of the reply.
                                String ip_roomba = string.substring(string.indexOf("/") + 2, string.length());
                                String type_roomba = version.substring(3, 6).toLowerCase();
                                Message m = handler.obtainMessage();
                                // Types "150" and "200" are compared with the normal bundled
                                // version, and "aws" (any case, after toLowerCase) with the AWS
                                // one. Any other type leaves what at 0, which the handler ignores.
                                switch (type_roomba) {
                                    case "150":
                                    case "200":
                                        if (is_need_upgrade(MyApplication.Module_Version_Normal, version)) {
                                            m.what = HANDLER_NEED_UPGRADE;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ip", ip_roomba);
                                            bundle.putString("module", MyApplication.Module_Version_Normal);
                                            m.setData(bundle);
                                        } else
                                            m.what = HANDLER_NO_NEED_UPGRADE;
                                        break;
                                    case "aws":
                                        if (is_need_upgrade(MyApplication.Module_Version_AWS, version)) {
                                            m.what = HANDLER_NEED_UPGRADE;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("ip", ip_roomba);
                                            bundle.putString("module", MyApplication.Module_Version_AWS);
                                            m.setData(bundle);
                                        } else
                                            m.what = HANDLER_NO_NEED_UPGRADE;
                                        break;
                                }
                                handler.sendMessage(m);
                            }
                        }// run
                    }).start();
                }
                break;
        }
    }

    private String CheckUDPCallback(byte[] data, String ip) {
        String str = null;
        // Calls receive up to five times and keeps the first non-null reply. The client is closed
        // after the loop whether or not a reply arrived.
        for (int i = 0; i < 5; i++) {
            // 最多发送5次，收到回复即停止
            str = udpSocketClient.receive(data, ip, MyApplication.RoomBa_Port_UDPClient, this);
            if (str != null) {
                break;
            }
        }
        udpSocketClient.close();

        return str;
    }

    //convert int ip to string like 192.168.0.110
    private String IPIntToString(final int i) {
        return i != 0 ? (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF) : "";
    }

    /**
     * 创建移动端服务器
     */
    private void createMobileServer() {
        try {
            // Reuses the server kept in MyApplication, so its asset folder is the one chosen when
            // it was first built. start is called every time. An IOException is only printed, and
            // the upgrade command is still sent afterwards.
            if (MyApplication.androidHttpServer != null)
                androidHttpServer = MyApplication.androidHttpServer;
            else
                androidHttpServer = new AndroidHttpServer(this, MyApplication.localIp, MyApplication.Module_Port);
            androidHttpServer.start();
            MyApplication.androidHttpServer = androidHttpServer;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 模组升级为异步任务
     */
    private class UpgradeAsynsTask extends AsyncTask<String, Integer, String> {
        /**
         * Created lazily by onProgressUpdate and cleared in onPostExecute, so a task shows at most
         * one dialog.
         */
        private LoginProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (progressDialog == null)
                progressDialog = new LoginProgressDialog(APActivity.this, null, null, true);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            createMobileServer();

            String data_str = "upgrade:" + "http://" + MyApplication.localIp + ":" + MyApplication.Module_Port + "/" + params[1] + "\n";
            Log.e(TAG, data_str);
            // Returns the module's reply text, which onPostExecute sorts into success, failure or
            // timeout.
            return udpSocketClient.update(data_str.getBytes(), params[0], MyApplication.RoomBa_Port_UDPClient, APActivity.this);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e(TAG, "result :" + result);
            // "upgrade:ok" in any case counts as success. A reply starting "upgrade:" plus F, P, p
            // or e counts as failure, and an empty one as a timeout. Any other reply shows no
            // toast.
            if (result.toLowerCase().contains("upgrade:ok")) {
                Toast.makeText(APActivity.this, getResources().getText(R.string.module_upgrade_success).toString(), Toast.LENGTH_SHORT).show();
            } else if (result.indexOf("upgrade:F") == 0 || result.indexOf("upgrade:P") == 0 || result.indexOf("upgrade:p") == 0 || result.indexOf("upgrade:e") == 0) {
                Toast.makeText(APActivity.this, getResources().getText(R.string.module_upgrade_failed).toString(), Toast.LENGTH_LONG).show();
            } else if (result.length() == 0) {
                Toast.makeText(APActivity.this, getResources().getText(R.string.module_upgrade_outtime).toString(), Toast.LENGTH_LONG).show();
            }
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;

            // The screen closes after every outcome, once the dialog is gone.
            finish();
        }
    }
}
