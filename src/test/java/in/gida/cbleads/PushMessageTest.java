/*
 * Sends push messages as ordered broadcasts of the c2dm RECEIVE action, carrying from, userid,
 * action and leads extras. settle then lets any fetch, database write and requested BGService
 * start finish. The tests cover newData, deleteData and logout. They also check that a message
 * from another sender, or for a user other than the signed-in "101", changes nothing.
 */
package in.gida.cbleads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: push messages. */
public class PushMessageTest extends AppTest {
    private void push(String from, String userId, String action, String leads) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", from).putExtra("userid", userId).putExtra("action", action).putExtra("leads", leads);
        host.app.sendOrderedBroadcast(intent, null);
        // Host.settle also starts any BGService the receiver asked for, so work handed to the
        // service runs before the asserts.
        host.settle();
    }

    @Test
    public void newDataFetchesSavesNotifiesAndRebuildsTheLists() throws Exception {
        openDashboard();
        // The lead exists only on the server at first, and the push carries nothing but its id
        // "1009". The name read back from the database therefore proves that the app fetched the
        // lead.
        post("{\"fun\":\"addLead\",\"cn\":\"Fresh Bakes\",\"ad\":\"1, MG Road, Bengaluru\",\"pc\":\"560001\",\"mob\":\"9845000000\",\"sg\":\"ME\",\"pt\":\"Data\"}");
        push("YOUR_GCM_SENDER_ID", "101", "newData", "1009");
        assertEquals("Fresh Bakes", AppState.leadDb.getLead(1009L).getString("cn"));
        assertTrue(shown(1).contains("1009"));
        // 1234 is the id under which this notification is looked up; its title must be the
        // new-leads title.
        Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
        assertEquals(string(R.string.newleadstit), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void deleteDataDeletesTheListedLeads() throws Exception {
        openDashboard();
        push("YOUR_GCM_SENDER_ID", "101", "deleteData", "1001,1002");
        assertNull(AppState.leadDb.getLead(1001L));
        assertNull(AppState.leadDb.getLead(1002L));
        assertFalse(shown(1).contains("1001"));
        assertEquals(View.VISIBLE, page(2).getView().findViewById(R.id.nodata).getVisibility());
    }

    @Test
    public void onlyTheSignedInUsersMessagesFromTheSenderAreActedOn() {
        openDashboard();
        // Each of these three pushes fails one check (wrong sender, wrong user for a delete, wrong
        // user for a logout), and the asserts after them show none took effect.
        push("another-sender", "101", "deleteData", "1001");
        push("YOUR_GCM_SENDER_ID", "102", "deleteData", "1001");
        push("YOUR_GCM_SENDER_ID", "102", "logout", null);
        assertNotNull(AppState.leadDb.getLead(1001L));
        assertNotNull(AppState.worker);
        push("YOUR_GCM_SENDER_ID", "101", "logout", null);
        assertNull(AppState.worker);
        assertEquals(View.VISIBLE, host.view(R.id.loginCon).getVisibility());
    }
}
