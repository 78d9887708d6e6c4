/*
 * Fills in a lead's details page and saves it. choose sets a spinner position, level taps one
 * level button in a product row of hwcon, and allProducts sets rows 0 to 6 alike. One test saves a
 * complete outcome, which waits for a location fix before it is stored and uploaded. Another walks
 * the validation messages in the order the save checks them. The third shows that a fix far from
 * the lead asks before saving.
 */
package in.gida.cbleads;

import android.view.ViewGroup;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: record a visit outcome, with its location fix (job 18) and upload (job 14). */
public class SaveVisitTest extends AppTest {
    /**
     * Set by each test from openLead before any helper runs; every helper finds its views through
     * it.
     */
    private DetailsFragment details;

    private void choose(int spinner, int position) {
        ((Spinner) details.getView().findViewById(spinner)).setSelection(position);
        host.settle();
    }

    /** Taps a product's level: 1 Hot, 2 Warm, 3 Cold, 4 NA. */
    private void level(int product, int level) {
        ViewGroup row = (ViewGroup) ((ViewGroup) details.getView().findViewById(R.id.hwcon)).getChildAt(product);
        // The row's second child holds the level buttons in the order Hot, Warm, Cold, NA, so
        // level 1 taps index 0.
        host.tap(((ViewGroup) row.getChildAt(1)).getChildAt(level - 1));
    }

    private void allProducts(int level) {
        for (int product = 0; product < 7; product++) level(product, level);
    }

    private String saveMessage() {
        host.tap(details.getView().findViewById(R.id.saveDetails));
        // Taps save and returns the info_msg text of the dialog that appears, which is how each
        // validation step is read.
        return ((android.widget.TextView) host.dialog().findViewById(R.id.info_msg)).getText().toString();
    }

    @Test
    public void aCheckedOutcomeWaitsForAFixThenIsSavedAndUploaded() throws Exception {
        openDashboard();
        details = openLead(1, 1001);
        choose(R.id.visitStatus, 1);
        choose(R.id.engStatus, 5);
        allProducts(4);
        // After every row is set to NA, row 0 is set to Hot; the upload below reports it as lf.DSL
        // "Hot", which ties row 0 to DSL.
        level(0, 1);
        // The first save only shows waitgpstit and stores nothing, as the missing "vs" shows; the
        // outcome is written once fix() supplies a location.
        host.tap(details.getView().findViewById(R.id.saveDetails));
        assertEquals(string(R.string.waitgpstit), dialogTitle());
        assertFalse(AppState.leadDb.getLead(1001L).has("vs"));

        // Unlike the fix in aFixFarFromTheLeadAsksFirst, this one completes the save without a
        // mismatch question.
        fix(12.9251, 77.5831, 20);
        JSONObject saved = AppState.leadDb.getLead(1001L);
        assertEquals("Met the customer", saved.getString("vs"));
        assertEquals("Customer not interested", saved.getString("es"));
        assertEquals("New", saved.getString("status"));
        assertTrue(shown(4).contains("1001"));
        // Status stays "New", yet the lead moves from list 1 to list 4 once its outcome is
        // recorded.
        assertFalse(shown(1).contains("1001"));
        JSONObject sent = serverLeads("1001").getJSONObject(0);
        assertEquals("Customer not interested", sent.getString("es"));
        assertEquals("Hot", sent.getJSONObject("lf").getString("DSL"));
        // The count is back to 0 once the server holds the lead, so no upload is left running.
        assertEquals(0, AppState.uploadCount);
    }

    @Test
    public void eachMissingOrWrongFieldShowsItsDialog() throws Exception {
        openDashboard();
        details = openLead(1, 1001);
        assertEquals(string(R.string.selectvs), saveMessage());
        choose(R.id.visitStatus, 1);
        assertEquals(string(R.string.selectes), saveMessage());
        choose(R.id.engStatus, 1);
        host.type(R.id.orderno, "ORD123");
        // "ORD123" is refused; the 10-character "ORD1234567" typed next gets past this check,
        // because the following message is about the order value.
        assertEquals(string(R.string.ordernomsg), saveMessage());
        host.type(R.id.orderno, "ORD1234567");
        host.type(R.id.obvalue, "12a");
        // The order value must be numeric: "12a" is refused, while "50000" moves on to the product
        // levels.
        assertEquals(string(R.string.invalidobmsg), saveMessage());
        host.type(R.id.obvalue, "50000");
        assertEquals(string(R.string.missinghw), saveMessage());
        allProducts(4);
        // Setting every product to NA is itself refused; at least one product needs a real level
        // before the next check.
        assertEquals(string(R.string.hwerrormsg), saveMessage());
        level(6, 3);
        level(7, 2);
        assertEquals(string(R.string.missingopn), saveMessage());
        // Each later engagement status needs its own extra field: status 2 a valid lost-to ("X" is
        // refused), 3 a follow-up date, 4 a drop reason.
        choose(R.id.engStatus, 2);
        host.type(R.id.lostto, "X");
        assertEquals(string(R.string.losttomsg), saveMessage());
        choose(R.id.engStatus, 3);
        assertEquals(string(R.string.followupdatemsg), saveMessage());
        choose(R.id.engStatus, 4);
        assertEquals(string(R.string.dropreasonmsg), saveMessage());
    }

    @Test
    public void aFixFarFromTheLeadAsksFirst() throws Exception {
        openDashboard();
        details = openLead(1, 1001);
        choose(R.id.visitStatus, 4);
        host.tap(details.getView().findViewById(R.id.saveDetails));
        // This fix is farther from the lead, so locmismatchtitle asks first, and nothing is stored
        // until the positive button is tapped.
        fix(12.9716, 77.6070, 20);
        assertEquals(string(R.string.locmismatchtitle), dialogTitle());
        assertFalse(AppState.leadDb.getLead(1001L).has("vs"));
        host.tapInDialog(R.id.positiveBtn);
        // Confirming stores "de" as "Yes" and uploads visit status position 4 as "Address
        // Incorrect".
        assertEquals("Yes", AppState.leadDb.getLead(1001L).getString("de"));
        JSONObject sent = serverLeads("1001").getJSONObject(0);
        assertEquals("Address Incorrect", sent.getString("vs"));
    }
}
