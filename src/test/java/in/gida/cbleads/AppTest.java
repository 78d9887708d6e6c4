/*
 * Base class for app tests run under Robolectric. Before each test it starts a LeadsServer on a
 * free loopback port, seeded from a JSON file, and builds a Host pointed at its API and
 * feasibility URLs; after the test it stops the server. Subclasses drive the screens through host
 * (type, tap, settle), and these helpers read back dialog titles, list rows, stored preferences
 * and the server's own copy of leads. The list helpers read the activity's fragments, so
 * openDashboard or another sign-in must run before them.
 */
package in.gida.cbleads;

import android.app.Dialog;
import android.widget.TextView;

import in.gida.cbleads.host.Host;
import in.gida.cbleads.server.LeadsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test against its own leads server stand-in on loopback, on a fresh device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String ASHA = "9876543210";
    protected LeadsServer server;
    protected Host host;

    @Before
    public void startServer() {
        // Port 0 lets the system choose a free port, and the seed file fixes which users and leads
        // exist when the test starts.
        server = LeadsServer.start(0, "stubs/server/seed.json");
        host = new Host().server(server.apiUrl(), server.feasibilityUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app as a user restarts it: a new process on the same device, with what it stored. */
    protected void reopen() {
        // Unlike startServer, this also opens the app, and the server keeps its state, so leads or
        // versions changed earlier in the test are still there.
        host = new Host().server(server.apiUrl(), server.feasibilityUrl());
        host.open();
    }

    protected void signIn(String number, String password) {
        host.type(R.id.loginnumber, number);
        host.type(R.id.loginpw, password);
        host.tap(R.id.loginBtn);
    }

    /** Opens the app and signs Asha in with her password, then sets her PIN: the dashboard shows. */
    protected void openDashboard() {
        host.open();
        signIn(ASHA, "asha123");
        // The same PIN goes into both pw1 and pw2 so the two entries match before savePinBtn is
        // tapped.
        host.type(R.id.pw1, "2580");
        host.type(R.id.pw2, "2580");
        host.tap(R.id.savePinBtn);
    }

    /** The title of the dialog on top, or null. */
    protected String dialogTitle() {
        Dialog dialog = host.dialog();
        // Assumes every app dialog has an info_title TextView; a dialog without one makes
        // findViewById return null and the cast call throws.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.info_title)).getText().toString();
    }

    protected String string(int id) {
        return host.app.getString(id);
    }

    protected String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Another client's request to the stand-in (by default as this device, signed in as Asha). */
    protected String post(String json) throws Exception {
        JSONObject body = new JSONObject(json);
        // Fields the caller leaves out are filled with this device's id and Asha's number, while
        // the caller's own values win. For example {"fun":"getNewLeads"} goes out with deviceId
        // and number "9876543210" added.
        if (!body.has("deviceId")) body.put("deviceId", Host.DEVICE_ID);
        if (!body.has("number")) body.put("number", ASHA);
        HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl()).openConnection();
        // Enabling output and writing a body makes HttpURLConnection send a POST. getInputStream
        // throws IOException on an HTTP error status, which fails the test.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** The lead list page of this mode (0 dashboard, 1 today, 2 tomorrow, 3 hot, 4 visited). */
    protected LeadListFragment page(int mode) {
        for (android.support.v4.app.Fragment f : host.activity().getSupportFragmentManager().getFragments()) {
            // Returns the first LeadListFragment whose mode matches, or null, in which case
            // callers fail with a NullPointerException.
            if (f instanceof LeadListFragment && ((LeadListFragment) f).mode == mode) return (LeadListFragment) f;
        }
        return null;
    }

    protected java.util.List<String> shown(int mode) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        android.widget.ListView list = page(mode).getView().findViewById(R.id.mainList);
        // The null-adapter check turns a page with no adapter into an empty list. Rows with a
        // leadid give that id, and other rows give "n=v", so {"n":"Total","v":"0"} gives "Total=0"
        // and a row with no v gives "Total=".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            org.json.JSONObject row = (org.json.JSONObject) list.getAdapter().getItem(i);
            names.add(row.has("leadid") ? row.getString("leadid") : row.getString("n") + "=" + row.optString("v"));
        }
        return names;
    }

    /** Taps the lead's row in the list page of this mode: its details open. */
    protected DetailsFragment openLead(int mode, long leadId) throws Exception {
        android.widget.ListView list = page(mode).getView().findViewById(R.id.mainList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((org.json.JSONObject) list.getAdapter().getItem(i)).getLong("leadid") == leadId) {
                // performItemClick, given a freshly built row view, fires the list's click
                // listener as a tap would; settle lets the fragment transaction commit before the
                // "details" tag is looked up.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.settle();
                return (DetailsFragment) host.activity().getSupportFragmentManager().findFragmentByTag("details");
            }
        }
        throw new AssertionError("lead " + leadId + " not in list " + mode);
    }

    /** A GPS fix taken now, as the device's GPS reports it. */
    protected void fix(double lat, double lng, float accuracy) {
        fix(lat, lng, accuracy, 0);
    }

    protected void fix(double lat, double lng, float accuracy, long ageSeconds) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Only the elapsed-realtime clock carries the age. With ageSeconds 150 the fix is 150 s
        // old by that clock, while setTime still says now.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() - ageSeconds * 1000000000L);
        // The shadow LocationManager delivers the fix to its registered listeners, and settle runs
        // whatever that posts.
        org.robolectric.Shadows.shadowOf((android.location.LocationManager)
                host.app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        host.settle();
    }

    /** An address on this machine where nothing listens: the server is out of reach. */
    protected static String closedUrl() throws java.io.IOException {
        // Binding port 0 finds a free port, and the try closes the socket straight away, so
        // nothing listens there and connections to the returned URL are refused.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + closed.getLocalPort() + "/feasidroid/";
        }
    }

    /** The app's stored settings. */
    protected android.content.SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, and the file name must match the one the app writes to.
        return host.app.getSharedPreferences("in.gida.cbleads.sferp", 0);
    }

    /** The leads with these comma-separated ids, as the stand-in now holds them for Asha. */
    protected org.json.JSONArray serverLeads(String ids) throws Exception {
        // Goes through post, so the request carries this device and Asha's number. The reply's
        // "data" array is what the server holds for those ids, and it is empty for a lead no
        // longer assigned to her.
        return new JSONObject(post("{\"fun\":\"getNewLeads\",\"leads\":\"" + ids + "\"}")).getJSONArray("data");
    }
}
