/*
 * The start: opens the app under Robolectric (its host here) as the launcher does, against the leads
 * server stand-in, and prints what the screen shows. With -Dnumber and -Dpw it then signs in with them.
 * With -Dserver=http://127.0.0.1:PORT it uses a running stand-in instead of starting its own.
 */
package in.gida.cbleads.host;

import in.gida.cbleads.R;
import in.gida.cbleads.server.LeadsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() {
            String server = System.getProperty("server", "");
            LeadsServer own = server.isEmpty() ? LeadsServer.start(0, "stubs/server/seed.json") : null;
            Host host = own != null ? new Host().server(own.apiUrl(), own.feasibilityUrl())
                    : new Host().server(server + "/feasidroid/", server + "/feasibility");
            host.open();
            System.out.println("Screen: " + host.screen());
            String number = System.getProperty("number", "");
            if (!number.isEmpty()) {
                host.type(R.id.loginnumber, number);
                host.type(R.id.loginpw, System.getProperty("pw", ""));
                host.tap(R.id.loginBtn);
                System.out.println("After Login: " + host.screen());
            }
            if (own != null) {
                own.stop();
            }
        }
    }
}
