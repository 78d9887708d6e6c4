/*
 * Checks the background service. On open it stores the device id, the version and a push token,
 * and sets pendingGcmUpdate to "yes". That mark survives a send to an unreachable server and is
 * cleared only after a successful send on entering foreground. A stored token is reused while the
 * stored device id and version match, and a change in either raises the mark again. A boot
 * broadcast on a new Host restores the signed-in user and sends an upload queued while the server
 * was unreachable.
 */
package in.gida.cbleads;

import android.content.Intent;

import in.gida.cbleads.host.Host;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 16 and 19: the background service as Main starts it, and its start at boot. */
public class BackgroundServiceTest extends AppTest {
    @Test
    public void itFetchesAndSendsThePushTokenOnlyClearingThePendingFlagOnSuccess() throws Exception {
        host.open();
        assertEquals(Host.DEVICE_ID, AppState.deviceId);
        assertTrue(prefs().getString("gcmId", "").startsWith("device-"));
        assertEquals(AppState.token, prefs().getString("gcmId", null));
        assertEquals(AppState.versionCode, prefs().getInt("version", -1));
        assertEquals(Host.DEVICE_ID, prefs().getString("deviceId", null));
        assertEquals("yes", prefs().getString("pendingGcmUpdate", null));
        assertTrue(host.service.get().apiClient.isConnected());

        signIn(ASHA, "asha123");
        String apiUrl = AppState.apiUrl;
        // With the API URL on a refused port the send fails, so the mark must stay; restoring the
        // saved URL lets the same call succeed and clear it.
        AppState.apiUrl = closedUrl();
        host.service.get().enterForeground();
        host.settle();
        assertEquals("yes", prefs().getString("pendingGcmUpdate", null));
        AppState.apiUrl = apiUrl;
        host.service.get().enterForeground();
        host.settle();
        assertNull(prefs().getString("pendingGcmUpdate", null));
    }

    @Test
    public void aStoredTokenCountsOnlyForThisDeviceAndVersion() {
        host.open();
        String token = prefs().getString("gcmId", null);
        // The mark is removed first, so its absence after reopen shows that an unchanged device
        // and version do not raise it.
        prefs().edit().remove("pendingGcmUpdate").commit();
        reopen();
        assertEquals(token, AppState.token);
        assertNull(prefs().getString("pendingGcmUpdate", null));

        // Storing versionCode - 1 makes the token look as if it came from an older version; reopen
        // raises the mark and writes the current version back.
        prefs().edit().putInt("version", AppState.versionCode - 1).commit();
        reopen();
        assertEquals("yes", prefs().getString("pendingGcmUpdate", null));
        assertEquals(AppState.versionCode, prefs().getInt("version", -1));

        // A different stored device id, "old-phone", likewise raises the mark, and reopen
        // overwrites the id with Host.DEVICE_ID.
        prefs().edit().remove("pendingGcmUpdate").putString("deviceId", "old-phone").commit();
        reopen();
        assertEquals(Host.DEVICE_ID, prefs().getString("deviceId", null));
        assertEquals("yes", prefs().getString("pendingGcmUpdate", null));
    }

    @Test
    public void atBootItRestoresTheUserAndSendsPendingUploads() throws Exception {
        openDashboard();
        String apiUrl = AppState.apiUrl;
        // The saveAddress action cannot reach the refused port, so it stays queued for the boot
        // path to send.
        AppState.apiUrl = closedUrl();
        AppState.submitAction("saveAddress", new JSONObject("{leadid:1002,ad:'5, Boot Lane, Bengaluru',pc:'560002'}"));
        host.settle();

        // The new Host gets the reachable URL but is never opened, so only the
        // ACTION_BOOT_COMPLETED broadcast can start the service and restore the user.
        host = new Host().server(apiUrl, AppState.feasibilityUrl);
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertNotNull(host.service);
        assertEquals("101", AppState.worker.userId);
        assertTrue(host.service.get().apiClient.isConnected());
        // The server's copy of 1002 carrying the new address proves the queued action was sent
        // after boot.
        JSONObject sent = serverLeads("1002").getJSONObject(0);
        assertEquals("5, Boot Lane, Bengaluru", sent.getString("ad"));
    }
}
