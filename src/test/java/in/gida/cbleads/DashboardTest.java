/*
 * Signs in a manager and checks the dashboard. There is no add-lead button, the pager has one
 * page, and the stored dashboard JSON contains "dp". Picking a channel partner in dbUser shows its
 * FSEs in cpUser, picking an FSE changes the total row to that FSE's count, and picking another
 * dbUser entry hides cpUser and shows that entry's own total.
 */
package in.gida.cbleads;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the dashboard, with the user and FSE pickers. */
public class DashboardTest extends AppTest {
    @Test
    public void aManagerPicksAChannelPartnerThenOneOfItsFses() throws Exception {
        host.open();
        signIn("9876543213", "mgr123");
        host.type(R.id.pw1, "2580");
        host.type(R.id.pw2, "2580");
        host.tap(R.id.savePinBtn);
        assertEquals(View.GONE, host.view(R.id.addleadbtn).getVisibility());
        // A single pager page means only the dashboard list, with none of the lead tabs.
        assertEquals(1, host.activity().pager.getAdapter().getCount());
        assertTrue(prefs().getString("dashboard", "").contains("\"dp\""));
        assertEquals("Total=0", shown(0).get(0));
        Spinner users = page(0).getView().findViewById(R.id.dbUser);
        Spinner fses = page(0).getView().findViewById(R.id.cpUser);
        assertEquals(View.VISIBLE, users.getVisibility());
        assertEquals(4, users.getCount());
        assertEquals("Channel Partner One (CP)", users.getItemAtPosition(1));

        // settle after each setSelection lets the selection listener and its reload finish before
        // the checks.
        users.setSelection(1);
        host.settle();
        assertEquals(View.VISIBLE, fses.getVisibility());
        assertEquals(Arrays.asList("Select FSE", "Asha Rao (FSE)", "Ravi Kumar (FSE)"),
                Arrays.asList(fses.getItemAtPosition(0), fses.getItemAtPosition(1), fses.getItemAtPosition(2)));

        fses.setSelection(1);
        host.settle();
        assertEquals("Total=6", shown(0).get(0));

        // Position 3 hides the FSE picker and totals 2, while the FSE chosen before gave 6.
        users.setSelection(3);
        host.settle();
        assertEquals(View.GONE, fses.getVisibility());
        assertEquals("Total=2", shown(0).get(0));
    }
}
