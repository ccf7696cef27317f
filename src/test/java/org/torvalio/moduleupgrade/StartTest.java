/*
 * Walks the launcher screen: five companies in the order of MyApplication.LIST_COMPANY, a tap on
 * the fourth storing index 3, then the main screen, whose two buttons open the SmartLink and
 * access-point screens.
 */
package org.torvalio.moduleupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.torvalio.moduleupgrade.AppDriver.click;
import static org.torvalio.moduleupgrade.AppDriver.launch;
import static org.torvalio.moduleupgrade.AppDriver.next;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torvalio.moduleupgrade.Activity.APActivity;
import org.torvalio.moduleupgrade.Activity.MainActivity;
import org.torvalio.moduleupgrade.Activity.SmarkLinkActivity;

/** Choosing the company, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsCompaniesAndOpensMainForTheChosenOne() throws Exception {
        Activity select = launch();
        assertEquals("Choose the company", ((android.support.v7.app.AppCompatActivity) select).getSupportActionBar().getTitle());
        ListView list = select.findViewById(R.id.lv_company);
        // Runs pending main-thread work before the adapter is read.
        AppDriver.idle();
        assertEquals(5, list.getAdapter().getCount());
        // Without a layout pass the ListView has no child rows, and getChildAt returns null.
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < 5; i++)
            assertEquals(MyApplication.LIST_COMPANY[i], ((TextView) list.getChildAt(i)).getText().toString());

        // Position 3 indexes the fourth company, as CompanyAdapter keeps the array's order.
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals(3, MyApplication.Module_Company);
        Activity main = next(select);
        assertTrue(main instanceof MainActivity);
        // proscenic_china holds ESP150_1.0.2_1.bin, ESP150_1.0.2_2.bin, ESPAWS_1.0.2_1.bin, ...
        assertEquals("ESP150_1.0.2", MyApplication.Module_Version_Normal);
        // Both names drop the _1.bin or _2.bin suffix that the module adds when it picks an image.
        assertEquals("ESPAWS_1.0.2", MyApplication.Module_Version_AWS);

        click(main, R.id.btn_smart_link);
        assertTrue(next(main) instanceof SmarkLinkActivity);
        click(main, R.id.btn_ap);
        assertTrue(next(main) instanceof APActivity);
    }
}
