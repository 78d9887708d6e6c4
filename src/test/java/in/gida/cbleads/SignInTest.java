/*
 * Signs in through the login screen and checks where each reply leads. A success stores the user
 * and opens the PIN screen; a malformed number is refused locally; each server refusal shows its
 * dialog and clears or keeps the fields as shown; a dead server gives the internet dialog. The
 * last two tests cover a stored sign-in from an earlier day followed by another user's sign-in,
 * and a server reporting a newer version.
 */
package in.gida.cbleads;

import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 2: sign in. */
public class SignInTest extends AppTest {
    @Test
    public void aPasswordSignInStoresTheUserAndOpensThePinScreen() throws Exception {
        host.open();
        host.type(R.id.loginnumber, ASHA);
        // Differs by a space from the "asha123" used elsewhere and still signs in.
        host.type(R.id.loginpw, "asha 123");
        ((EditText) host.view(R.id.loginpw)).onEditorAction(EditorInfo.IME_ACTION_GO);
        host.settle();
        assertEquals(View.VISIBLE, host.view(R.id.pinCon).getVisibility());
        assertEquals("101", AppState.worker.userId);
        assertEquals(ASHA, AppState.worker.mobile);
        JSONObject stored = new JSONObject(prefs().getString("user", null));
        assertEquals("Asha Rao", stored.getString("name"));
    }

    @Test
    public void anInvalidNumberIsRefusedWithoutAsking() {
        host.open();
        // Too short, too long and containing a dash: each is refused with invalidnumbertitle and
        // no worker is set.
        for (String number : new String[] {"98765", "987654321", "98765-4321"}) {
            signIn(number, "asha123");
            assertEquals(string(R.string.invalidnumbertitle), dialogTitle());
            assertNull(AppState.worker);
        }
    }

    @Test
    public void theServersRefusalsShowTheirDialogs() {
        host.open();
        signIn(ASHA, "wrong");
        assertEquals(string(R.string.error), dialogTitle());
        // A wrong password clears both fields; a barred number below keeps its number, and a
        // locked account clears it.
        assertEquals("", text(R.id.loginnumber));
        assertEquals("", text(R.id.loginpw));

        signIn("9876543214", "barred1");
        assertEquals(string(R.string.notallowed), dialogTitle());
        assertEquals("9876543214", text(R.id.loginnumber));

        signIn("9876543215", "locked1");
        assertEquals(string(R.string.aclock), dialogTitle());
        assertEquals("", text(R.id.loginnumber));

        // With the server stopped, the sign-in fails with checkinternettitle instead of one of the
        // refusal dialogs above.
        server.stop();
        signIn(ASHA, "asha123");
        assertEquals(string(R.string.checkinternettitle), dialogTitle());
        assertNull(AppState.worker);
    }

    @Test
    public void anotherUsersSignInClearsTheStoredLeads() throws Exception {
        openDashboard();
        assertNotNull(AppState.leadDb.getLead(1001L));
        SharedPreferences prefs = prefs();
        // Moving loginDate in the stored user JSON to a past day makes reopen show the login
        // screen while lead 1001 is still stored.
        prefs.edit().putString("user", prefs.getString("user", null).replaceAll("\"loginDate\":\"[^\"]*\"",
                "\"loginDate\":\"01 Jan 2020\"")).commit();
        reopen();
        assertEquals(View.VISIBLE, host.view(R.id.loginCon).getVisibility());
        assertNotNull(AppState.leadDb.getLead(1001L));
        // A different user, "102", signing in is what clears the leads left by "101".
        signIn("9876543211", "ravi123");
        assertNull(AppState.leadDb.getLead(1001L));
        assertEquals("102", AppState.worker.userId);
    }

    @Test
    public void aHigherServerVersionPromptsTheUpdate() {
        // The server reports a version one above the app's; sign-in stores it as versionAvailable,
        // stays on the login screen and leaves loggedIn false.
        server.version = AppState.versionCode + 1;
        host.open();
        signIn(ASHA, "asha123");
        assertEquals(String.valueOf(AppState.versionCode + 1),
                prefs().getString("versionAvailable", null));
        assertEquals(View.VISIBLE, host.view(R.id.loginCon).getVisibility());
        assertFalse(AppState.loggedIn);
        assertTrue(AppState.availableVersion > AppState.versionCode);
    }
}
