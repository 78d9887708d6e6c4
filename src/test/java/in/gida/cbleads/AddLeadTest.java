/*
 * Drives the add-lead form on a signed-in dashboard. Opening the form hides the pager. Each field
 * check rejects one bad value in turn with its own error dialog. A valid submission closes the
 * form and brings the pager back, and after a refresh the lead shows in the today list with the
 * chosen addpt value stored on it.
 */
package in.gida.cbleads;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 12: add a lead. */
public class AddLeadTest extends AppTest {
    /**
     * All four fields are typed again and saved on every call, so the form is re-validated in
     * full; only one value is bad per call, which tells which check raised the dialog title.
     */
    private void fill(String name, String address, String pincode, String mobile) {
        host.type(R.id.addcn, name);
        host.type(R.id.addad, address);
        host.type(R.id.addpc, pincode);
        host.type(R.id.addmob, mobile);
        host.tap(R.id.addsave);
    }

    @Test
    public void aCheckedLeadIsAddedAndSyncsBack() throws Exception {
        openDashboard();
        host.tap(R.id.addleadbtn);
        assertEquals(View.VISIBLE, host.view(R.id.addleadcon).getVisibility());
        assertEquals(View.GONE, host.view(R.id.pager).getVisibility());
        // The pickers are filled before any input: three entries in addsg and four in addpt.
        assertEquals(3, ((Spinner) host.view(R.id.addsg)).getCount());
        assertEquals(4, ((Spinner) host.view(R.id.addpt)).getCount());

        // Runs one bad value per call: a two-letter name, a short address, a five-digit pincode
        // and a five-digit mobile number, each with its own error title.
        fill("AB", "4, Church Street, Bengaluru", "560001", "9845011111");
        assertEquals(string(R.string.invalid_cn_tit), dialogTitle());
        fill("Church Street Books", "Church St", "560001", "9845011111");
        assertEquals(string(R.string.address_err_tit), dialogTitle());
        fill("Church Street Books", "4, Church Street, Bengaluru", "56001", "9845011111");
        assertEquals(string(R.string.pincode_err_tit), dialogTitle());
        fill("Church Street Books", "4, Church Street, Bengaluru", "560001", "98450");
        assertEquals(string(R.string.mob_err_tit), dialogTitle());

        ((Spinner) host.view(R.id.addpt)).setSelection(2);
        // The addpt selection made just before this valid submission is read back after the
        // refresh as the stored "pt" value "Fixedline".
        fill("Church Street Books", "4, Church Street, Bengaluru", "560001", "9845011111");
        assertEquals(string(R.string.savetit), dialogTitle());
        assertEquals(View.GONE, host.view(R.id.addleadcon).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.pager).getVisibility());

        // The new lead reaches the lists only through a refresh, and the test expects the server
        // to give it id 1009.
        host.tap(R.id.refresh);
        assertTrue(shown(1).contains("1009"));
        assertEquals("Fixedline", AppState.leadDb.getLead(1009L).getString("pt"));
    }
}
