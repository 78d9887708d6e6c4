/*
 * Lets a worker enter a four-digit PIN twice and saves it on the server. savePin checks the
 * length, rejects weak patterns and requires the two entries to match. It then sends a
 * saveNewAppPin request through ServerRequestTask behind a "saving" dialog. On success it stores
 * hasPin as "Yes" in the preferences and opens the dashboard. bindViews runs from
 * onActivityCreated and wires the keyboard actions and the save and logout buttons to these steps.
 */
package in.gida.cbleads.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import in.gida.cbleads.AppState;
import in.gida.cbleads.Main;
import in.gida.cbleads.R;
import in.gida.cbleads.ResultCallback;
import in.gida.cbleads.ServerRequestTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class PinFragment extends Fragment {
    EditText pinInput;
    EditText confirmInput;
    SharedPreferences prefs;
    Handler handler;

    private void savePin() {
        // Validate PIN format: reject repeated digits and ascending or descending runs
        boolean invalid = false;
        String pw1 = pinInput.getText().toString();
        String pw2 = confirmInput.getText().toString();

        // Anything but exactly four characters fails here, before the pattern check.
        if (pw1 == null || pw1.length() != 4) {
            ((Main) getActivity()).showDialog(R.string.invalidpw, R.string.invalidpwmsg, R.string.ok, null);
        } else {
            try {
                // Depending on the Java version, split("") can yield a leading empty string, and
                // the length check below skips it.
                String[] arr = pw1.split("");
                ArrayList<Integer> lst = new ArrayList<>();
                boolean asc = true, dsc = true;

                for (int i = 0; i < arr.length; i++) {
                    if (arr[i].length() > 0) {
                        Integer num = Integer.parseInt(arr[i]);

                        if (num != null) {
                            // A repeated digit clears both flags and is not added, so lst holds
                            // the distinct digits in order. asc stays true only while each new
                            // digit is one more than the previous distinct digit, and dsc only
                            // while it is one less.
                            if (lst.contains(num)) {
                                asc = false;
                                dsc = false;
                            } else {
                                if (lst.size() > 0 && asc && num != lst.get(lst.size() - 1) + 1) {
                                    asc = false;
                                }

                                if (lst.size() > 0 && dsc && num != lst.get(lst.size() - 1) - 1) {
                                    dsc = false;
                                }

                                lst.add(num);
                            }
                        }
                    }
                }

                // A PIN is rejected when it has fewer than two distinct digits or forms a full
                // run. 1111 has one distinct digit, 1234 runs up and 4321 runs down, so all three
                // fail. 1357 and 1212 pass, since a gap or a repeat clears both flags.
                if (lst.size() < 2 || asc || dsc) {
                    invalid = true;
                }
            } catch (Exception e) {}

            // Format errors are reported before a mismatch, and a mismatch clears only the
            // confirmation field.
            if (invalid) {
                ((Main) getActivity()).showDialog(R.string.invalidpw, R.string.invalidpwformat, R.string.ok, null);
            } else if (!pw1.equals(pw2)) {
                ((Main) getActivity()).showDialog(R.string.error, R.string.pinmismatch, R.string.close, null);
                confirmInput.setText("");
            } else {
                try {
                    JSONObject json = new JSONObject();
                    json.put("fun", "saveNewAppPin");
                    // Setting number here means ServerRequestTask adds no userId or number from
                    // AppState.worker. AppState.worker must be set; otherwise the exception is
                    // caught below and nothing is sent or shown.
                    json.put("number", AppState.worker.mobile);
                    json.put("pw1", pw1);
                    json.put("pw2", pw2);

                    ServerRequestTask carrier = new ServerRequestTask();
                    carrier.start(json, getActivity(), new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            ((Main) getActivity()).dismissDialog();

                            // Runs on the UI thread. null means no network or a failed request,
                            // and "fail" is the server's refusal after quotes are stripped. Any
                            // other reply counts as success.
                            if (result == null) {
                                ((Main) getActivity()).showDialog(R.string.checkinternettitle, R.string.checkinternetmsg, R.string.ok, null);
                            } else if (result.equals("fail")) {
                                ((Main) getActivity()).showDialog(R.string.error, R.string.pinsaveerrormsg, R.string.ok, null);
                            } else {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("hasPin", "Yes");
                                // commit writes synchronously, so the flag is stored before the
                                // dashboard is shown.
                                editor.commit();

                                ((Main) getActivity()).showDashboard();
                            }
                        }
                    });

                    ((Main) getActivity()).showDialog(R.string.saving, R.string.pinsavewait, null, null);
                } catch (Exception e) {}
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.frag_getpin, container, false);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // By onActivityCreated the view from onCreateView is attached to the activity, so the
        // activity lookups in bindViews find pw1, pw2 and the buttons.
        bindViews();
    }

    public void bindViews() {
        handler = new Handler();
        prefs = getActivity().getSharedPreferences("in.gida.cbleads.sferp", Context.MODE_PRIVATE);

        pinInput = (EditText) getActivity().findViewById(R.id.pw1);
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
                boolean handled = false;

                // Next moves focus to the confirmation field, and returning false keeps the
                // keyboard's default handling.
                if (action == EditorInfo.IME_ACTION_NEXT) {
                    confirmInput.requestFocus();
                }

                return handled;
            }
        });
        confirmInput = (EditText) getActivity().findViewById(R.id.pw2);
        confirmInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
                boolean handled = false;

                // GO on the confirmation field saves, the same as the save button.
                if (action == EditorInfo.IME_ACTION_GO) {
                    savePin();
                }

                return handled;
            }
        });

        View view = getActivity().findViewById(R.id.savePinBtn);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePin();
            }
        });

        view = getActivity().findViewById(R.id.logoutPinBtn);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) getActivity()).logout();
            }
        });
    }
}
