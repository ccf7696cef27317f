package org.torvalio.moduleupgrade;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android would (the manifest's application and launcher
 * activity) and prints what its first screen shows. Run by `mvn -q test -Dtest=AppHost`; not one
 * of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Activity activity = AppDriver.launch();
        System.out.println("[" + activity.getClass().getSimpleName() + "] "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.lv_company);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  " + list.getAdapter().getItem(i));
    }
}
