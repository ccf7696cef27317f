/*
 * Finds which firmware images the chosen company's asset folder holds and stores their version
 * strings in MyApplication, for APActivity to compare against the module. Its buttons open the
 * SmartLink screen or the access point upgrade screen.
 */
package org.torvalio.moduleupgrade.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.Arrays;

import org.torvalio.moduleupgrade.MyApplication;
import org.torvalio.moduleupgrade.R;
import org.xutils.view.annotation.Event;
import org.xutils.x;

public class MainActivity extends AppCompatActivity {
    private final String TAG = "=====" + getClass().getSimpleName() + "===== ";
    private String path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        x.view().inject(this);
        getSupportActionBar().setTitle(R.string.activity_title_main);

        path = MyApplication.LIST_COMPANY[MyApplication.Module_Company].toLowerCase();
        // Names containing "150" are taken as the normal module image and names containing "AWS"
        // as the AWS one. Each stays "0" when no asset matches.
        MyApplication.Module_Version_Normal = findTargetFiles(this, "150", MyApplication.Module_filenameSuffix, path);
        MyApplication.Module_Version_AWS = findTargetFiles(this, "AWS", MyApplication.Module_filenameSuffix, path);
        Log.i(TAG, "Module_Version_Normal = " + MyApplication.Module_Version_Normal);
        Log.i(TAG, "Module_Version_AWS = " + MyApplication.Module_Version_AWS);
    }

    @Event(type = View.OnClickListener.class, value = R.id.btn_smart_link)
    private void intent_to_smartlink(View view) {
        Intent intent = new Intent(this, SmarkLinkActivity.class);
        startActivity(intent);
    }

    @Event(type = View.OnClickListener.class, value = R.id.btn_ap)
    private void intent_to_ap(View view) {
        Intent intent = new Intent(this, APActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the first listed asset whose name contains name_similar, after cutting from the last
     * ".bin" and then dropping a trailing "_1" or "_2". "ABC150_V1.0_1.bin" becomes "ABC150_V1.0".
     * With no match or an IOException it returns "0", and list order decides between several
     * matches.
     */
    private String findTargetFiles(Context context, String name_similar, String filenameSuffix, String path) {
        String ret = "0";
        AssetManager assetManager = context.getAssets();
        try {
            String[] files_name_list = assetManager.list(path);
            if (files_name_list.length > 0)
                Log.e(TAG, "assert file list = " + Arrays.toString(files_name_list));
            for (String ele : files_name_list) {
                if (ele.contains(filenameSuffix))
                    ele = ele.substring(0, ele.lastIndexOf(filenameSuffix));
                if (ele.contains(name_similar)) {
                    int position_behind = (ele.lastIndexOf("_1") == ele.length() - 2) || (ele.lastIndexOf("_2") == ele.length() - 2) ? ele.length() - 2 : ele.length();
                    ret = ele.substring(0, position_behind);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
