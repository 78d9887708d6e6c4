/*
 * Queues saveAddress actions through AppState.submitAction and follows each through the
 * dataUploads table to the server's copy of the lead. It checks that actions go one at a time, and
 * how a failed save, a delete reply and a no-login reply are handled. An offline spell keeps the
 * queue until a connectivity broadcast lets it resume.
 */
package in.gida.cbleads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the upload queue and the replies to each queued action. */
public class UploadQueueTest extends AppTest {
    private String leadField(long id, String field) throws Exception {
        // Reads one field of the server's copy of a lead, so the tests see what was actually
        // uploaded rather than the local row.
        return serverLeads(String.valueOf(id)).getJSONObject(0).getString(field);
    }

    private void submitAddress(long leadId, String address) throws Exception {
        AppState.submitAction("saveAddress", new JSONObject().put("leadid", leadId).put("ad", address).put("pc", "560001"));
    }

    @Test
    public void queuedActionsGoOneAtATimeUntilTheQueueIsEmpty() throws Exception {
        openDashboard();
        submitAddress(1001, "1, First Street, Bengaluru");
        // The first submit starts uploading at once; the second is queued behind it and is sent
        // only after settle.
        assertTrue(AppState.uploading);
        submitAddress(1002, "2, Second Street, Bengaluru");
        host.settle();
        assertEquals("1, First Street, Bengaluru", leadField(1001, "ad"));
        assertEquals("2, Second Street, Bengaluru", leadField(1002, "ad"));
        // Both addresses reached the server and dataUploads holds no rows, so the queue drained
        // completely.
        assertEquals(0, AppState.leadDb.queryRow("SELECT leadid,key,value FROM dataUploads").length());
    }

    @Test
    public void aFailedSaveSetsTheLeadBackToNewAndNotifies() throws Exception {
        openDashboard();
        // This lead exists only locally. isHot:1, together with a vd copied from lead 1001, puts
        // it in hotLeads, which grows to 2 after loadLeadLists.
        AppState.leadDb.saveLeads(new JSONArray().put(new JSONObject("{leadid:424242,t:'Ghost office line',cn:'Ghost',"
                + "ad:'Nowhere',pr:1,isHot:1,vd:'" + serverLeads("1001").getJSONObject(0).getString("vd") + "'}")));
        AppState.leadDb.loadLeadLists();
        assertEquals(2, AppState.hotLeads.size());
        submitAddress(424242, "9, Unknown Road, Bengaluru");
        host.settle();
        // After the server fails the save, the lead is set back to New and leaves hotLeads, which
        // drops back to 1.
        assertEquals(1, AppState.hotLeads.size());
        boolean notified = false;
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // The notice names the lead by its "t" field in parentheses; any notification may
            // match, so the test ORs over all of them.
            notified |= String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("(Ghost office line)");
        }
        assertTrue(notified);
    }

    @Test
    public void aDeleteReplyDeletesTheLead() throws Exception {
        openDashboard();
        // Lead 1007 is added locally only; the server's reply to its address save makes the app
        // delete it.
        AppState.leadDb.saveLeads(new JSONArray("[{leadid:1007,cn:'Ravi lead',vd:'01 Jan 2030 10:00:00 AM'}]"));
        submitAddress(1007, "7, Taken Road, Bengaluru");
        host.settle();
        assertNull(AppState.leadDb.getLead(1007L));
    }

    @Test
    public void aNoLoginReplyLogsOut() throws Exception {
        openDashboard();
        // As in LogoutTest, a sign-in from another device makes the server's reply to the queued
        // action a no-login reply, which signs out.
        post("{\"fun\":\"checkAppLogin\",\"pw\":\"asha123\",\"deviceId\":\"another-phone\"}");
        submitAddress(1001, "1, First Street, Bengaluru");
        host.settle();
        assertEquals(View.VISIBLE, host.view(R.id.loginCon).getVisibility());
        assertNull(AppState.worker);
    }

    @Test
    public void offlineKeepsTheQueueUntilTheNetworkReturns() throws Exception {
        openDashboard();
        String apiUrl = AppState.apiUrl;
        // closedUrl makes the upload fail; the action stays in dataUploads and offline is set.
        // apiUrl is restored before the broadcast so the retry reaches the server.
        AppState.apiUrl = closedUrl();
        submitAddress(1001, "1, First Street, Bengaluru");
        host.settle();
        assertTrue(AppState.offline);
        assertEquals("1001", AppState.leadDb.queryRow("SELECT leadid,key,value FROM dataUploads").getString("leadid"));
        AppState.apiUrl = apiUrl;
        // The connectivity broadcast with EXTRA_NO_CONNECTIVITY false is what clears offline and
        // sends the queued address.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        host.settle();
        assertFalse(AppState.offline);
        assertEquals("1, First Street, Bengaluru", leadField(1001, "ad"));
    }
}
