package org.torvalio.moduleupgrade;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Shows one row a company name, in the order of the array, so a row's position indexes it.
 */
public class CompanyAdapter extends ArrayAdapter<String> {

    public CompanyAdapter(Context context, String[] companies) {
        super(context, android.R.layout.simple_list_item_1, companies);
    }
}
