/*
 * Covers the PIN screen that follows a password sign-in. savePin types the PIN and its
 * confirmation, then taps save. The tests check that a saved PIN later works in place of the
 * password, the order in which bad PINs are refused, and that the PIN screen's own logout returns
 * to login.
 */
package in.gida.cbleads;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 4: set a PIN. */
public class PinTest extends AppTest {
    @Test
    public void aSavedPinOpensTheDashboardAndThenSignsIn() {
        openDashboard();
        assertEquals(View.VISIBLE, host.view(R.id.appCon).getVisibility());
        assertEquals(View.GONE, host.view(R.id.pinCon).getVisibility());
        assertEquals("Yes", prefs().getString("hasPin", null));
        host.tap(R.id.logout);
        host.tapInDialog(R.id.positiveBtn);
        // "2580" goes in the password field in place of the password and opens the dashboard
        // directly, with no PIN screen in between.
        signIn(ASHA, "2580");
        assertEquals(View.VISIBLE, host.view(R.id.appCon).getVisibility());
    }

    private void savePin(String pin, String confirmation) {
        host.type(R.id.pw1, pin);
        host.type(R.id.pw2, confirmation);
        host.tap(R.id.savePinBtn);
    }

    @Test
    public void shortWeakAndMismatchedPinsAreRefusedInThatOrder() {
        host.open();
        signIn(ASHA, "asha123");
        savePin("258", "258");
        assertEquals(string(R.string.invalidpw), dialogTitle());
        // Each of these is four digits, so it passes the length check and fails on format: one
        // repeated digit, then ascending and descending runs, including a run that starts at 0.
        for (String weak : new String[] {"7777", "1234", "4321", "0123"}) {
            savePin(weak, weak);
            assertEquals(weak, string(R.string.invalidpwformat),
                    ((android.widget.TextView) host.dialog().findViewById(R.id.info_msg)).getText().toString());
        }
        savePin("1357", "1358");
        assertEquals(string(R.string.error), dialogTitle());
        // A mismatch clears only the confirmation and keeps the first entry for a retry.
        assertEquals("", text(R.id.pw2));
        assertEquals("1357", text(R.id.pw1));
        // 1212 is neither one repeated digit nor a run, so it is accepted.
        savePin("1212", "1212");
        assertEquals(View.VISIBLE, host.view(R.id.appCon).getVisibility());
    }

    @Test
    public void thePinScreensLogoutGoesBackToLogin() {
        host.open();
        signIn(ASHA, "asha123");
        host.tap(R.id.logoutPinBtn);
        assertEquals(View.VISIBLE, host.view(R.id.loginCon).getVisibility());
        assertEquals(null, AppState.worker);
    }
}
