package in.gida.cbleads;

import in.gida.cbleads.host.Host;
import in.gida.cbleads.server.LeadsServer;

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
        server = LeadsServer.start(0, "stubs/server/seed.json");
        host = new Host().server(server.apiUrl(), server.feasibilityUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app as a user restarts it: a new process on the same device, with what it stored. */
    protected void reopen() {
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
        host.type(R.id.pw1, "2580");
        host.type(R.id.pw2, "2580");
        host.tap(R.id.savePinBtn);
    }
}
