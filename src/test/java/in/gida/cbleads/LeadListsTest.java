/*
 * Checks the lists built from the seeded sync and the lead details. Each tab page shows its lead
 * ids in order, and a row shows its name, status line and priority icon. A refresh or a tap on the
 * no-data view syncs changes made on the server through post. A tapped row opens details until
 * back is pressed, and a lead with no segment still gets a working save button.
 */
package in.gida.cbleads;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: lead lists and lead details. */
public class LeadListsTest extends AppTest {
    @Test
    public void theSyncedLeadsFillTheirTabs() throws Exception {
        openDashboard();
        // Lead 1003 appears in both the today and hot tabs, so one lead can sit in more than one
        // tab.
        assertEquals(Arrays.asList("1001", "1006", "1003"), shown(1));
        assertEquals(Arrays.asList("1002"), shown(2));
        assertEquals(Arrays.asList("1003"), shown(3));
        assertEquals(Arrays.asList("1005", "1004"), shown(4));
        ListView list = page(2).getView().findViewById(R.id.mainList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nandi Textiles Pvt Ltd", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.status)).getText().toString().startsWith("Status: New, Visit: "));
        // getCreatedFromResId names the drawable resource the icon was set from, here warm.
        assertEquals(R.drawable.warm, shadowOf(((ImageView) row.findViewById(R.id.indicator)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refreshAndTheNoDataTapSyncAgain() throws Exception {
        openDashboard();
        // The lead is added through the server's API as another client would do it, so the app
        // sees it only after refresh.
        post("{\"fun\":\"addLead\",\"cn\":\"Fresh Bakes\",\"ad\":\"1, MG Road, Bengaluru\",\"pc\":\"560001\",\"mob\":\"9845000000\",\"sg\":\"ME\",\"pt\":\"Data\"}");
        host.tap(R.id.refresh);
        // Newest first: the new lead is dated now, so it comes before today's 10:00 AM leads only after 10:00.
        assertEquals(LocalTime.now().isAfter(LocalTime.of(10, 0)) ? Arrays.asList("1009", "1001", "1006", "1003")
                : Arrays.asList("1001", "1006", "1009", "1003"), shown(1));
        // Reassigning 1002, the only tomorrow lead, empties that tab so its nodata view shows.
        // Tapping that view must then sync too, which the disappearance of 1003 from the today
        // list proves.
        post("{\"fun\":\"reassignLead\",\"leadID\":\"1002\",\"reassignReason\":\"No Requirement\"}");
        host.tap(R.id.refresh);
        assertEquals(View.VISIBLE, page(2).getView().findViewById(R.id.nodata).getVisibility());
        post("{\"fun\":\"reassignLead\",\"leadID\":\"1003\",\"reassignReason\":\"No Requirement\"}");
        host.tap(page(2).getView().findViewById(R.id.nodata));
        assertFalse(shown(1).contains("1003"));
    }

    @Test
    public void aTappedLeadShowsItsDetailsUntilBack() throws Exception {
        openDashboard();
        DetailsFragment details = openLead(1, 1006);
        assertEquals("Malleshwaram Dental Clinic", ((TextView) details.getView().findViewById(R.id.customername)).getText().toString());
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.reassign).getVisibility());
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.vertexremarks).getVisibility());
        host.activity().onBackPressed();
        // The 600 ms wait lets the back transition finish before checking that the details
        // fragment is gone.
        host.wait(Duration.ofMillis(600));
        assertNull(host.activity().getSupportFragmentManager().findFragmentByTag("details"));
    }

    @Test
    public void aLeadWithoutASegmentStillGetsItsButtons() throws Exception {
        openDashboard();
        org.json.JSONObject lead = AppState.leadDb.getLead(1001L);
        // Removing "sg", saving through saveLeads and refreshing gives a lead with no segment.
        // Tapping save with no visit status then shows the selectvs message, so the button is
        // still wired.
        lead.remove("sg");
        AppState.leadDb.saveLeads(new org.json.JSONArray().put(lead));
        host.activity().refresh();
        host.settle();
        DetailsFragment details = openLead(1, 1001);
        host.tap(details.getView().findViewById(R.id.saveDetails));
        assertEquals(string(R.string.selectvs), ((TextView) host.dialog().findViewById(R.id.info_msg)).getText().toString());
    }
}
