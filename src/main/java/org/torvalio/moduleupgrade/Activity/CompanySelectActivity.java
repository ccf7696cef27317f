/*
 * Lists the companies of MyApplication.LIST_COMPANY. A tap stores the chosen index in
 * MyApplication.Module_Company and opens MainActivity. The index later picks the asset folder read
 * by MainActivity and AndroidHttpServer.
 */
package org.torvalio.moduleupgrade.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.torvalio.moduleupgrade.CompanyAdapter;
import org.torvalio.moduleupgrade.MyApplication;
import org.torvalio.moduleupgrade.R;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CompanySelectActivity extends AppCompatActivity {
    private final String TAG = "=====" + getClass().getSimpleName().toLowerCase() + "=====";
    private CompanyAdapter adapter = null;
    @ViewInject(R.id.lv_company)
    private ListView lv_company;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_select);

        x.view().inject(this);

        getSupportActionBar().setTitle(R.string.activity_title_select_company);

        adapter = new CompanyAdapter(this, MyApplication.LIST_COMPANY);
        lv_company.setAdapter(adapter);

    }

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.lv_company)
    private void select_company(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "company = " + MyApplication.LIST_COMPANY[position]);
        // The position indexes LIST_COMPANY directly, since the adapter was given that same array.
        // The lowercased name becomes the asset folder, e.g. "Proscenic_China" becomes
        // "proscenic_china".
        MyApplication.Module_Company = position;
        startActivity(new Intent(this, MainActivity.class));
    }

}
