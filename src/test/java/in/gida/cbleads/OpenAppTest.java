package in.gida.cbleads;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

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
}
