/*
 * Checks that every way of signing out ends in the same state, and that a logout broadcast lacking
 * the app's permission changes nothing. assertSignedOut is the shared end check: the login
 * container is visible, AppState.worker is null, the "user" and "dashboard" preferences are
 * removed and lead 1001 is gone from AppState.leadDb. It is reached through the top bar's confirm
 * dialog and through a refresh after the server has recorded a sign-in on another device.
 */
package in.gida.cbleads;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: log out. */
public class LogoutTest extends AppTest {
    private void assertSignedOut() {
        SharedPreferences prefs = prefs();
        assertEquals(View.VISIBLE, host.view(R.id.loginCon).getVisibility());
        assertNull(AppState.worker);
        assertNull(prefs.getString("user", null));
        assertNull(prefs.getString("dashboard", null));
        // Lead 1001 is present after openDashboard, as the first test asserts, so its absence here
        // shows that signing out also emptied the stored leads.
        assertNull(AppState.leadDb.getLead(1001L));
    }

    @Test
    public void theTopBarLogoutAsksThenSignsOut() {
        openDashboard();
        assertNotNull(AppState.leadDb.getLead(1001L));
        host.tap(R.id.logout);
        assertEquals(string(R.string.logouttitle), dialogTitle());
        // Cancelling first shows that the negative button keeps the session: the worker must still
        // be set before the second attempt confirms.
        host.tapInDialog(R.id.negativeBtn);
        assertNotNull(AppState.worker);
        host.tap(R.id.logout);
        host.tapInDialog(R.id.positiveBtn);
        assertSignedOut();
    }

    @Test
    public void aNoLoginReplySignsOut() throws Exception {
        openDashboard();
        // The same user signs in to the server with a different deviceId, so the refresh that
        // follows runs against a login the server no longer holds for this device.
        post("{\"fun\":\"checkAppLogin\",\"pw\":\"asha123\",\"deviceId\":\"another-phone\"}");
        host.tap(R.id.refresh);
        assertSignedOut();
    }

    @Test
    public void aLogoutBroadcastFromASenderWithoutTheAppsPermissionIsIgnored() {
        openDashboard();
        // The sender holds none of the app's permissions, as another app does.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).requestedPermissions = new String[0];
        shadowOf(host.app).denyPermissions(BGService.broadcastPermission);
        host.app.sendBroadcast(new Intent(BGService.broadcastAction).putExtra("action", "LOGOUT"));
        host.settle();
        // The intent carries the same "LOGOUT" action, so the worker still being set and appCon
        // still showing come from the missing permission alone.
        assertNotNull(AppState.worker);
        assertEquals(View.VISIBLE, host.view(R.id.appCon).getVisibility());
    }
}
