/*
 * Saving a visit on a lead waits for a GPS fix. Without location permission or with the GPS
 * provider off, a location dialog appears and nothing is saved. A 30 m fix saves at once and
 * becomes AppState.location. A 400 m or 600 m fix only lets the save go ahead after the 21 s wait,
 * and the 600 m case records "Accuracy". With no fix and no earlier location, the wait ends in
 * "Timeout", a dialog and no save. A fix older than two minutes by the elapsed clock is ignored.
 */
package in.gida.cbleads;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Spinner;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: the location fix a save waits for, and its failures. */
public class LocationTest extends AppTest {
    private DetailsFragment details;

    /** Opens the lead and saves "Address Incorrect", which needs no other field. */
    private void save(int mode, long leadId) throws Exception {
        details = openLead(mode, leadId);
        ((Spinner) details.getView().findViewById(R.id.visitStatus)).setSelection(4);
        host.settle();
        host.tap(details.getView().findViewById(R.id.saveDetails));
    }

    private boolean saved(long leadId) {
        // A lead counts as saved once its stored copy has a "vs" field.
        return AppState.leadDb.getLead(leadId).has("vs");
    }

    @Test
    public void withoutPermissionItOffersTheLocationSettings() throws Exception {
        openDashboard();
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        save(1, 1001);
        assertEquals(string(R.string.loctit), dialogTitle());
        // The positive button opens the system location settings for a result, and the lead stays
        // unsaved.
        host.tapInDialog(R.id.positiveBtn);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(host.activity()).getNextStartedActivityForResult().intent.getAction());
        assertFalse(saved(1001));
    }

    @Test
    public void withNoProviderItAsksToTurnLocationOn() throws Exception {
        openDashboard();
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        save(1, 1001);
        assertEquals(string(R.string.loctit), dialogTitle());
        assertEquals(string(R.string.locset), ((android.widget.Button) host.dialog().findViewById(R.id.positiveBtn)).getText().toString());
        assertFalse(saved(1001));
    }

    @Test
    public void aTimeoutGoesOnWithAFixUnder500mOnly() throws Exception {
        openDashboard();
        save(1, 1001);
        // A 400 m fix does not save right away, but the save goes through once the 21 s wait has
        // run.
        fix(12.925, 77.583, 400);
        assertFalse(saved(1001));
        host.wait(Duration.ofSeconds(21));
        assertTrue(saved(1001));

        save(2, 1002);
        // AppState.location is only cleared before the third save, so this save runs after the
        // earlier 400 m fix; it records "Accuracy" and still saves.
        fix(12.925, 77.583, 600);
        host.wait(Duration.ofSeconds(21));
        assertEquals("Accuracy", AppState.locationFailure);
        assertTrue(saved(1002));

        // With AppState.location cleared and no fix sent, the wait ends in "Timeout", the location
        // dialog and no save.
        AppState.location = null;
        save(1, 1006);
        host.wait(Duration.ofSeconds(21));
        assertEquals("Timeout", AppState.locationFailure);
        assertEquals(string(R.string.loctit), dialogTitle());
        assertFalse(saved(1006));
    }

    @Test
    public void aBetterFixReplacesAPoorFirstOne() throws Exception {
        openDashboard();
        save(1, 1001);
        fix(12.925, 77.583, 600);
        host.wait(Duration.ofSeconds(1));
        // The 30 m fix a second after the 600 m one saves at once, without waiting out the
        // timeout.
        fix(12.925, 77.583, 30);
        assertTrue(saved(1001));
        assertEquals(30f, AppState.location.getAccuracy(), 0f);
    }

    @Test
    public void aFixOlderThanTwoMinutesIsIgnored() throws Exception {
        openDashboard();
        // Advancing the clock five minutes first keeps elapsedRealtimeNanos minus 150 s from going
        // below zero.
        host.wait(Duration.ofMinutes(5));
        save(1, 1001);
        // A fix 150 s old is past two minutes and ignored, while one 100 s old is accepted and
        // saves.
        fix(12.925, 77.583, 20, 150);
        assertFalse(saved(1001));
        fix(12.925, 77.583, 20, 100);
        assertTrue(saved(1001));
    }
}
