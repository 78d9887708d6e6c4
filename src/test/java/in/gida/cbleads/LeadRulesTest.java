/*
 * Tests LeadDatabase and RowAdapter directly, with no server or screens. It checks the status
 * saveLeads stores, how loadLeadLists sorts stored leads into the AppState tab lists, and which
 * icon RowAdapter picks from status and priority. Each test clears the LeadDatabase singleton by
 * reflection before getting it, so leads saved in one test are not seen in another.
 */
package in.gida.cbleads;

import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the lead screens rest on: saveLeads' status, loadLeadLists' tabs, RowAdapter's icon. */
@RunWith(RobolectricTestRunner.class)
public class LeadRulesTest {
    private LeadDatabase db;

    @Before
    public void openDatabase() {
        ReflectionHelpers.setStaticField(LeadDatabase.class, "instance", null);
        db = LeadDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * offset 0 is today, 1 tomorrow and -1 yesterday, each at 11:59:59 PM and written like "dd MMM
     * yyyy hh:mm:ss a".
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(c.getTime()) + " 11:59:59 PM";
    }

    private JSONObject save(String json) throws Exception {
        JSONObject lead = new JSONObject(json);
        db.saveLeads(new JSONArray().put(lead));
        // Returns the stored copy rather than the input, so fields added by saveLeads, such as
        // status, can be checked.
        return db.getLead(lead.getLong("leadid"));
    }

    private static List<Long> ids(ArrayList<JSONObject> leads) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (JSONObject lead : leads) ids.add(lead.getLong("leadid"));
        return ids;
    }

    @Test
    public void statusComesFromIsHotThenTheFollowupDate() throws Exception {
        // isHot 1 gives Hot even when there is a follow-up date; without it, an fd gives Followup;
        // no fd gives New, whether isHot is 0 or absent.
        assertEquals("Hot", save("{leadid:1,isHot:1,fd:'" + day(1) + "'}").getString("status"));
        assertEquals("Followup", save("{leadid:2,isHot:0,fd:'" + day(1) + "',vd:'" + day(0) + "'}").getString("status"));
        assertEquals("New", save("{leadid:3,isHot:0,vd:'" + day(0) + "'}").getString("status"));
        assertEquals("New", save("{leadid:4,vd:'" + day(0) + "'}").getString("status"));
    }

    @Test
    public void tabsTakeDueTomorrowHotAndVisitedLeadsLeavingOutFinalOnes() throws Exception {
        save("{leadid:1,vd:'" + day(0) + "'}");
        save("{leadid:2,vd:'" + day(1) + "'}");
        save("{leadid:3,isHot:1,vd:'" + day(-2) + "'}");
        save("{leadid:4,fd:'" + day(-1) + "',vs:'Met the customer',es:'Under Discussion'}");
        save("{leadid:5,vd:'" + day(0) + "',vs:'Address Incorrect'}");
        save("{leadid:6,isHot:1,vd:'" + day(0) + "',rtc:4}");
        save("{leadid:7,vd:'" + day(1) + "',vs:'Phone call to the customer',es:'Won'}");
        save("{leadid:8,vd:'" + day(-40) + "'}");
        save("{leadid:9,fd:'" + day(3) + "',vs:'Customer not available'}");
        // Expected: due holds 1 (today), 4 (follow-up yesterday, Under Discussion) and 3 (hot, two
        // days ago); tomorrow holds only 2; hot holds only 3, since hot lead 6 with rtc 4 is in no
        // list; 8 at 40 days ago is in no list; visited holds every lead with a vs, newest first,
        // including 5 and 7, which are left out of due and tomorrow.
        db.loadLeadLists();
        assertEquals(Arrays.asList(1L, 4L, 3L), ids(AppState.dueLeads));
        assertEquals(Arrays.asList(2L), ids(AppState.tomorrowLeads));
        assertEquals(Arrays.asList(3L), ids(AppState.hotLeads));
        assertEquals(Arrays.asList(9L, 7L, 5L, 4L), ids(AppState.visitedLeads));
    }

    @Test
    public void rowIconFollowsStatusAndPriority() throws Exception {
        String[] rows = {"{status:'New',pr:1}", "{status:'New',pr:2}", "{status:'New',pr:3}", "{status:'New',pr:4}",
                "{status:'Hot',pr:4}", "{status:'Followup',pr:1}"};
        // For New, pr 1 gives hot, pr 2 and 3 give warm and pr 4 gives newx; Hot gives hot even at
        // pr 4, and Followup gives warm even at pr 1.
        int[] icons = {R.drawable.hot, R.drawable.warm, R.drawable.warm, R.drawable.newx, R.drawable.hot, R.drawable.warm};
        ArrayList<JSONObject> items = new ArrayList<>();
        // Every row gets the same cn, ad and vd, so rows differ only in status and pr.
        for (String row : rows) items.add(new JSONObject(row).put("cn", "C").put("ad", "A").put("vd", day(0)));
        RowAdapter adapter = new RowAdapter(items);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < rows.length; i++) {
            ImageView icon = adapter.getView(i, null, parent).findViewById(R.id.indicator);
            // rows[i] is the assertion message, naming the row whose icon is wrong.
            assertEquals(rows[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
