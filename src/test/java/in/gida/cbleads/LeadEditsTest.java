/*
 * Exercises three edits on an opened lead's details. The follow-up date picker only fills the
 * button with a day after today. The address editor checks the address and a six-digit pincode,
 * then asks for confirmation before saving locally and sending the change to the server. Reassign
 * lists reasons, and tapping one removes the lead from the local database, the today list and the
 * server.
 */
package in.gida.cbleads;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 9, 10 and 11 on a lead's details: follow-up date, edit address, reassign. */
public class LeadEditsTest extends AppTest {
    /**
     * The latest dialog must be the picker opened by the tap. Setting the date and pressing its
     * positive button runs the app's date listener as a user's pick would.
     */
    private void pickDate(DetailsFragment details, Calendar day) {
        host.tap(details.getView().findViewById(R.id.followupDate));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        host.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void onlyADateAfterTodayFillsTheFollowupButton() throws Exception {
        openDashboard();
        DetailsFragment details = openLead(1, 1001);
        ((Spinner) details.getView().findViewById(R.id.visitStatus)).setSelection(3);
        // The visit status picked at position 3 shows the follow-up container once settle lets the
        // selection listener run.
        host.settle();
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.followupCon).getVisibility());
        Button date = details.getView().findViewById(R.id.followupDate);
        Calendar day = Calendar.getInstance();
        // Two days ahead is after today, so the button shows that day as "dd MMM yyyy".
        day.add(Calendar.DATE, 2);
        pickDate(details, day);
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime()), date.getText().toString());
        // Today is refused with the invalid-date dialog; after it is dismissed the button still
        // shows the day picked earlier, so a rejected pick changes nothing.
        pickDate(details, Calendar.getInstance());
        assertEquals(string(R.string.invaliddttit), dialogTitle());
        host.tapInDialog(R.id.positiveBtn);
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime()), date.getText().toString());
        host.tap(details.getView().findViewById(R.id.clearFollowup));
        assertEquals("", date.getText().toString());
    }

    @Test
    public void anEditedAddressIsCheckedConfirmedSavedAndSent() throws Exception {
        openDashboard();
        DetailsFragment details = openLead(1, 1001);
        host.tap(details.getView().findViewById(R.id.editaddressbtn));
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.addresseditcon).getVisibility());
        // The editor is filled with the lead's stored pincode, "560011".
        assertEquals("560011", text(R.id.pincodeedit));
        // "Jayanagar" alone fails the address check while the pincode is still valid; next a full
        // address with the five-digit "56001" fails the pincode check.
        host.type(R.id.addressedit, "Jayanagar");
        host.tap(details.getView().findViewById(R.id.saveAddress));
        assertEquals(string(R.string.address_err_tit), dialogTitle());
        host.type(R.id.addressedit, "3, 9th Main, Jayanagar, Bengaluru");
        host.type(R.id.pincodeedit, "56001");
        host.tap(details.getView().findViewById(R.id.saveAddress));
        assertEquals(string(R.string.pincode_err_tit), dialogTitle());
        host.type(R.id.pincodeedit, "560041");
        host.tap(details.getView().findViewById(R.id.saveAddress));
        assertEquals(string(R.string.address_save_confirm), dialogTitle());
        // Only after confirmation is the change saved; the details line joins address and pincode
        // with " - ".
        host.tapInDialog(R.id.positiveBtn);
        assertEquals("3, 9th Main, Jayanagar, Bengaluru - 560041", text(R.id.customeraddress));
        assertEquals("560041", AppState.leadDb.getLead(1001L).getString("pc"));
        // Reading the server's copy shows that the edit was sent, not just stored on the device.
        JSONObject sent = serverLeads("1001").getJSONObject(0);
        assertEquals("3, 9th Main, Jayanagar, Bengaluru", sent.getString("ad"));
        assertEquals("560041", sent.getString("pc"));
    }

    @Test
    public void aTappedReasonReassignsTheLead() throws Exception {
        openDashboard();
        DetailsFragment details = openLead(1, 1006);
        host.tap(details.getView().findViewById(R.id.reassign));
        assertEquals(string(R.string.reassignreason), dialogTitle());
        LinearLayout reasons = host.dialog().findViewById(R.id.listCon);
        // Reason rows are TextViews in listCon, and the one at index 1 is "No Requirement".
        assertEquals("No Requirement", ((TextView) reasons.getChildAt(1)).getText().toString());
        host.tap(reasons.getChildAt(1));
        assertEquals(string(R.string.savetit), dialogTitle());
        // After the reason is tapped, the lead is gone from the local database, from the today
        // list and from the server's leads for Asha.
        assertNull(AppState.leadDb.getLead(1006L));
        assertFalse(shown(1).contains("1006"));
        assertEquals(0, serverLeads("1006").length());
    }
}
