/*
 * Shows one list screen chosen by mode: 0 the dashboard, 1 leads due today, 2 tomorrow, 3 hot, and
 * any other value visited leads. newInstance puts mode in the arguments, onCreateView reads it,
 * and onActivityCreated calls populate. populate binds the matching AppState list, loading it
 * first when it is null. On the dashboard, cached JSON from shared preferences seeds the items and
 * users. Two spinners then choose a user and, for a CP-role user, an entry from that user's list;
 * each choice calls loadData, which asks the server for getDashboard and swaps the rows through
 * handler.
 */
package in.gida.cbleads;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeadListFragment extends Fragment {
    /**
     * Stays -1 until onCreateView reads the argument.
     */
    int mode = -1;
    boolean loaded = false;
    RowAdapter adapter;
    ArrayList<JSONObject> leads;
    /**
     * True when the last selection came from cpSpinner; loadData then sends that choice, and the
     * reply leaves cpSpinner's entries as they are.
     */
    boolean cpFilter = false;
    Spinner userSpinner;
    Spinner cpSpinner;
    /**
     * Users from the last reply that rebuilt cpSpinner; spinner entry i maps to cpUsers entry i -
     * 1, because entry 0 is the "Select FSE" prompt.
     */
    JSONArray cpUsers;
    /**
     * Created in populate, so it posts to the looper of the thread that ran populate.
     */
    Handler handler;

    /**
     * Passing mode through the arguments bundle lets it survive when the system recreates the
     * fragment.
     */
    public static final LeadListFragment newInstance(int mode)
    {
        LeadListFragment f = new LeadListFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("mode", mode);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        mode = getArguments().getInt("mode");
        return rootView;
    }

    public void populate() {
        // loaded is set only once getView() is non-null, so an early call with getView() null returns without
        // blocking a later retry.
        if (loaded || getView() == null)
            return;
        loaded = true;
        handler = new Handler();
        ((TextView) getView().findViewById(R.id.nodatatitle)).setText(mode == 0 ? "DASHBOARD" : mode == 1 ? "TODAY" : mode == 2 ? "TOMORROW" : mode == 3 ? "HOT LEADS" : "VISITED LEADS");
        ((TextView) getView().findViewById(R.id.listtitle)).setText(mode == 0 ? "DASHBOARD" : mode == 1 ? "TODAY" : mode == 2 ? "TOMORROW" : mode == 3 ? "HOT LEADS" : "VISITED LEADS");
        // Tapping the empty-list panel shows a wait dialog and starts sending the upload queue.
        getView().findViewById(R.id.nodata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) getActivity()).showDialog(R.string.waitleadtitle, R.string.waitleadmsg, null, null);
                AppState.syncUploads();
            }
        });
        try {
            if(mode == 0)
                ((TextView)getView().findViewById(R.id.nodatamsg)).setText("No data available. Tap to refresh");
            if (mode == 0) {
                // The cached dashboard needs both "dp" and "users" arrays; if either is missing,
                // the catch ends populate, and since loaded is already true it won't run again.
                SharedPreferences prefs = getActivity().getSharedPreferences("in.gida.cbleads.sferp", android.content.Context.MODE_PRIVATE);
                String dashString = prefs.getString("dashboard", null);
                if (dashString != null) {
                    JSONObject dashboard = new JSONObject(dashString);
                    JSONArray items = dashboard.getJSONArray("dp");
                    AppState.dashboardItems = new ArrayList<JSONObject>();
                    AppState.dashboardUsers = new ArrayList<JSONObject>();
                    for (int i = 0; i < items.length(); i++) {
                        AppState.dashboardItems.add(items.getJSONObject(i));
                    }
                    JSONArray users = dashboard.getJSONArray("users");
                    for(int i = 0; i < users.length(); i++) {
                        AppState.dashboardUsers.add(users.getJSONObject(i));
                    }
                    leads = AppState.dashboardItems;
                }
            } else
                leads = mode == 1 ? AppState.dueLeads : (mode == 2 ? AppState.tomorrowLeads : (mode == 3 ? AppState.hotLeads : AppState.visitedLeads));
            // Only a null list triggers loading; an empty list is shown as it is.
            if (leads == null) {
                if (mode == 0)
                    AppState.dashboardTask.call();
                else
                    AppState.leadDb.loadLeadLists();
            }
            // Read again because loadLeadLists assigns new list objects to AppState; if the list
            // is still null, size() throws and the catch leaves the inflated layout unchanged.
            leads = mode == 0 ? AppState.dashboardItems : (mode == 1 ? AppState.dueLeads : (mode == 2 ? AppState.tomorrowLeads : (mode == 3 ? AppState.hotLeads : AppState.visitedLeads)));
            getView().findViewById(R.id.nodata).setVisibility(leads.size() > 0 ? View.GONE : View.VISIBLE);
            getView().findViewById(R.id.listCon).setVisibility(leads.size() > 0 ? View.VISIBLE : View.GONE);
            // Looked up in every mode; loadData does nothing while it is null or mode isn't 0.
            userSpinner = (Spinner) getView().findViewById(R.id.dbUser);
            if(leads != null && leads.size() > 0) {
                adapter = new RowAdapter(leads);
                ListView mainList = (ListView)getView().findViewById(R.id.mainList);
                mainList.setAdapter(adapter);
                // Only lead lists open details on tap, taking the item by position from the list
                // bound here.
                if (mode != 0) {
                    mainList.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            try {
                                JSONObject detailVO = leads.get(position);
                                ((Main) getActivity()).showDetails(detailVO);
                            } catch (Exception ex) {

                            }
                        }
                    });
                }
                else {
                    mainList.setDivider(null);
                    mainList.setDividerHeight(0);
                    // The user spinner appears only when more than one dashboard user is cached.
                    // Entry 0 is the first user itself, and loadData sends no user for it, so
                    // choosing it asks for the default dashboard; with users A and B, picking B
                    // sends B's userid.
                    if(AppState.dashboardUsers.size() > 1) {
                        userSpinner.setVisibility(View.VISIBLE);
                        String[] items = new String[AppState.dashboardUsers.size()];
                        for(int i = 0; i < AppState.dashboardUsers.size(); i++) {
                            items[i] = AppState.dashboardUsers.get(i).getString("name")+" ("+AppState.dashboardUsers.get(i).getString("roleid")+")";
                        }
                        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, items);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        userSpinner.setAdapter(spinnerArrayAdapter);
                        userSpinner.setSelection(0);
                        userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // A user choice clears cpFilter, so the reply rebuilds or hides
                                // cpSpinner for the new user.
                                cpFilter = false;
                                loadData();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                        // Its listener is attached here, but its entries and visibility are set by
                        // loadData's reply.
                        cpSpinner = (Spinner) getView().findViewById(R.id.cpUser);
                        cpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                cpFilter = true;
                                loadData();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    }
                }
            }
        } catch(Exception ex) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs only on the dashboard, after populate has found the user spinner.
     */
    public void loadData() {
        try {
            if (userSpinner != null && mode == 0) {
                int userIx = userSpinner.getSelectedItemPosition();
                JSONObject dashboardAction = new JSONObject();
                dashboardAction.put("fun", "getDashboard");
                if (userIx > 0) {
                    dashboardAction.put("user", AppState.dashboardUsers.get(userIx).getString("userid"));
                }
                // A cpSpinner pick overrides the user only while cpSpinner is visible and past its
                // prompt; cpIx 2 sends cpUsers entry 1.
                if (cpFilter && cpSpinner.getVisibility() == View.VISIBLE) {
                    int cpIx = cpSpinner.getSelectedItemPosition();
                    if (cpIx > 0)
                        dashboardAction.put("user", cpUsers.getJSONObject(cpIx - 1).getString("userid"));
                }
                // The request starts before the wait dialog at the end of this block is shown;
                // every reply that arrives while an activity is attached dismisses it.
                new ServerRequestTask().start(dashboardAction, getActivity(), new ResultCallback() {
                    @Override
                    public void onResult(final String result) {
                        // Every branch below casts getActivity() to Main, so the callback stops when getActivity() is
                        // null.
                        if(getActivity() == null) return;
                        try {
                            ((Main)getActivity()).dismissDialog();
                            // A null reply means no response, so the network error is shown;
                            // "fail" only closes the dialog and keeps the old rows.
                            if (result == null)
                                ((Main) getActivity()).showInternetError();
                            else if (!result.equals("fail")) {
                                // Parsing and view changes are posted through handler to its
                                // thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject dashboard = new JSONObject(result);
                                            JSONArray items = dashboard.getJSONArray("dp");
                                            adapter.replaceItems(items);
                                            // The role comes from the cached user list at the user
                                            // spinner's position, not from the reply.
                                            String roleId = AppState.dashboardUsers.get(userSpinner.getSelectedItemPosition()).getString("roleid");
                                            JSONArray users = dashboard.getJSONArray("users");
                                            // Only a reply to a user choice rebuilds cpSpinner, so
                                            // a reply to a cpSpinner choice keeps positions
                                            // matching cpUsers.
                                            if(!cpFilter) {
                                                cpFilter = false;
                                                // cpSpinner is shown only for a CP-role user whose
                                                // reply lists at least one user, with a "Select FSE"
                                                // prompt ahead of the names.
                                                if (roleId.equals("CP") && users.length() > 0) {
                                                    cpSpinner.setVisibility(View.VISIBLE);
                                                    String[] cpItems = new String[users.length() + 1];
                                                    cpItems[0] = "Select FSE";
                                                    for (int i = 0; i < users.length(); i++) {
                                                        cpItems[i + 1] = users.getJSONObject(i).getString("name") + " (" + users.getJSONObject(i).getString("roleid") + ")";
                                                    }
                                                    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(getActivity().getBaseContext(), android.R.layout.simple_spinner_item, cpItems);
                                                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                                    cpSpinner.setAdapter(spinnerArrayAdapter);
                                                    cpUsers = users;
                                                } else
                                                    cpSpinner.setVisibility(View.GONE);
                                            }
                                        } catch(Exception ex) {}
                                    }
                                });
                            }
                        } catch (Exception ex) {

                        }
                    }
                });
                ((Main)getActivity()).showDialog(R.string.wait,R.string.dbwaitmsg,null,null);
            }
        } catch(Exception ex) {

        }
    }

    /**
     * populate runs here because the view from onCreateView exists by now; its loaded flag keeps
     * later calls from binding twice.
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        populate();
    }
}
