/*
 * Drives the login screen: it wires the number and password fields, the login button and a
 * forgot-password button, and talks to the server through ServerRequestTask with a JSON body whose
 * "fun" key names the server action. attemptLogin checks the number locally and posts
 * checkAppLogin. On success it sets AppState.worker and AppState.loggedIn, clears local lead data
 * when the stored user differs, and saves the user and available version in SharedPreferences. The
 * forgot-password button stores a Callable in AppState.uploadTask and opens an input dialog whose
 * entry is read from AppState.dialogInput to request an OTP.
 */
package in.gida.cbleads.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import in.gida.cbleads.AppState;
import in.gida.cbleads.Main;
import in.gida.cbleads.R;
import in.gida.cbleads.ResultCallback;
import in.gida.cbleads.ServerRequestTask;
import in.gida.cbleads.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class LoginFragment extends Fragment {

	/**
	 * Looked up in the activity by initViews; these stay null until onActivityCreated has run.
	 */
	EditText numberInput;
	EditText passwordInput;
	Button loginButton;
	
	/**
	 * Both are created in initViews; prefs holds the stored user JSON, the available version and a
	 * hasPin flag.
	 */
	Handler handler;
	SharedPreferences prefs;
	
	int attempts = 0;

	/**
	 * Validates input, posts checkAppLogin and handles the reply; every outcome is reported
	 * through a Main dialog.
	 */
	private void attemptLogin() {
		
		// Hides the keyboard before any dialog opens.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
		
		String number = numberInput.getText().toString();
		// Needs exactly 10 characters accepted by AppState.isPhoneNumber; a 9-digit entry stops
		// here with the invalid-number dialog and no request is sent.
		if (number == null || number.length() != 10 || !AppState.isPhoneNumber(number)) {
			
			((Main)getActivity()).showDialog(R.string.invalidnumbertitle, R.string.invalidnumbermsg, R.string.ok, null);
			return;
		}
		
		String password = passwordInput.getText().toString();
		// Spaces are removed, so "ab cd" is sent as "abcd".
		if (password != null)
			password = password.replace(" ", "");
		if (password == null) {

			((Main)getActivity()).showDialog(R.string.invalidpw, R.string.invalidpwmsg, R.string.ok, null);
		}
		else {
			try {
				JSONObject postdata = new JSONObject();
				postdata.put("number", number);
				postdata.put("pw", password);
				postdata.put("fun", "checkAppLogin");

				((Main)getActivity()).showDialog(R.string.checknumbertitle, R.string.checknumbermsg, null, null);
				ServerRequestTask task = new ServerRequestTask();
				task.start(postdata, getActivity(), new ResultCallback() {

					@Override
					public void onResult(String result) {
						((Main)getActivity()).dismissDialog();
						// The reply is a plain string: null means no response, "fail",
						// "notAllowed" and "locked" are status words, and anything else is parsed
						// as the user JSON.
						if (result == null)
							((Main)getActivity()).showDialog(R.string.checkinternettitle, R.string.checkinternetmsg, R.string.ok, null);
						else if (result.equals("fail")) {
							
							((Main)getActivity()).showDialog(R.string.error, R.string.loginerrormsg, R.string.ok, null);
							// Wrong credentials and a locked account both clear the fields;
							// notAllowed keeps them.
							numberInput.setText("");
							passwordInput.setText("");
						}
						else if (result.equals("notAllowed")) {
							
							((Main)getActivity()).showDialog(R.string.notallowed, R.string.notallowedmsg, R.string.ok, null);
						}
						else if (result.equals("locked")) {
							
							((Main)getActivity()).showDialog(R.string.aclock, R.string.aclockmsg, R.string.ok, null);
							numberInput.setText("");
							passwordInput.setText("");
						}
						else {
							try {
								JSONObject user = new JSONObject(result);
								if (user != null) {
									// An existing user object of the same user is updated in
									// place. Only name, number and login date are replaced; userId,
									// roleId and syncDate keep their earlier values.
									if (AppState.worker == null || !AppState.worker.userId.equals(user.getString("userId"))) {
										
										// With no worker yet, or a different userId, a fresh
										// UserInfo replaces the old one.
										AppState.worker = new UserInfo(user.getString("name"), user.getString("number"), user.getString("userId"), user.getString("roleId"));
									}
									else {
										
										AppState.worker.name = user.getString("name");
										AppState.worker.mobile = user.getString("number");
										SimpleDateFormat spf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
										// Stored as text made of the day, the English short month
										// name and the four-digit year.
										AppState.worker.loginDate = spf.format(new Date());
									}
									
									// a different user than the stored one logged in: clear the stored data
									String prevUserString = prefs.getString("user", null);
									// With no stored user nothing is cleared; if the stored JSON
									// cannot be read, the data is cleared as if the user differed.
									if (prevUserString != null) {
										try {
											
											if (!UserInfo.fromJson(new JSONObject(prevUserString)).userId.equals(AppState.worker.userId)) {
												AppState.leadDb.clearAll();
												((Main)getActivity()).stopBackgroundWork();
											}
										}
										catch (Exception e) {
											AppState.leadDb.clearAll();
											((Main)getActivity()).stopBackgroundWork();
										}
									}
									// The dashboard is shown before the preferences are written;
									// the editor is applied only at the end of this block.
									AppState.loggedIn = true;
									((Main)getActivity()).showDashboard();
									Editor editor = prefs.edit();
									editor.putString("user", AppState.worker.toJson().toString());
									
									// A version that is not an integer throws here and lands in
									// the catch below, so the editor's changes are never applied.
									Integer version = Integer.parseInt(user.getString("version"));
									// Example: versionCode 20 with server version 21 prompts an
									// update; equal values do not.
									if (version != null && AppState.versionCode < version)
										((Main)getActivity()).promptUpdate(version);
									editor.putString("versionAvailable", user.getString("version"));
									// apply writes the user and versionAvailable asynchronously.
									editor.apply();
								}
							} catch (Exception e) {
								((Main)getActivity()).showDialog(R.string.numbererrortitle, R.string.numbererrormsg, R.string.ok, null);
								numberInput.setText("");
								passwordInput.setText("");
							}
						}
					}
				});
			}
			catch (Exception e) {
			}
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.frag_login, container, false);

	    return rootview;
	}
    
    
    public void initViews() {
    	
    	handler = new Handler();
    	// The same preferences file that attemptLogin reads and writes.
    	prefs = getActivity().getSharedPreferences("in.gida.cbleads.sferp", Context.MODE_PRIVATE);
    	
    	numberInput = (EditText)getActivity().findViewById(R.id.loginnumber);
    	numberInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the default editor action handling continue after this
                // hook.
                if (actionId == EditorInfo.IME_ACTION_NEXT)
                	passwordInput.requestFocus();
                return false;
            }
        });
    	
    	passwordInput = (EditText)getActivity().findViewById(R.id.loginpw);
    	passwordInput.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Go action on the password field logs in the same way as the
                // button.
                if (actionId == EditorInfo.IME_ACTION_GO) 
                	attemptLogin();
                return false;
            }
        });
    	
    	loginButton = (Button)getActivity().findViewById(R.id.loginBtn); 
    	loginButton.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    			attemptLogin();
    		}
    	});
    	
    	getActivity().findViewById(R.id.nopwbtn).setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			
    			// runs with the number entered in the dialog shown below
    			AppState.uploadTask = new Callable<JSONObject>() {

    				@Override
    				public JSONObject call() {
    					final String number = AppState.dialogInput;
    					// Unlike login, any length of 10 or more passes this check when
    					// isPhoneNumber accepts the number.
    					if (number == null || number.length() < 10 || !AppState.isPhoneNumber(number)) {
    						((Main)getActivity()).showDialog(R.string.invalidnumbertitle, R.string.invalidnumbermsg, R.string.ok, null);
    					}
    					else {
    						try {
    							JSONObject jd = new JSONObject();
    							jd.put("fun", "generateOTP");
    							jd.put("number", number);

    							// The waiting dialog below is shown right after the request
    							// starts, and onResult dismisses it when the reply arrives.
    							new ServerRequestTask().start(jd, getActivity(), new ResultCallback() {

    								@Override
    								public void onResult(String result) {

    									((Main)getActivity()).dismissDialog();

    									// Any reply other than null, "fail", "otp5" or
    									// "notAllowed" is treated as the OTP having been sent.
    									if (result == null)
    										((Main)getActivity()).showDialog(R.string.checkinternettitle, R.string.checkinternetmsg, R.string.ok, null);
    					    			else if (result.equals("fail")) {
    					    				
    					    				((Main)getActivity()).showDialog(R.string.numbererrortitle, R.string.numbererrormsg, R.string.ok, null);
    					    			}
    					    			else if (result.equals("otp5")) {
    					    				((Main)getActivity()).showDialog(R.string.otp5_tit, R.string.otp5_msg, R.string.ok, null);
    					    			}
    					    			else if (result.equals("notAllowed")) {
    					    				
    					    				((Main)getActivity()).showDialog(R.string.notallowed, R.string.notallowedmsg, R.string.ok, null);
    					    			}
    					    			else {
    					    				((Main)getActivity()).showDialog(R.string.otp_gen_tit, R.string.otp_gen_msg, R.string.ok, null);
    					    				// The number is copied into the login field through
    					    				// the handler, so the field is set on the thread that
    					    				// created the handler in initViews.
    					    				handler.post(new Runnable() {

    											@Override
    											public void run() {

    												numberInput.setText(number);
    											}
    										});
    					    				Editor editor = prefs.edit();
    					    				// hasPin is dropped with commit, which writes
    					    				// synchronously, unlike the apply used after login.
    					    				editor.remove("hasPin");
    					    				editor.commit();
    					    			}
    								}
    							});
    						}
    						catch (Exception e) {
    						}
    						((Main)getActivity()).showDialog(R.string.otpwaittitle, R.string.otpwaitmsg, null, null);
    					}
    					// The callable returns null on every path.
    					return null;
    				}
    			};

    			((Main)getActivity()).showDialogDetailed(R.string.getpassword, R.string.loginhint, R.string.done, R.string.cancel, R.string.loginhint, null, "number");
    		}
    	});
    	TextView tv = (TextView)getActivity().findViewById(R.id.loginversion);
    	// Integer division: a versionCode of 23 shows "Version: 2".
    	tv.setText("Version: " + AppState.versionCode/10);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are wired here and not in onCreateView because initViews searches the
		// activity's view hierarchy.
		initViews();
	}
}
