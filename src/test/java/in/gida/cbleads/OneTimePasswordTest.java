/*
 * Drives the dialog behind nopwbtn: askFor opens it, types a number into its info_input and
 * confirms. One test follows the issued password through to sign-in, and the other walks the
 * server's refusals one by one.
 */
package in.gida.cbleads;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 3: get a one-time password. */
public class OneTimePasswordTest extends AppTest {
    private void askFor(String number) {
        host.tap(R.id.nopwbtn);
        ((android.widget.EditText) host.dialog().findViewById(R.id.info_input)).setText(number);
        host.tapInDialog(R.id.positiveBtn);
    }

    @Test
    public void theTypedNumberGetsAPasswordThatSignsIn() {
        host.open();
        // hasPin is set first so that the test can see asking for a one-time password remove it,
        // as asserted below; the sign-in then lands on the PIN screen.
        prefs().edit().putString("hasPin", "Yes").commit();
        askFor(ASHA);
        assertEquals(string(R.string.otp_gen_tit), dialogTitle());
        // The number typed in the dialog is copied into the login screen's number field, so only
        // the password remains to be entered.
        assertEquals(ASHA, text(R.id.loginnumber));
        assertNull(prefs().getString("hasPin", null));
        host.tapInDialog(R.id.positiveBtn);
        // server.lastOtp reads back the password the server issued for this number, so the sign-in
        // uses exactly what was sent.
        host.type(R.id.loginpw, server.lastOtp(ASHA));
        host.tap(R.id.loginBtn);
        assertEquals(View.VISIBLE, host.view(R.id.pinCon).getVisibility());
    }

    @Test
    public void refusalsShowTheirDialogs() {
        host.open();
        askFor("12345");
        assertEquals(string(R.string.invalidnumbertitle), dialogTitle());
        askFor("9000000000");
        assertEquals(string(R.string.numbererrortitle), dialogTitle());
        askFor("9876543214");
        assertEquals(string(R.string.notallowed), dialogTitle());
        // Five requests for the same number each succeed and the sixth shows otp5_tit, so five is
        // the most one number gets within this run.
        for (int i = 0; i < 5; i++) {
            askFor("9876543211");
            assertEquals(string(R.string.otp_gen_tit), dialogTitle());
        }
        askFor("9876543211");
        assertEquals(string(R.string.otp5_tit), dialogTitle());
    }
}
