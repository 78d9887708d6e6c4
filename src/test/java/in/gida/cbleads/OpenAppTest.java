/*
 * Checks which screen the app opens on. A fresh start shows login. A user signed in today with a
 * PIN who reopens the app gets the dashboard. A location permission revoked between runs is
 * requested again.
 */
package in.gida.cbleads;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import in.gida.cbleads.host.Host;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: open the app. */
public class OpenAppTest extends AppTest {
    @Test
    public void opensOnTheLoginScreen() {
        host.open();
        assertEquals(View.VISIBLE, host.view(R.id.loginCon).getVisibility());
        assertEquals(View.GONE, host.view(R.id.appCon).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.loginnumber).getVisibility());
        assertEquals("Version: 1", ((TextView) host.view(R.id.loginversion)).getText().toString());
    }

    @Test
    public void opensTheDashboardForAUserSignedInTodayWithAPin() {
        openDashboard();
        reopen();
        assertEquals(View.VISIBLE, host.view(R.id.appCon).getVisibility());
        assertEquals(View.GONE, host.view(R.id.loginCon).getVisibility());
        assertEquals(View.GONE, host.view(R.id.pinCon).getVisibility());
    }

    @Test
    public void asksAgainForALocationPermissionRevokedInSettings() {
        openDashboard();
        // A new Host resets AppState and the LeadDatabase instance as a cold start does, while
        // preferences persist. Its constructor grants location, so the permissions must be denied
        // after it and before open.
        host = new Host().server(server.apiUrl(), server.feasibilityUrl());
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.open();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(host.activity()).getLastRequestedPermission().requestedPermissions[0]);
    }
}
