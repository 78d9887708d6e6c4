/*
 * Shows one lead's details, taken as a JSON string in the fragment arguments, and lets the user
 * record a visit outcome, edit the address or reassign the lead. bindDetails fills the views once
 * and wires the two status spinners, whose choices decide which follow-up, order, lost-to,
 * drop-reason and product sections are visible. A save click validates the inputs into
 * pendingUpdate, then hands control to Main's location flow through AppState.locationTask and
 * AppState.retryTask. checkLocationAndSave adds the position and, after an optional distance
 * confirmation, saveLead merges the update into leadJson, stores it in AppState.leadDb and queues
 * it with AppState.submitAction. Confirmations and the date picker also pass work through
 * Callables stored in AppState, and each one is assigned before the dialog or picker that leads to
 * it is shown.
 */
package in.gida.cbleads;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsFragment extends Fragment {
    private boolean initialized = false; //Set once the views have been bound
    /**
     * Positions in this array act as codes throughout: 0 is the unselected prompt, 1 Met the
     * customer, 2 Phone call, 3 Customer not available. The spinner listeners and the save handler
     * test these indexes, not the strings.
     */
    String[] visitStatusOptions = {"Tap to select", "Met the customer", "Phone call to the customer", "Customer not available", "Address Incorrect", "Customer does not exist"};
    String[] engStatusOptions = {"Tap to select", "Won", "Lost", "Under Discussion", "Requirement Dropped", "Customer not interested", "Data Quality Issue"};
    /**
     * Same list as engStatusOptions without Won, so every option after the prompt sits one index
     * lower. A spinner position must always be read against the array chosen by the current visit
     * status, and Won appears only for visit position 1.
     */
    String[] engStatusOptionsNoWon = {"Tap to select", "Lost", "Under Discussion", "Requirement Dropped", "Customer not interested", "Data Quality Issue"};
    /**
     * Created in bindDetails on the UI thread; date-picker results and address saves are posted
     * through it.
     */
    Handler handler;
    Spinner visitStatusSpinner, engStatusSpinner;
    /**
     * Parallel lists rebuilt by showHardwareSection: entry i holds a product name and its chosen
     * rating, which is Hot, Warm, Cold, NA, or empty when the user has not tapped that row.
     */
    ArrayList<String> productValues, productNames;
    /**
     * Built fresh on every save click and filled step by step by validation, checkLocationAndSave
     * and saveLead; it is the payload sent with saveAppData.
     */
    JSONObject pendingUpdate;
    /**
     * The lead parsed from the fragment's data argument; saves and address edits change it in
     * place before it is written back to AppState.leadDb.
     */
    JSONObject leadJson;

    /**
     * Runs once a position is available, from locationTask or retryTask. Copies latitude,
     * longitude and accuracy into pendingUpdate, then saves at once unless the lead has a stored
     * loc more than 500 metres away, in which case the user must confirm first. Any exception,
     * including one from a null AppState.location, ends the method without saving and without a
     * message.
     */
    private void checkLocationAndSave() {
        try {
            Location location = AppState.location;
            ((Main)getActivity()).dismissDialog();

            pendingUpdate.put("lat", location.getLatitude());
            pendingUpdate.put("lng",location.getLongitude());
            pendingUpdate.put("acc", location.getAccuracy());
            // A loc key that is missing, holds JSON null, or serializes as the text null all count
            // as no recorded position, so the save goes straight through.
            if(!leadJson.has("loc") || leadJson.get("loc") == null || leadJson.get("loc").toString().equals("null"))
                saveLead();
            else {
                // distanceBetween writes its result in metres into element 0. Example: a stored
                // loc and a current fix 620 m apart give dist[0] = 620, above the 500 m limit, so
                // the confirmation path runs; 300 m apart saves directly.
                float[] dist = new float[1];
                Location.distanceBetween(leadJson.getJSONObject("loc").getDouble("lat"), leadJson.getJSONObject("loc").getDouble("lng"),
                        location.getLatitude(), location.getLongitude(), dist);
                if (dist != null && dist[0] > 500.0f) {
                    // The confirm action sets de = Yes on both the local lead and the server
                    // payload before saving, so the location mismatch is recorded in both places.
                    AppState.uploadTask = new Callable() {
                        @Override
                        public JSONObject call() throws JSONException {
                            leadJson.put("de", "Yes");
                            pendingUpdate.put("de", "Yes");
                            saveLead();
                            return null;
                        }
                    };
                    AppState.syncTask = null;
                    ((Main) getActivity()).showDialog(R.string.locmismatchtitle, R.string.locmismatchmsg, R.string.yes, R.string.cancel);
                } else {
                    saveLead();
                }
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Merges the validated pendingUpdate into leadJson, updates the revisit counter and hot flag,
     * writes the lead to AppState.leadDb and queues pendingUpdate as a saveAppData action. Keys
     * that pendingUpdate lacks (fd, lf, on, lt) are put as null on the lead, and org.json removes
     * a key when it is put with null, so stale values are cleared.
     */
    private void saveLead() {
        try {
            pendingUpdate.put("leadid", leadJson.getInt("leadid"));
            // The save timestamp uses a 24-hour pattern with English month names, unlike the
            // 12-hour pattern used for fd.
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
            pendingUpdate.put("dt", format.format(new Date()));
            ((Main)getActivity()).showDialog(R.string.savetit, R.string.savemsg, R.string.ok, null);
            // The save handler puts vs before any other check, so this getString always finds it.
            leadJson.put("vs", pendingUpdate.getString("vs")); //VisitStatus
            if(pendingUpdate.has("es")) leadJson.put("es", pendingUpdate.getString("es")); //Engagement Status
            // The Under Discussion path stores a date-only string and the Customer not available
            // path one with the time, so the time is appended here once. The result matches the
            // "dd MMM yyyy hh:mm:ss a" pattern that bindDetails parses.
            leadJson.put("fd", pendingUpdate.has("fd") ? pendingUpdate.getString("fd").replace(" 09:00:00 AM", "")+" 09:00:00 AM" : null); //Follow up date
            leadJson.put("lf", pendingUpdate.has("lf") ? pendingUpdate.getJSONObject("lf") : null);
            String visitStatus = leadJson.has("vs") ? leadJson.getString("vs") : "";
            String engStatus = leadJson.has("es") ? leadJson.getString("es") : "";
            // rtc counts saves whose engagement status is Under Discussion. engStatus comes from
            // the lead, so when this save has no es the previously stored one is tested. The old
            // count is kept in rtc for the hot-flag test below: with a stored 3 and another Under
            // Discussion, the lead gets rtc 4 but 3 > 3 is false, so the flag survives this save
            // and is dropped on the next one.
            int rtc = leadJson.has("rtc") ? leadJson.getInt("rtc") : 0;
            if(!leadJson.has("rtc")) leadJson.put("rtc", 0);
            if(engStatus.equals("Under Discussion")) leadJson.put("rtc", rtc+1);
            //Is hot lead flag
            leadJson.put("isHot", pendingUpdate.getInt("isHot"));
            //Remove hot flag if required
            if(visitStatus.equals("Address Incorrect") || visitStatus.equals("Customer does not exist") || rtc > 3 || ((visitStatus.equals("Met the customer") || visitStatus.equals("Phone call to the customer")) && !engStatus.equals("Under Discussion"))) {
                leadJson.remove("isHot");
            }
            //Order No
            leadJson.put("on", pendingUpdate.has("on") ? pendingUpdate.getString("on") : null); //Order No
            //Lost to
            leadJson.put("lt", pendingUpdate.has("lt") ? pendingUpdate.getString("lt") : null); //Lost To
            // saveLeads takes an array, so the single lead is wrapped in a one-element array.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(leadJson);
            AppState.leadDb.saveLeads(jsonArray);
            // The local store is written before the action is queued and before Main.refresh runs,
            // so the refresh comes after the local copy is updated.
            AppState.submitAction("saveAppData", pendingUpdate);
            ((Main) getActivity()).refresh();
            ((Main)getActivity()).showDialog(R.string.savetit, R.string.savemsg, R.string.ok, null);
        } catch(Exception ex) {
        }
    }
    /**
     * Shows or hides the product rating section. When showing it, it rebuilds one row per product
     * with Hot, Warm, Cold and NA buttons and seeds productValues from the lead's lf object. Each
     * rebuild resets productNames and productValues, so ratings tapped earlier are replaced by the
     * stored ones. If building throws, the section is hidden again.
     */
    private void showHardwareSection(boolean show) {
        try
        {
            getView().findViewById(R.id.hwtitle).setVisibility(show ? View.VISIBLE :View.GONE);
            getView().findViewById(R.id.hwcon).setVisibility(show ? View.VISIBLE :View.GONE);
            getView().findViewById(R.id.opncon).setVisibility(show ? View.VISIBLE :View.GONE);
            // Hiding leaves productValues and productNames as they were; only the visible path
            // rebuilds them.
            if(!show) return;
            JSONObject loadedfire;
            if(leadJson.has("lf"))
                loadedfire = leadJson.getJSONObject("lf");
            else
                loadedfire = new JSONObject();
            // These names are the keys read from and written to the lf object, and their order
            // fixes the index used in the row tags.
            String[] products = {"DSL", "ILP","MPLS","LL","DEL","PRI","Mobile","Other Product"};
            final LinearLayout pcon = ((LinearLayout)getView().findViewById(R.id.hwcon));
            //To avoid duplicates
            pcon.removeAllViews();
            productValues = new ArrayList<>();
            productNames = new ArrayList<>();
            // index ties each row's button container (tag bcon plus index) to its slot in
            // productValues.
            int index = 0;
            for(final String product : products) {
                String prod = product.trim();
                // A product absent from lf starts as the empty string, which the save handler
                // rejects for every product except Other Product.
                String pval = loadedfire.has(prod) ? loadedfire.getString(prod) : "";
                productValues.add(pval);
                productNames.add(prod);
                LinearLayout lcon = new LinearLayout(getActivity().getApplicationContext());
                lcon.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lcon.setLayoutParams(lparams);
                lparams.topMargin = 12;
                pcon.addView(lcon);
                TextView label = new TextView(getActivity().getApplicationContext());
                label.setText(prod);
                label.setTextColor(Color.WHITE);
                label.setTextSize(18);
                label.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lparams.weight = 0.3f;
                lparams.rightMargin = 20;
                label.setLayoutParams(lparams);
                lcon.addView(label);
                LinearLayout btnCon = new LinearLayout(getActivity().getApplicationContext());
                btnCon.setOrientation(LinearLayout.HORIZONTAL);
                btnCon.setTag("bcon"+index);
                lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lparams.weight = 0.7f;
                btnCon.setLayoutParams(lparams);
                lcon.addView(btnCon);
                // Levels 1 to 4 map to Hot, Warm, Cold and NA. The level is stored in the button
                // tag (btn1 to btn4) so the shared click handler can recover it.
                for(int level=1; level<=4; level++) {
                    Button button = new Button(getActivity().getApplicationContext());
                    button.setText(level == 1 ? "Hot" : (level == 2 ? "Warm" : (level ==3 ? "Cold" : "NA")));
                    button.setTextColor(Color.WHITE);
                    button.setHeight(AppState.dpToPixels(20, getActivity().getApplicationContext()));
                    lparams = new LinearLayout.LayoutParams(0, AppState.dpToPixels(30, getActivity().getApplicationContext()));
                    lparams.weight = 0.25f;

                    button.setPadding(0,0,0,0);
                    button.setHeight(10);
                    // The drawable is chosen by position in the group (left, middle, middle,
                    // right), with a sel variant when the stored value matches this button. Cold
                    // uses its own selected drawable.
                    button.setBackgroundResource(getResources().getIdentifier(level == 1 ? (pval.equals("Hot") ? "btngrpleftsel" : "btngrpleft") :
                            (level == 2 ? (pval.equals("Warm") ? "btngrpmiddlesel" : "btngrpmiddle") :
                                    (level == 3 ? (pval.equals("Cold") ? "btngrpmiddleselcold" : "btngrpmiddle") : (pval.equals("NA") ? "btngrprightsel" : "btngrpright"))), "drawable", getActivity().getPackageName()));
                    button.setTag("btn"+level);
                    button.setLayoutParams(lparams);
                    btnCon.addView(button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Example: tapping Cold in the DSL row reads tag btn3, giving level 3.
                            // The group is repainted so only child 2 uses its selected drawable,
                            // then bcon0 is read from the parent and productValues[0] becomes
                            // Cold.
                            int level = Integer.parseInt(view.getTag().toString().replace("btn",""));
                            LinearLayout btnCon = (LinearLayout)view.getParent();
                            String selectedValue = (level == 1 ? "Hot" : (level == 2 ? "Warm" : (level ==3 ? "Cold" : "NA")));
                            // Children are repainted by index, with i + 1 compared to level, so
                            // this relies on the four buttons having been added in level order.
                            for(int i=0; i<btnCon.getChildCount(); i++)
                            {
                                View btn = btnCon.getChildAt(i);
                                if(btn != null)
                                    btn.setBackgroundResource(getResources().getIdentifier(i == 0 ? (level == i + 1 ? "btngrpleftsel" : "btngrpleft") :
                                            (i == 1 ? (level == i + 1 ? "btngrpmiddlesel" : "btngrpmiddle") :
                                                    (i == 2 ? (level == i + 1 ? "btngrpmiddleselcold" : "btngrpmiddle") : (level == i + 1 ? "btngrprightsel" : "btngrpright"))), "drawable", getActivity().getPackageName()));
                            }
                            //Set the current value as selected
                            int selectedIndex = Integer.parseInt(btnCon.getTag().toString().replace("bcon",""));
                            productValues.set(selectedIndex, selectedValue);
                        }
                    });
                }
                index++;
            }
        } catch(Exception ex) {
            // With show false the call sets the visibilities and returns before any building step.
            showHardwareSection(false);
        }
    }
    /**
     * Creates the fragment with the raw lead JSON stored under the data argument, which
     * onCreateView parses into leadJson.
     */
    public static final DetailsFragment newInstance(String data)
    {
        DetailsFragment f = new DetailsFragment();
        Bundle bdl = new Bundle(1);
        bdl.putString("data", data);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        try {
            // If parsing fails, leadJson stays null and every later lead access throws.
            // bindDetails then stops at its first lookup and leaves the views unfilled.
            leadJson = new JSONObject(getArguments().getString("data"));
        } catch(Exception ex) {
        }
        return view;
    }
    /**
     * Binds lead values into the views and installs every listener. It needs getView() to be
     * non-null, which is why onActivityCreated calls it. Any exception stops binding at that point
     * without a message, and the listeners after it stay unset.
     */
    public void bindDetails() {
        //Only run databind if it is not called previously
        if(initialized) return;
        initialized = true;
        handler = new Handler();
        try {
            ((TextView)getView().findViewById(R.id.customername)).setText(leadJson.optString("cn"));
            ((TextView)getView().findViewById(R.id.customeraddress)).setText(leadJson.optString("ad") + " - " + leadJson.optString("pc"));
            ((TextView)getView().findViewById(R.id.segment)).setText(leadJson.optString("sg"));
            //If visit status is Met the customer or Phone call, display products details and engagement status
            visitStatusSpinner = (Spinner)getView().findViewById(R.id.visitStatus);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, visitStatusOptions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            visitStatusSpinner.setAdapter(adapter);
            visitStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // Each visit-status change rebuilds the engagement adapter from the array for that
                // status and resets it to the prompt, so a previous engagement choice never
                // carries across. Example: switching from Met the customer to Phone call drops Won
                // from the list.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    //set product controls
                    showHardwareSection(position == 1 || position == 2);
                    //Set Engagement as per visit status
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, position == 1 ? engStatusOptions : engStatusOptionsNoWon);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    engStatusSpinner.setAdapter(adapter);
                    engStatusSpinner.setSelection(0);
                    // Engagement status applies only to Met the customer and Phone call; other
                    // statuses hide it.
                    getView().findViewById(R.id.engstatuscon).setVisibility(position == 1 || position == 2 ? View.VISIBLE : View.GONE);
                    //Show follow up date control if visit status is customer not available
                    getView().findViewById(R.id.followupCon).setVisibility(position == 3 ? View.VISIBLE : View.GONE);
                    //Hide all dependent controls and display them later selectively
                    //Eng Status
                    getView().findViewById(R.id.ordernocon).setVisibility(View.GONE);
                    getView().findViewById(R.id.obvaluecon).setVisibility(View.GONE);
                    getView().findViewById(R.id.losttocon).setVisibility(View.GONE);
                    getView().findViewById(R.id.dropreasoncon).setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing, just another required interface callback
                }
            });
            engStatusSpinner = (Spinner)getView().findViewById(R.id.engStatus);
            engStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The engagement string is taken from the array that matches the current visit
                    // status, because the same position means different options in the two arrays.
                    // Position 1 is Won under Met the customer but Lost under Phone call. The
                    // follow-up date shows for Customer not available, or for Under Discussion
                    // under either contact status.
                    int visitStsIndex = visitStatusSpinner.getSelectedItemPosition();
                    String eng = (visitStsIndex == 1 ? engStatusOptions : engStatusOptionsNoWon)[position];
                    //FollowupDate
                    getView().findViewById(R.id.followupCon).setVisibility(visitStsIndex == 3 ? View.VISIBLE : ((visitStsIndex == 1 || visitStsIndex == 2) && eng.equals("Under Discussion") ? View.VISIBLE : View.GONE));
                    //Order No & Order Value
                    getView().findViewById(R.id.ordernocon).setVisibility(visitStsIndex == 1 && eng.equals("Won") ? View.VISIBLE : View.GONE);
                    // Won is offered only under Met the customer, so this index check matches the
                    // only case in which Won can be chosen.
                    getView().findViewById(R.id.obvaluecon).setVisibility(visitStsIndex == 1 && eng.equals("Won") ? View.VISIBLE : View.GONE);
                    getView().findViewById(R.id.losttocon).setVisibility((visitStsIndex == 1 || visitStsIndex == 2) && eng.equals("Lost") ? View.VISIBLE : View.GONE);
                    getView().findViewById(R.id.dropreasoncon).setVisibility((visitStsIndex == 1 || visitStsIndex == 2) && eng.equals("Requirement Dropped") ? View.VISIBLE : View.GONE);
                    // Data Quality Issue hides the product section without rebuilding it. The save
                    // handler still walks productValues and skips only the final product-required
                    // check for this status.
                    if(eng.equals("Data Quality Issue")) {
                        //Hide all hardware products
                        getView().findViewById(R.id.hwtitle).setVisibility(View.GONE);
                        getView().findViewById(R.id.hwcon).setVisibility(View.GONE);
                        getView().findViewById(R.id.opncon).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing, just another required interface callback
                }
            });

            // The stored follow-up date includes a time. Only the date part is shown on the
            // button, in the same "dd MMM yyyy" form the save checks parse. A date that does not
            // parse leaves the button empty.
            if(leadJson.has("fd"))
            {
                try {
                    ((Button)getView().findViewById(R.id.followupDate)).setText(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(
                            new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.ENGLISH).parse(leadJson.getString("fd"))
                    ));
                } catch(Exception ex) {
                }
            }
            // Restores the stored visit status by matching its text against visitStatusOptions; a
            // value that is not found leaves the prompt selected.
            if(leadJson.has("vs"))
            {
                for(int i=0;i<visitStatusOptions.length;i++)
                {
                    if(visitStatusOptions[i].equals(leadJson.getString("vs")))
                    {
                        visitStatusSpinner.setSelection(i);
                        final int optVS = i;
                        // The engagement selection is applied 200 ms later so that it comes after
                        // the visit-status listener, which swaps the engagement adapter and resets
                        // it to position 0.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (leadJson.has("es")) {
                                        //get es from lead object and map to array and set spinner
                                        for (int j = 0; j < (optVS == 1 ? engStatusOptions : engStatusOptionsNoWon).length; j++) {
                                            if ((optVS == 1 ? engStatusOptions[j] : engStatusOptionsNoWon[j]).equals(leadJson.getString("es"))) {
                                                engStatusSpinner.setSelection(j);
                                                break;
                                            }
                                        }
                                    }
                                } catch(Exception ex) {
                                }
                            }
                        },200);
                        break;
                    }
                }
            }
            if(leadJson.has("on"))
            {
                ((EditText)getActivity().findViewById(R.id.orderno)).setText(leadJson.getString("on"));
            }
            if(leadJson.has("ob"))
            {
                ((EditText)getActivity().findViewById(R.id.obvalue)).setText(leadJson.getString("ob"));
            }
            if(leadJson.has("opn"))
            {
                ((EditText)getActivity().findViewById(R.id.opn)).setText(leadJson.getString("opn"));
            }
            //Local contact
            ((TextView)getView().findViewById(R.id.localcontact)).setText(leadJson.has("mob") ? leadJson.getString("mob") : "NA");
            //Data uploaded by
            ((TextView)getView().findViewById(R.id.uploadedby)).setText(leadJson.has("ub") ? leadJson.getString("ub") : "NA");
            //Vertex remarks
            ((TextView)getView().findViewById(R.id.vertexremarks)).setText(leadJson.has("vrm") ? leadJson.getString("vrm") : "vrm");
            //If vertex remarks are not defined, hide them
            if(!leadJson.has("vrm")) {
                getView().findViewById(R.id.vertextremarkstit).setVisibility(View.GONE);
                getView().findViewById(R.id.vertexremarks).setVisibility(View.GONE);
            }
            //Set lost to if visit status = met the customer or phone call and Eng Status = Lost
            if(leadJson.has("lt"))
            {
                ((EditText)getView().findViewById(R.id.lostto)).setText(leadJson.getString("lt"));
            }
            // set drop reason if visit status = met the customer or phone call and Eng Status = Requirement Dropped
            if(leadJson.has("rdr"))
            {
                ((EditText)getView().findViewById(R.id.dropreason)).setText(leadJson.getString("rdr"));
            }
            //Setup events
            getView().findViewById(R.id.clearFollowup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Button)getView().findViewById(R.id.followupDate)).setText("");
                }
            });
            getView().findViewById(R.id.followupDate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(view);
                }
            });
            // fetchTask is what DatePickerFragment.onDateSet calls after storing the picked day in
            // AppState.calendar. It posts to handler so the button update runs on the thread that
            // created handler.
            AppState.fetchTask = new Callable() {
                @Override
                public JSONObject call() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                                Calendar calendar = AppState.calendar;
                                // The picked calendar keeps the current time of day, so any later
                                // day is after now, and the string comparison rejects today.
                                // Example: picking today shows the invalid-date dialog; picking
                                // tomorrow puts that date on the button.
                                if(calendar.getTime().getTime() > new Date().getTime() && !format.format(calendar.getTime()).equals(format.format(new Date())))
                                {
                                    ((Button)getView().findViewById(R.id.followupDate)).setText(format.format(calendar.getTime()));
                                }
                                else {
                                    ((Main) getActivity()).showDialog(R.string.invaliddttit, R.string.invaliddtmsg, R.string.ok, null);
                                }
                            } catch(Exception ex) {
                            }
                        }
                    });

                    return null;
                }
            };
            //Show reassign button if vl is specified
            if(leadJson.has("vl"))
                getView().findViewById(R.id.reassign).setVisibility(View.VISIBLE);
            //Hide edit controls if the noedit flag is set
            if(leadJson.has("noedit") && leadJson.getInt("noedit") == 1) {
                getView().findViewById(R.id.saveDetails).setVisibility(View.GONE);
                getView().findViewById(R.id.reassign).setVisibility(View.GONE);
            }
            // Validates the form into a new pendingUpdate. Every failed check shows a dialog and
            // returns before any location work starts. Only when all checks pass are locationTask
            // and retryTask set and location updates started.
            getView().findViewById(R.id.saveDetails).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pendingUpdate = new JSONObject();
                    try {
                        int visitCustIndex = visitStatusSpinner.getSelectedItemPosition();
                        // A won lead needs at least one product marked Hot, Warm or Cold
                        boolean productRequired = false;
                        if(visitCustIndex == 0) {
                            ((Main)getActivity()).showDialog(R.string.error, R.string.selectvs, R.string.ok, null);
                            return;
                        }
                        pendingUpdate.put("vs", visitStatusOptions[visitCustIndex]);
                        // Met the customer and Phone call require an engagement status, and
                        // several engagement statuses require extra fields of their own.
                        if(visitCustIndex == 1 || visitCustIndex == 2) {
                            int engIndex = engStatusSpinner.getSelectedItemPosition();
                            if(engIndex == 0)
                            {
                                ((Main)getActivity()).showDialog(R.string.error, R.string.selectes, R.string.ok, null);
                                return;
                            }
                            String eng = (visitCustIndex == 1 ? engStatusOptions : engStatusOptionsNoWon)[engIndex];
                            pendingUpdate.put("es", eng);
                            if(eng.equals("Won")) {
                                //validate order no and order value
                                String orderno = ((EditText)getView().findViewById(R.id.orderno)).getText().toString();
                                // The order number must be exactly 10 characters; its content is
                                // not checked here.
                                if(orderno.length() != 10)
                                {
                                    ((Main)getActivity()).showDialog(R.string.ordernotit,R.string.ordernomsg, R.string.ok, null);
                                    return;
                                }
                                pendingUpdate.put("on",orderno);
                                // On single-line input, any value with a non-digit character
                                // becomes the empty string. Example: 12a50 gives an empty string
                                // and the error dialog; 4500 stays 4500.
                                String obvalue = ((EditText)getView().findViewById(R.id.obvalue)).getText().toString().replaceAll(".*[^\\d].*","");
                                // After the replacement, a length of 1 to 10 means 1 to 10 digits.
                                if(obvalue.length() < 1 || obvalue.length() > 10) {
                                    ((Main)getActivity()).showDialog(R.string.invalidobtit,R.string.invalidobmsg, R.string.ok, null);
                                    return;
                                }
                                pendingUpdate.put("ob",obvalue);
                                // productRequired is cleared later by any product rated Hot, Warm
                                // or Cold.
                                productRequired = true;
                            } else if (eng.equals("Lost")) {
                                String lostto = ((EditText)getView().findViewById(R.id.lostto)).getText().toString();
                                if(lostto.length() < 3)
                                {
                                    ((Main)getActivity()).showDialog(R.string.losttotit,R.string.losttomsg, R.string.ok, null);
                                    return;
                                }
                                pendingUpdate.put("lt",lostto);
                            } else if(eng.equals("Under Discussion")) {
                                // Under Discussion requires a date. The button text is in dd MMM
                                // yyyy form, whether set by the picker or by bindDetails.
                                String followupDtStr = ((Button) getView().findViewById(R.id.followupDate)).getText().toString();
                                if(followupDtStr == null || followupDtStr.length() <= 0) {
                                    ((Main) getActivity()).showDialog(R.string.error, R.string.followupdatemsg, R.string.ok, null);
                                    return;
                                }
                                SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy",Locale.ENGLISH);
                                // Parsing gives midnight of the chosen day, so a past day or today
                                // is rejected and only later days pass.
                                if(format.parse(followupDtStr).getTime() < new Date().getTime() || format.format(new Date()).equals(followupDtStr)) {
                                    ((Main) getActivity()).showDialog(R.string.invaliddttit, R.string.invaliddtmsg, R.string.ok, null);
                                    return;
                                } else {
                                    pendingUpdate.put("fd", followupDtStr);
                                }
                            } else if(eng.equals("Requirement Dropped")) {
                                // Requirement Dropped needs a reason of at least three characters.
                                String droppedReason = ((EditText)getView().findViewById(R.id.dropreason)).getText().toString();
                                if(droppedReason == null || droppedReason.length() < 3)
                                {
                                    ((Main)getActivity()).showDialog(R.string.losttotit,R.string.dropreasonmsg, R.string.ok, null);
                                    return;
                                }
                                pendingUpdate.put("rdr", droppedReason);
                            }
                        }
                        else if(visitCustIndex == 3) {
                            // For Customer not available the follow-up date is optional. An empty
                            // button leaves fd out of the update, so saveLead clears it on the
                            // lead.
                            String followupDtStr = ((Button)getView().findViewById(R.id.followupDate)).getText().toString();
                            if(followupDtStr.length() > 0)
                            {
                                //There is date specified, update followup date accordingly
                                //Check for valid followup date
                                SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy",Locale.ENGLISH);
                                if(format.parse(followupDtStr).getTime() < new Date().getTime() || format.format(new Date()).equals(followupDtStr))
                                {
                                    ((Main)getActivity()).showDialog(R.string.invaliddttit,R.string.invaliddtmsg, R.string.ok, null);
                                    return;
                                }
                                else {
                                    //Update follow up date
                                    pendingUpdate.put("fd", followupDtStr + " 09:00:00 AM");
                                }
                            }

                        }
                        // This is the default before the product loop, which raises it to 1 on any
                        // Hot rating; statuses without products keep 0.
                        pendingUpdate.put("isHot", 0);
                        //Products information
                        if(visitCustIndex == 1 || visitCustIndex == 2) {
                            JSONObject productJson = new JSONObject();
                            // Example: Won with every product NA passes the loop, because NA has
                            // length 2, but leaves productRequired true and shows the product
                            // error; rating DSL Warm clears it. An unrated product other than
                            // Other Product stops the save.
                            for(int ip=0; ip<productValues.size(); ip++) {
                                String pval = productValues.get(ip);
                                if(pval == null || pval.length() < 2 ) //2 chars is NA (Not applicable)
                                {
                                    if(productNames.get(ip).equals("Other Product")) continue;
                                    ((Main)getActivity()).showDialog(R.string.missinginput,R.string.missinghw, R.string.close, null);
                                    return;
                                }
                                //Check for hot lead condition
                                if(pval.equals("Hot")) pendingUpdate.put("isHot", 1);
                                if(pval.equals("Hot") || pval.equals("Warm") || pval.equals("Cold"))
                                    productRequired = false;
                                // Other Product rated anything but NA needs a description of at
                                // least five characters from the opn field. When it is unrated,
                                // the continue above has already skipped it.
                                if(productNames.get(ip).equals("Other Product") && !productValues.get(ip).equals("NA"))
                                {
                                    String other = ((EditText)getView().findViewById(R.id.opn)).getText().toString();
                                    if(other == null || other.length() < 5) {
                                        ((Main)getActivity()).showDialog(R.string.missinginput,R.string.missingopn, R.string.ok, null);
                                        return;
                                    }
                                    pendingUpdate.put("opn", other);
                                }
                                productJson.put(productNames.get(ip), productValues.get(ip));
                            }
                            if(productRequired && !pendingUpdate.getString("es").equals("Data Quality Issue")) {
                                ((Main)getActivity()).showDialog(R.string.hwerrortit,R.string.hwerrormsg, R.string.ok, null);
                                return;
                            }
                            // For statuses without products, lf is put as null, which org.json
                            // drops from pendingUpdate; saveLead then clears lf on the lead as
                            // well.
                            pendingUpdate.put("lf", productJson);
                        } else
                            pendingUpdate.put("lf", null);
                        // Both tasks are set before location updates start and before the wait
                        // dialog shows. locationTask saves with a fresh position, and retryTask
                        // handles a wait that ended without one.
                        AppState.locationTask = new Callable() {
                            @Override
                            public Object call() {
                                ((Main)getActivity()).dismissDialog();
                                checkLocationAndSave();
                                return null;
                            }
                        };
                        AppState.retryTask = new Callable() {
                            @Override
                            public Object call() {
                                ((Main)getActivity()).dismissDialog();
                                // A GPS failure leads to the location settings screen. Otherwise a
                                // known last position is still used for the save, and only a
                                // missing one prompts for settings.
                                String tag = AppState.locationFailure;
                                if(tag != null && tag.equals("GPS")) {
                                    AppState.uploadTask = new Callable() {
                                        @Override
                                        public JSONObject call() {
                                            getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                            return null;
                                        }
                                    };
                                    ((Main)getActivity()).showDialog(R.string.loctit, R.string.locmsg, R.string.locset, null);
                                } else {
                                    if(AppState.location == null) {
                                        AppState.uploadTask = new Callable() {
                                            @Override
                                            public JSONObject call() {
                                                getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                                return null;
                                            }
                                        };
                                        ((Main)getActivity()).showDialog(R.string.loctit, R.string.locmsg2, R.string.locset, R.string.close);
                                    } else
                                        checkLocationAndSave();
                                }
                                return null;
                            }
                        };
                        ((Main)getActivity()).startLocationUpdates();
                        ((Main)getActivity()).showDialog(R.string.waitgpstit, R.string.waitgpsmsg, null, null);
                    } catch(Exception ex) {
                    }
                }
            });
            //Reassign lead
            getView().findViewById(R.id.reassign).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // statusTask reads AppState.lastTag as the reason when it runs, not when it is
                    // created.
                    AppState.statusTask = new Callable() {
                        @Override
                        public JSONObject call() {
                            try {
                                //Process assignment
                                JSONObject params = new JSONObject();
                                params.put("fun", "reassignLead");
                                params.put("leadID", leadJson.getString("leadid"));
                                params.put("reassignReason",AppState.lastTag);
                                new ServerRequestTask().start(params, getActivity(), new ResultCallback() {
                                    @Override
                                    public void onResult(String serverResponse) {
                                        // A null response is treated as a network failure and fail
                                        // as a server rejection. Anything else counts as success,
                                        // which deletes the lead from the local store and
                                        // refreshes.
                                        if (serverResponse == null) {
                                            ((Main) getActivity()).showInternetError();
                                        } else if (serverResponse.equals("fail")) {
                                            ((Main)getActivity()).showDialog(R.string.error, R.string.saveerrmsg, R.string.close, null);
                                        } else {
                                            try {
                                                //Remove the lead and refresh the page
                                                ((Main)getActivity()).showDialog(R.string.savetit, R.string.savemsg, R.string.close, null);
                                                AppState.leadDb.deleteLead(leadJson.getLong("leadid"));
                                                ((Main) getActivity()).refresh();
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                });
                            } catch(Exception ex) {
                            }
                            return null;
                        }
                    };
                    // statusTask is prepared before the reason dialog opens. The reassignment runs
                    // only when the user taps a reason.
                    try {
                        //Ask for the reassign reason
                        ((Main)getActivity()).showErrorDialog(R.string.reassignreason, R.string.reassign, R.string.cancel,
                                new JSONArray("[\"Data Quality Issue\",\"No Requirement\"]").toString(),null);
                    } catch (Exception ex) {
                    }
                }
            });
            //Edit address button
            getView().findViewById(R.id.editaddressbtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The edit fields are refilled from the lead each time editing opens, which
                    // discards any text left from an earlier edit.
                    try {
                        ((EditText) getView().findViewById(R.id.addressedit)).setText(leadJson.getString("ad"));
                        ((EditText) getView().findViewById(R.id.pincodeedit)).setText(leadJson.getString("pc"));
                    } catch(Exception ignored) {

                    }
                    // The edit and close buttons swap, so only one of them shows at a time.
                    getView().findViewById(R.id.editaddressbtn).setVisibility(View.GONE);
                    getView().findViewById(R.id.closeaddressbtn).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.addresseditcon).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.customeraddress).setVisibility(View.GONE);
                }
            });
            //Save address button
            getView().findViewById(R.id.saveAddress).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveAddress();
                }
            });
            //Close address button
            getView().findViewById(R.id.closeaddressbtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getView().findViewById(R.id.editaddressbtn).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.closeaddressbtn).setVisibility(View.GONE);
                    getView().findViewById(R.id.addresseditcon).setVisibility(View.GONE);
                    getView().findViewById(R.id.customeraddress).setVisibility(View.VISIBLE);
                }
            });
            ((EditText)getView().findViewById(R.id.pincodeedit)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the pincode field submits the same way as the save button. Returning
                    // false keeps the keyboard's default handling for every action.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        saveAddress();
                        return false;
                    }
                    return false;
                }
            });
            ((EditText)getView().findViewById(R.id.addressedit)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Next moves focus to the pincode field explicitly.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        //Set focus to the pincode field
                        getView().findViewById(R.id.pincodeedit).requestFocus();
                    }
                    return false;
                }
            });
        } catch(Exception ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Validates the edited address, which needs at least 10 characters, and the pincode, which
     * needs exactly 6, then asks for confirmation. The update itself is deferred into
     * AppState.uploadTask. Example: a 5-character pincode shows the pincode error and nothing is
     * stored.
     */
    public void saveAddress() {
        final String address = ((EditText) getView().findViewById(R.id.addressedit)).getText().toString();
        final String pincode = ((EditText) getView().findViewById(R.id.pincodeedit)).getText().toString();
        if(address.length() < 10) {
            ((Main) getActivity()).showDialog(R.string.address_err_tit, R.string.address_err_msg, R.string.ok, null);
        }
        else if (pincode.length() != 6)
            ((Main) getActivity()).showDialog(R.string.pincode_err_tit, R.string.pincode_err_msg, R.string.ok, null);
        else {
            //show confirmation dialog
            AppState.uploadTask = new Callable() {
                @Override
                public JSONObject call() {
                    // The update is posted to handler so the view changes run on its thread
                    // whichever thread calls uploadTask.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // leadJson is changed first, so the copy saved to leadDb below
                                // carries the new address.
                                leadJson.put("ad", address);
                                leadJson.put("pc", pincode);
                            } catch(Exception ignored) {

                            }
                            try {
                                //Update current page address
                                ((TextView)getView().findViewById(R.id.customeraddress)).setText(address + " - " + pincode);
                                getView().findViewById(R.id.editaddressbtn).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.closeaddressbtn).setVisibility(View.GONE);
                                getView().findViewById(R.id.addresseditcon).setVisibility(View.GONE);
                                getView().findViewById(R.id.customeraddress).setVisibility(View.VISIBLE);

                                //Refresh page pending count
                                ((Main)getActivity()).refreshPending = true;
                                //Update current lead details and store it in leadDB, build dataObject to be sent later
                                JSONArray jsonArray = new JSONArray();
                                jsonArray.put(leadJson);
                                AppState.leadDb.saveLeads(jsonArray);
                                // The server payload carries only the address, pincode and leadid,
                                // not the whole lead.
                                JSONObject addrJson = new JSONObject();
                                addrJson.put("ad", address);
                                addrJson.put("pc", pincode);
                                addrJson.put("leadid", leadJson.getInt("leadid"));
                                AppState.submitAction("saveAddress", addrJson);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    return null;
                }
            };
            ((Main) getActivity()).showDialog(R.string.address_save_confirm, R.string.address_save_confirm_msg, R.string.save, R.string.cancel);
        }
    }
    /**
     * The picker reports its result through AppState.fetchTask, which bindDetails sets.
     */
    public void showDatePicker(View view) {
        DialogFragment datePicker = new DatePickerFragment();
        datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound here, after the layout from onCreateView exists. The initialized flag makes
        // repeat calls do nothing.
        bindDetails();
    }
    /**
     * Date picker that opens on tomorrow and hands the chosen day back through AppState.calendar
     * and AppState.fetchTask, with no direct reference to the fragment.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //Default to tomorrow's date
            final Calendar c = Calendar.getInstance();
            // Adding one day rolls over month and year ends, so on the last day of a month the
            // picker opens on the first of the next.
            c.add(Calendar.DAY_OF_MONTH, 1);
            int year = c.get(Calendar.YEAR);
            // Calendar months are zero-based and DatePickerDialog takes them the same way, so no
            // adjustment is made.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            // set keeps the current time of day, which lets fetchTask's after-now check accept
            // tomorrow.
            calendar.set(year,month,day);
            try {
                AppState.calendar = calendar;
                // If fetchTask is unset or throws, the exception is caught and the choice is
                // dropped.
                AppState.fetchTask.call();
                return;
            } catch(Exception ex) {
            }
        }
    }
}
