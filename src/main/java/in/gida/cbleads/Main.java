/*
 * Runs the main screen of the lead app and switches between the login, PIN and dashboard
 * containers. The dashboard is a swiping pager of lead-list pages plus an add-lead form. On start
 * it starts and binds BGService, and on stop it unbinds it; the service's broadcasts reach
 * StatusReceiver, which turns action strings into dialogs, logouts and pager reloads. Shared state
 * sits in static AppState fields such as worker, loggedIn and callback slots like uploadTask,
 * which is assigned just before a confirm dialog is shown. Most UI work is posted to the handler
 * that initialize creates, so initialize must run before any method that posts. Location and then
 * storage permission are requested in sequence, and a pending flag holds back other dialogs in the
 * meantime.
 */
package in.gida.cbleads;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import in.gida.cbleads.fragments.InfoDialog;
import in.gida.cbleads.fragments.LoginFragment;
import in.gida.cbleads.fragments.PinFragment;

import org.json.JSONObject;

public class Main extends FragmentActivity {
	/**
	 * Set from the local binder when the bind connects and cleared on disconnect, so every use
	 * checks it for null.
	 */
	BGService service;
	/**
	 * Keeps bindService and unbindService paired, so onStart and onStop may run any number of
	 * times without double binding.
	 */
	private boolean serviceBound = false;
	private boolean receiverRegistered = false;
	private StatusReceiver statusReceiver;
	private boolean initialized = false;
	private InfoDialog dialog;
	/**
	 * True while the details panel is slid in; the back key then closes the panel instead of
	 * leaving the activity.
	 */
	private boolean detailsShown = false;
	MainPagerAdapter pagerAdapter;
	ViewPager pager;
	Fragment detailsFragment;
	/**
	 * Time of the last location permission request; the result handler compares against it to spot
	 * an answer that came back almost at once.
	 */
	Date permissionRequestTime;
	
	PagerTabStrip pagerTitle;
	Button addLeadButton, saveButton;
	private boolean addingLead = false;
	/**
	 * Five lead pages normally, one for role "5"; showDashboard sets it before building the
	 * adapter, and resetPager also uses it as the off-screen page limit.
	 */
	int pageCount = 5;
	

	SharedPreferences prefs;
	Handler handler;
	/**
	 * Screen width in pixels, read once in initialize; the details slide moves panels by 1.2 times
	 * this so they start and end fully off screen.
	 */
	public float screenWidth = 0;
	/**
	 * When set, hideDetails reloads the pager after the details fragment is removed; resetPager
	 * clears it.
	 */
	public boolean refreshPending = false;

	/**
	 * On connect, keeps the BGService instance, moves it to the foreground and schedules location
	 * updates; on disconnect, puts it in the background and drops the reference.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BGService.LocalBinder binder = (BGService.LocalBinder) service;
	        Main.this.service = binder.getService();
	        Main.this.service.enterForeground();
	        startLocationUpdates();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Main.this.service.enterBackground();
			Main.this.service = null;
		}
	};
	
	/**
	 * Receives BGService broadcasts, reads the "action" extra and dispatches to the matching
	 * method of this activity.
	 */
	private class StatusReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// Broadcasts that arrive before showDashboard has built the adapter are dropped,
				// because the pager pages do not exist yet.
				if(pagerAdapter == null) return;
				
				String what = intent.getStringExtra("action");
				Fragment fragment = (Fragment) pagerAdapter.instantiateItem(pager, pager.getCurrentItem());
				// An intent without an "action" extra throws here; the catch below drops it
				// without any effect.
				if(what.equals("RESET_PAGER"))
					resetPager();
				else if(what.equals("LOGOUT"))
					logout();
				else if(what.equals("DISMISS_DIALOG"))
					dismissDialog();
				else if(what.equals("LEADS_ERROR"))
					showDialog(R.string.leadserrtitle, R.string.leadserrmsg, R.string.ok, null);
				else if(what.equals("TASK_ERROR"))
					showDialog(R.string.taskerrtit, R.string.taskerrmsg, R.string.close, null);
				else if(what.equals("CHECK_INTERNET"))
					showInternetError();
				else if(what.equals("UPDATE_APP"))
					promptUpdate(AppState.availableVersion);
				else if(what.equals("GOT_DASHBOARD")){
					// Closes the wait dialog that showDashboard opened, then asks the first page's
					// fragment to reload. instantiateItem returns the existing fragment for
					// position 0 or creates one.
					dismissDialog();
					LeadListFragment dshb = (LeadListFragment) pagerAdapter.instantiateItem(pager, 0);
					if(dshb != null) dshb.loadData();
				}
			}catch(Exception e1){}
		}
	}
	
	/**
	 * Builds each page as a LeadListFragment chosen by its position index.
	 */
	private class MainPagerAdapter extends FragmentStatePagerAdapter{
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return LeadListFragment.newInstance(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes notifyDataSetChanged in resetPager rebuild all
			// pages instead of keeping stale fragments.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions beyond 4 get an empty title.
			String str = "";
			switch(position){
			case 0: str="Dashboard"; break;
			case 1: str="TODAY"; break;
			case 2: str="TOMORROW"; break;
			case 3: str="HOT LEADS"; break;
			case 4: str="VISITED"; break;
			}
			return str;
		}
		
		@Override
		public int getCount() {
			return pageCount;
		}
	}
	
	/**
	 * Runs the root probe on a new thread. showDialog posts to the handler, so calling it here
	 * still builds the dialog on the main thread. If root is found, the activity closes after 5000
	 * ms.
	 */
	private void checkRoot(){
		final Runnable runnable = new Runnable(){
			@Override
			public void run() {
				try{
					if(isRooted()){
						showDialog(R.string.rooted,R.string.rootedmsg,null, null);
						handler.postDelayed(new Runnable(){
							public void run(){		
								finish();
							}
						}, 5000);
					}
				}catch(Exception e){}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Returns true if any PATH directory holds a file named su, or if one fixed package is
	 * installed. getPackageInfo throws when the package is missing, and a missing PATH throws on
	 * split; both end in the catch and give false.
	 */
	private boolean isRooted(){
		boolean rooted = true;
		try{
			for (String pathDir : System.getenv("PATH").split(":")) {
				if(new File(pathDir, "su").exists())
					return true;
			}
			getPackageManager().getPackageInfo("eu.chainfire.supersu", PackageManager.GET_ACTIVITIES);
			return true;
		}catch(Exception e){
			rooted = false;
		}
		return rooted;
	}
	
	/**
	 * Reads the version saved by promptUpdate and, if it is above the running versionCode, prompts
	 * for the update again and logs out. For example, stored "12" with versionCode 10 calls
	 * promptUpdate(12). Text that is not numeric throws and is ignored.
	 */
	private void checkAppVersion(){
		try{
			String appVer = prefs.getString("versionAvailable", null);
			if(appVer != null && appVer.length() >= 1){
				Integer ver = Integer.parseInt(appVer);
				if(ver != null && ver > 0 && ver > AppState.versionCode){
					promptUpdate(ver);
					if(AppState.loggedIn){
						logout();
					}
					AppState.availableVersion = ver;
				}
			}
		}catch(Exception e){}
	}
	
	/**
	 * Picks the server base URLs from the two AppState flags, with the intranet flag winning, and
	 * makes sure the lead database exists. It then either closes a duplicate instance or does
	 * one-time setup.
	 */
	private void initialize(){
		if(AppState.useIntranetServer){
			AppState.apiUrl = "https://10.0.1.35/feasidroid/";
			AppState.feasibilityUrl = "https://10.0.1.35/feasibility";
		}else if(AppState.usePublicServer){
			AppState.apiUrl = "https://203.0.113.58/feasidroid/";
			AppState.feasibilityUrl = "https://203.0.113.58/feasibility";
		}
		
		if(null == AppState.leadDb)
			AppState.leadDb = LeadDatabase.getInstance(getApplicationContext());
		// When this activity sits on top of an existing task instead of starting it, it only
		// triggers an upload sync and closes.
		if(!isTaskRoot()){
		    AppState.syncUploads();
			finish();
		}else if(!initialized){
			initialized = true;
			handler = new Handler();
			AppState.deviceId = Settings.Secure.getString(
					getContentResolver(), Settings.Secure.ANDROID_ID); 
			
			// prefs must be set before checkAppVersion, loadUserSession and
			// checkLocationPermission run below, since all three read it.
			prefs = getSharedPreferences("in.gida.cbleads.sferp", MODE_PRIVATE);
			checkPlayServices();
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			
			findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					showDialog(R.string.waitleadtitle, R.string.waitleadmsg, null, null);
					AppState.syncUploads();
				}
			});
			
			addLeadButton = (Button) findViewById(R.id.addleadbtn);
			if(AppState.worker != null && AppState.worker.roleId != null && AppState.worker.roleId.equals("5"))
				addLeadButton.setVisibility(View.GONE);
			// Toggles between the add-lead form and the pager. Entering the form hides the pager
			// and details panel, blanks the four text fields and refills both spinners.
			addLeadButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The label is picked from the state before the toggle: not adding yet shows
					// "cancel", already adding shows "add lead".
					addLeadButton.setText(getResources().getString(addingLead ? R.string.addlead : R.string.cancel));
					if(addingLead){
						findViewById(R.id.addleadcon).setVisibility(View.GONE);
						pager.setVisibility(View.VISIBLE);
						findViewById(R.id.detailsCon).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.addleadcon).setVisibility(View.VISIBLE);
						pager.setVisibility(View.GONE);
						findViewById(R.id.detailsCon).setVisibility(View.GONE);
						
						int[] fields = new int[]{R.id.addcn,R.id.addad,R.id.addpc,R.id.addmob};
						for(int r=0; r<fields.length; r++){
							((EditText)findViewById(fields[r])).setText("");
						}
						
						// The order of these items must match the arrays in the save handler,
						// which maps the chosen spinner position back to the same string.
						String[] sgItems = { "Micro", "ME", "SE" };
						ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, sgItems);
						adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						Spinner spinner2 = (Spinner) findViewById(R.id.addsg);
						spinner2.setAdapter(adapter2);
						
						String[] ptItems = { "Mobile", "Data", "Fixedline", "Synergy" };
						ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, ptItems);
						adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						Spinner spinner = (Spinner) findViewById(R.id.addpt);
						spinner.setAdapter(adapter1);
						
						addLeadButton.setText(getResources().getString(addingLead ? R.string.addlead : R.string.cancel));
					}
					addingLead = !addingLead;
				}});
				saveButton = (Button) findViewById(R.id.addsave);
				// Validates the fields in order and stops at the first failure with its own
				// dialog. It then builds a JSON request with the "addLead" function name and sends
				// it through ServerRequestTask.
				saveButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try{
							JSONObject leaddata = new JSONObject();
							String str = ((EditText)findViewById(R.id.addcn)).getText().toString();
							// Rules: company name at least 3 characters, address at least 10,
							// pincode exactly 6, mobile from 7 to 10 characters inclusive.
							if(str == null || str.length() < 3){
								showDialog(R.string.invalid_cn_tit, R.string.invalid_cn_msg, R.string.ok, null);
								return;
							}else{
								leaddata.put("cn", str);
							}
							str = ((EditText)findViewById(R.id.addad)).getText().toString();
							if(str == null || str.length() < 10){
								showDialog(R.string.address_err_tit, R.string.address_err_msg, R.string.ok, null);
								return;
							}else{
								leaddata.put("ad", str);
							}
							str = ((EditText)findViewById(R.id.addpc)).getText().toString();
							if(str == null || str.length() != 6){
								showDialog(R.string.pincode_err_tit, R.string.pincode_err_msg, R.string.ok, null);
								return;
							}else{
								leaddata.put("pc", str);
							}
							str = ((EditText)findViewById(R.id.addmob)).getText().toString();
							if(str == null || str.length() < 7 || str.length() > 10){
								showDialog(R.string.mob_err_tit, R.string.mob_err_msg, R.string.ok, null);
								return;
							}else{
								leaddata.put("mob", str);
							}
							int pos = ((Spinner)findViewById(R.id.addsg)).getSelectedItemPosition();
							if(pos < 0 || pos > 3){
								showDialog(R.string.sg_err_tit, R.string.sg_err_msg, R.string.ok, null);
								return;
							}
							String[] arr = new String[] { "Micro", "ME", "SE" };
							leaddata.put("sg",arr[pos]);
							pos = ((Spinner)findViewById(R.id.addpt)).getSelectedItemPosition();
							if(pos < 0 || pos > 3){
								showDialog(R.string.pt_err_tit, R.string.pt_err_msg, R.string.ok, null);
								return;
							}
							arr = new String[] {"Mobile", "Data", "Fixedline", "Synergy"};
							leaddata.put("pt",arr[pos]);
							// A negative random id. Math.random() of 0.5 gives round(32500) and so
							// -32500; the range is 0 down to -65000.
							leaddata.put("leadid", -1*Math.round(Math.random()*65000));
							leaddata.put("fun", "addLead");
							new ServerRequestTask().start(leaddata, getApplicationContext(), new ResultCallback(){
								@Override
								public void onResult(String res) {
										// The result is handled through the handler so the views
										// change on the main thread. A null result shows the
										// internet error, "fail" shows a save error, and anything
										// else counts as success and returns to the pager.
										handler.post(new Runnable(){
											public void run(){
												try{
												if(res == null)
													showInternetError();
												else if(res.equals("fail"))
													showDialog(R.string.error, R.string.saveerrmsg, R.string.close, null);
												else{
													showDialog(R.string.savetit, R.string.savemsg, R.string.ok, null);
													// addingLead is still true here, so the button goes
													// back to the "add lead" label before the flag is
													// cleared below.
													addLeadButton.setText(getResources().getString(
														addingLead ? R.string.addlead : R.string.cancel));
													findViewById(R.id.addleadcon).setVisibility(View.GONE);
													pager.setVisibility(View.VISIBLE);
													findViewById(R.id.detailsCon).setVisibility(View.VISIBLE);
													addingLead = false;
												}
												}catch(Exception e){}
											}
										});
								}});
						}catch(Exception e){}
					}});
			
			// Order matters: the version check may log out, loadUserSession then picks the login
			// or dashboard screen, and the permission and root checks come after the screen is
			// chosen.
			checkAppVersion();
			loadUserSession();
			checkLocationPermission();
			checkRoot();
		}
	}
	
	/**
	 * Restores the worker from the "user" JSON in prefs when none is in memory. The session counts
	 * as logged in only if the stored loginDate equals today formatted as "dd MMM yyyy" in
	 * English, so a session ends when the day changes.
	 */
	private void loadUserSession(){
		if(AppState.worker == null){
			String str = prefs.getString("user", null);
			if(str != null && str.length() > 0){
				try{
					AppState.worker = UserInfo.fromJson(new JSONObject(str));
					DateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
					if(AppState.worker.loginDate.equals(df.format(new Date())))
						AppState.loggedIn = true;
				}catch(Exception e){}
			}
		}else{
			DateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
			if(AppState.worker.loginDate.equals(df.format(new Date())))
				AppState.loggedIn = true;
		}
		
		findViewById(R.id.logout).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Stores the logout action in uploadTask, then shows the yes/cancel confirm
				// dialog.
				AppState.uploadTask = new Callable<JSONObject>(){
					@Override
					public JSONObject call() {
						logout();
						return null;
					}
				};
				showDialog(R.string.logouttitle, R.string.logoutmsg, 
						R.string.yes,R.string.cancel);
			}
		});
		
		// Posts logout to the handler, so callers on any thread can run it.
		AppState.refreshTask = new Callable<JSONObject>(){
			@Override
			public JSONObject call() {
				handler.post(new Runnable(){
					public void run(){
						logout();
					}
				});
				return null;
			}
		};
		
		if(AppState.loggedIn)
			showDashboard();
		else
			showLogin();
	}
	
	/**
	 * With flags 0, bindService does not create the service; startBackgroundService calls
	 * startService first so there is a service to bind to.
	 */
	private void bindBackgroundService(){
		if(!serviceBound){
			Intent intent = new Intent(this, BGService.class);
	        bindService(intent, serviceConnection, 0);
	        serviceBound = true;
		}
	}
	
	private void unbindBackgroundService(){
		if(serviceBound){
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}
	
	/**
	 * The permission argument limits delivery to broadcasts whose sender holds
	 * BGService.broadcastPermission.
	 */
	private void registerStatusReceiver(){
		if(!receiverRegistered){
			if(statusReceiver == null)
				statusReceiver = new StatusReceiver();
			registerReceiver(statusReceiver, new IntentFilter(BGService.broadcastAction), BGService.broadcastPermission, null);
		}
		receiverRegistered = true;
	}
	
	private void unregisterStatusReceiver(){
		if(receiverRegistered){
			if(statusReceiver != null)
				unregisterReceiver(statusReceiver);
		}
		receiverRegistered = false;
	}
	
	/**
	 * Clears loggedIn at once, then on the main thread hides the app and PIN containers and swaps
	 * any old "login" fragment for a new one. The new fragment fades in over 400 ms.
	 */
	private void showLogin(){
		AppState.loggedIn = false;
		handler.post(new Runnable(){public void run(){
			try{
				findViewById(R.id.appCon).setVisibility(View.GONE);
				findViewById(R.id.pinCon).setVisibility(View.GONE);
				FrameLayout center = (FrameLayout) findViewById(R.id.loginCon);
				center.setVisibility(View.VISIBLE);
				ObjectAnimator t1 = ObjectAnimator.ofFloat(center, "alpha", 0,1);
				t1.setDuration(400);
				Fragment lg=getSupportFragmentManager().findFragmentByTag("login");
				if(lg!=null)
					getSupportFragmentManager().beginTransaction().remove(lg).commit();
				lg = new LoginFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.loginCon, lg,"login").commit();
				t1.start();
			}catch(Exception e1){}

		}});
	}
	
	/**
	 * If Play services are missing but the user can fix it, shows the library's error dialog with
	 * request code 9000. Dismissing or cancelling that dialog closes the activity. An error the
	 * user cannot fix closes it at once.
	 */
	private void checkPlayServices(){
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if(GooglePlayServicesUtil.isUserRecoverableError(status)){
				Dialog d = GooglePlayServicesUtil.getErrorDialog(status, 
					this, 9000);
				d.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface d) {
						finish();
					}});
				d.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface d){
						finish();
					}
				});
				
				d.show();
			}else{
				finish();
			}
		}
	}
	
	/**
	 * Returns without showing anything while a permission explanation is pending, so that dialog
	 * is not replaced. Otherwise it dismisses the current dialog and shows a new one; a null
	 * button id gives a null label.
	 */
	public void showDialog(final int titleId, final int messageId, final Integer firstButton, final Integer secondButton){
		if(permissionRequestPending)
			return;
		handler.post(new Runnable(){public void run(){
			try{
				if(dialog != null) dialog.dismiss();
				dialog = InfoDialog.newInstance(
						getResources().getString(titleId),
						getResources().getString(messageId), 
						firstButton != null ? getResources().getString(firstButton) : null, 
						secondButton != null ? getResources().getString(secondButton) : null
							);
				dialog.show(getSupportFragmentManager(), "dialog");
			}catch(Exception e){}
		}});
	}
	
	/**
	 * Unlike showDialog, this is not held back by permissionRequestPending. It builds the input
	 * variant of InfoDialog with up to three buttons and two extra strings.
	 */
	public void showDialogDetailed(final int titleId, final int messageId, final Integer firstButton, 
			final Integer secondButton, final Integer thirdButton, final String msgExtra, final String msgExtra2){
		handler.post(new Runnable(){public void run(){
				if(dialog != null) try{dialog.dismiss();}catch(Exception ex){}
				dialog = InfoDialog.newInputInstance(
						getResources().getString(titleId),
						getResources().getString(messageId), 
						firstButton != null ? getResources().getString(firstButton) : null,
						secondButton != null ? getResources().getString(secondButton) : null,
						thirdButton != null ? getResources().getString(thirdButton) : null,
						msgExtra,msgExtra2
							);
				dialog.show(getSupportFragmentManager(), "dialog");
		}});
	}
	
	/**
	 * Builds the list variant of InfoDialog; the message is optional, and detailsText is passed
	 * through as given.
	 */
	public void showErrorDialog(final int title,final Integer message, 
			final Integer firstButton, final String detailsText, final Integer thirdButton){
		handler.post(new Runnable(){public void run(){
			try{
				if(dialog != null) try{dialog.dismiss();}catch(Exception ex){}
					dialog = InfoDialog.newListInstance(
						getResources().getString(title),
						message != null ? getResources().getString(message) : null,
						firstButton!= null ? getResources().getString(firstButton) : null, 
						detailsText,true,
						thirdButton != null ? getResources().getString(thirdButton) : null
							);
				dialog.show(getSupportFragmentManager(), "dialog");
			}catch(Exception ex){}
		}});
	}
	
	/**
	 * Slides the details panel in from 1.2 screen widths to the right while the pager slides the
	 * same distance left, both over 500 ms. With a width of 1080 px, the panel starts at 1296 px.
	 * Each call replaces the "details" fragment.
	 */
	public void showDetails(final JSONObject details){
		handler.post(new Runnable(){public void run(){
			try{
				FrameLayout center = (FrameLayout) findViewById(R.id.detailsCon);
				center.setVisibility(View.VISIBLE);
				detailsFragment = DetailsFragment.newInstance(details.toString());
				getSupportFragmentManager().beginTransaction().replace(R.id.detailsCon, detailsFragment,"details").commit();
				ObjectAnimator t1 = ObjectAnimator.ofFloat(center, "translationX",screenWidth*1.2f,0);
				t1.setDuration(500);
				t1.start();
				ObjectAnimator ip = ObjectAnimator.ofFloat(findViewById(R.id.pager), "translationX",0, -1.2f*screenWidth);
				ip.setDuration(500);
				ip.start();
				detailsShown = true;
			}catch(Exception e){}
		}});
	}

	/**
	 * Acts only for a version above the running one. It saves the version so checkAppVersion
	 * prompts again on the next start, starts the APK download from feasibilityUrl plus
	 * "/app/cb.apk", and logs out.
	 */
	public void promptUpdate(final int version){
		if(version > AppState.versionCode){
			handler.post(new Runnable(){public void run(){
				try{
					if(version != 0 && prefs != null){
						try{
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("versionAvailable", String.valueOf(version));
							editor.commit();
						}catch(Exception e){}
					}
					
					AppState.availableVersion = version;
					ApkDownloadTask down = new ApkDownloadTask();
					down.setContext(getApplicationContext());
					down.execute(AppState.feasibilityUrl + "/app/cb.apk");
					logout();
					
				}catch(Exception e){}
			}});
		}
	};
	
	/**
	 * Needs AppState.worker and its roleId to be set. Without the "hasPin" pref equal to "Yes", it
	 * shows the PIN screen instead. The posted runnable builds the pager later, so the syncUploads
	 * call below starts first.
	 */
	public void showDashboard(){
		String hasPin = prefs.getString("hasPin", null);
		pageCount = AppState.worker.roleId.equals("5") ? 1 : 5;
		addLeadButton.setVisibility(AppState.worker.roleId.equals("5") ? View.GONE : View.VISIBLE);
		if(hasPin != null && hasPin.equals("Yes")){
			Runnable runnable = new Runnable(){
				public void run(){
					try{
						AppState.loggedIn = true;
						if(AppState.worker != null 
								&& AppState.worker.roleId != null && AppState.worker.roleId.equals("5"))
							addLeadButton.setVisibility(View.GONE);
						
						pager = (ViewPager)findViewById(R.id.pager);
						pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
						pager.setAdapter(pagerAdapter);
				        pagerTitle = (PagerTabStrip) findViewById(R.id.pager_title);
					    for(int i = 0; i < pagerTitle.getChildCount(); ++i) {
					        View nextChild = pagerTitle.getChildAt(i);
					        if(nextChild instanceof TextView) {
					            TextView textViewToConvert = (TextView) nextChild;
					            textViewToConvert.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
					        }
					    }
					    
					    Fragment lg=getSupportFragmentManager().findFragmentByTag("login");
						if(lg!=null)
							getSupportFragmentManager().beginTransaction().remove(lg).commit();
						findViewById(R.id.loginCon).setVisibility(View.GONE);
						findViewById(R.id.pinCon).setVisibility(View.GONE);
						
						RelativeLayout app = (RelativeLayout) findViewById(R.id.appCon);
					    app.setVisibility(View.VISIBLE);
					    float from = AppState.dpToPixels(-48, getApplicationContext());
					    ObjectAnimator t1 = ObjectAnimator.ofFloat(findViewById(R.id.topbar), "translationY", from,0);
					    ObjectAnimator t2 = ObjectAnimator.ofFloat(app, "alpha", 0,1);
					    AnimatorSet as = new AnimatorSet();
					    as.setDuration(400);
					    // after(t2) delays t1 until t2 ends, so the app fades in over 400 ms and
					    // the top bar then slides down from -48 dp over 400 ms.
					    as.play(t1).after(t2);
					    as.start();
					    AppState.emptyQueueCallback.call();
					    AppState.dashboardTask.call();
					    // This wait dialog stays until dismissDialog runs, for example on a
					    // GOT_DASHBOARD or DISMISS_DIALOG broadcast.
					    showDialog(R.string.wait, R.string.dbwaitmsg, null, null);
					}catch(Exception e){}

				}};
				handler.post(runnable);
				AppState.syncUploads();
		}else{
			showPinScreen();
		}
	}
	
	/**
	 * Replaces any existing "getPin" fragment with a new PinFragment and shows its container.
	 */
	public void showPinScreen(){
		handler.post(new Runnable(){public void run(){
			try{
				Fragment lg=getSupportFragmentManager().findFragmentByTag("getPin");
				if(lg!=null)
					getSupportFragmentManager().beginTransaction().remove(lg).commit();				
				View pinCon = findViewById(R.id.pinCon);
				pinCon.setVisibility(View.VISIBLE);
			    lg = new PinFragment();
			    getSupportFragmentManager().beginTransaction().add(R.id.pinCon, lg,"getPin").commit();
			}catch(Exception e1){}
		}});
	}
	
	/**
	 * startService keeps the service running apart from the binding; binding and receiver
	 * registration follow, and onStop undoes both.
	 */
	public void startBackgroundService(){
		startService(new Intent(this, BGService.class));
		bindBackgroundService();
		registerStatusReceiver();
	}
	
	/**
	 * On the main thread: drops the worker, asks the service to clear user data, shows login and
	 * wipes the local lead database.
	 */
	public void logout(){
		handler.post(new Runnable(){public void run(){
			try{
				AppState.worker = null;
				stopBackgroundWork();
				AppState.loggedIn = false;
				showLogin();
				AppState.leadDb.clearAll();
			}catch(Exception e){}
		}});
	}
	
	public void stopBackgroundWork(){
		if(service != null)
			service.clearUserData();
	}
	
	/**
	 * Clears detailsShown before posting, so repeated calls start only one slide-out. The details
	 * fragment is removed after 500 ms, once the animation has finished, and any pending refresh
	 * is applied then.
	 */
	public void hideDetails(){
		if(detailsShown){
			detailsShown = false;
			handler.post(new Runnable(){public void run(){
				try{
					FrameLayout center = (FrameLayout) findViewById(R.id.detailsCon);
					center.setTranslationX(0);
					ObjectAnimator t1 = ObjectAnimator.ofFloat(center, "translationX",0,screenWidth*1.2f);
					t1.setDuration(500);
					t1.start();
					ObjectAnimator ip = ObjectAnimator.ofFloat(findViewById(R.id.pager), "translationX",-1.2f*screenWidth,0 );
					ip.setDuration(500);
					ip.start();
					
					handler.postDelayed(new Runnable(){
						public void run(){
							try{
								detailsFragment = getSupportFragmentManager().findFragmentByTag("details");
								if(detailsFragment != null)
									getSupportFragmentManager().beginTransaction().remove(detailsFragment).commit();
								if(refreshPending)
									resetPager();
							}catch(Exception e){}
						}
					}, 500);
				}catch(Exception e){}
			}});
		}
	}
	
	public void refresh(){
		try{
			resetPager();
			hideDetails();
		}catch(Exception e){}
	}
	
	/**
	 * Installs itself as AppState.failCallback the first time. It reloads the lead lists on the
	 * calling thread, then on the main thread rebuilds all pages. The off-screen limit of
	 * pageCount keeps every page alive.
	 */
	public void resetPager(){
		if(null == AppState.failCallback){
			AppState.failCallback = new Callable<JSONObject>(){
				@Override
				public JSONObject call() {
					resetPager();
					return null;
				}
			};
		}
		
		AppState.leadDb.loadLeadLists();
		
		handler.post(new Runnable(){
			public void run(){
				try{
					refreshPending = false;
					pagerAdapter.notifyDataSetChanged();					
					pager.setOffscreenPageLimit(pageCount);
				}catch(Exception e){}
			}
		});
	}
	
	/**
	 * Held back while a permission explanation is pending, like showDialog.
	 */
	public void dismissDialog(){
		if(permissionRequestPending)
			return;
		handler.post(new Runnable(){public void run(){
			if(dialog != null)
				try{dialog.dismiss();}catch(Exception e){}
		}});
	}
	
	@Override
	public void onBackPressed(){
		if(detailsShown)
			hideDetails();
		else
			super.onBackPressed();
	}
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.activity_main);
	        // Sets the application context in AppState before initialize runs.
	        AppState.context = getApplicationContext();
			initialize();
	    }
	 
	 @Override
	 public void onPause(){
		 // Lets the service know the screen is no longer in front.
		 if(service != null)
			 service.enterBackground();
		 super.onPause();
	 }
	 
	 /**
	  * Request code 101 is the one handled in onRequestPermissionsResult. The time is stamped
	  * right after the call so the result can be timed.
	  */
	 private void requestLocationPermission(){
		 ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				 101);
		 permissionRequestTime = new Date();
	}
	 
	 /**
	  * Asks only on API 23 and above, and only when write access is missing, using request code
	  * 102.
	  */
	 private void requestStoragePermission(){
		 if(ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				 PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			 ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, 
					 Manifest.permission.WRITE_EXTERNAL_STORAGE},
				 102);
		}
	 }
	 
	 /**
	  * Kept in memory only; once true, checkLocationPermission does nothing else.
	  */
	 boolean locationPermissionGranted = false;
	 /**
	  * True for up to 4000 ms after the location explanation dialog is shown; while set,
	  * showDialog and dismissDialog do nothing.
	  */
	 boolean permissionRequestPending = false;
	 @Override
	 public void onRequestPermissionsResult(int requestCode,
	         String permissions[], int[] grantResults) {
		 permissionRequestPending = false;
	     switch (requestCode) {
	         case 101: {
	             // grantResults[0] is fine location, the first entry of the requested array. When
	             // granted, it records "gotLocationPermission" and moves on to the storage
	             // request.
	             if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	 SharedPreferences.Editor editor = prefs.edit();
            		 editor.putString("gotLocationPermission", "yes");
            		 editor.commit();
                 	 locationPermissionGranted = true;
                 	 requestStoragePermission();
	             } else {
	            	 Date now = new Date();
            		 // An answer that arrives 300 ms after the request is taken as a denial the
            		 // system made without showing a prompt. One that takes longer is treated as
            		 // the user's denial and is checked again.
            		 if(now.getTime() - permissionRequestTime.getTime() < 1000 ){ //denied without a prompt, open the app settings
            			 handler.post(new Runnable(){
            				 public void run(){
            					 try{
		            				 Intent i = new Intent();
		                             i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		                             i.addCategory(Intent.CATEGORY_DEFAULT);
		                             i.setData(Uri.parse("package:" + getPackageName()));
		                             i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                             i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		                             i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		                             startActivity(i);
            					 }catch(Exception ex){}
            					
            				 }
                         });
	            		 }else{ //retry
	            			 checkLocationPermission();
	            		 }
	             }
	         }
	     }
	 }
	 
	 /**
	  * Rechecks location permission on every resume and stops early if the dashboard was never
	  * built. It sends the user to login when the stored login day is no longer today. If the
	  * service reports location off, it offers the location settings through uploadTask and a
	  * two-button dialog.
	  */
	 @Override
	 public void onResume(){
		 super.onResume();
		 AppState.context = getApplicationContext();
		 checkLocationPermission();
		 if(pagerAdapter == null)
			 return;
		 if(service != null)
			 service.enterForeground();
		 if(AppState.loggedIn && AppState.worker != null && initialized){
			
			if(!AppState.worker.loginDate.equals(
					new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date()))){
				showLogin();
				return;
			}else{
				if(service != null && !service.isLocationEnabled()){
					AppState.uploadTask = new Callable<JSONObject>(){
						@Override
						public JSONObject call() {
							handler.post(new Runnable(){
								public void run(){
									try{
										startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
									}catch(Exception e1){}
								}
							});
							return null;
						}
					};
					showDialog(R.string.loctit, R.string.locmsg2, R.string.locset, R.string.cancel);
				}
			}
		 }
		 // Re-runs the version check and, for a known worker, an upload sync and a dashboard
		 // refresh on each resume.
		 if(initialized) checkAppVersion();
		 if(AppState.worker != null)
		 try{
			 AppState.syncUploads();
			 AppState.dashboardTask.call();
		 }catch(Exception e){}
	 }
	 
	 @Override
	 protected void onStart(){
		 super.onStart();
		 startBackgroundService();
	 }
	 
	@Override
	protected void onStop(){
		unbindBackgroundService();
		unregisterStatusReceiver();
		super.onStop();
	}
	
	/**
	 * Schedules location requests whether or not location is enabled; when it is off, it also
	 * shows an informational dialog first.
	 */
	public void startLocationUpdates(){
		if(service != null){
			if(service.isLocationEnabled()){
				service.scheduleLocationRequest();
			}else{
				showDialog(R.string.loctit, R.string.locmsg, R.string.ok, null);
				service.scheduleLocationRequest();
			}
		}
	}
	
	public void showInternetError(){
		showDialog(R.string.checkinternettitle, 
				R.string.checkinternetmsg, R.string.ok, null);
	}
	 
	 /**
	  * Resets the pending flag. If fine location is not granted on API 23 and above, it asks
	  * directly when no rationale is needed and the permission was granted before. Otherwise it
	  * shows an explanation dialog whose action is stored in uploadTask and blocks other dialogs
	  * for 4000 ms. When the permission is already held, or the API is older, it records that and
	  * moves on to storage.
	  */
	 public void checkLocationPermission(){
		 try{
		 permissionRequestPending = false;
		 if(!locationPermissionGranted){
			String gotPermission = prefs.getString("gotLocationPermission", null);
			if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) !=
			    PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) 
							&& gotPermission != null) 
						requestLocationPermission();
					else{
						AppState.uploadTask = new Callable<JSONObject>(){
							@Override
							public JSONObject call() {
								handler.post(new Runnable(){
									public void run(){
										// The nested posts run requestLocationPermission two
										// handler turns after uploadTask is called.
										handler.post(new Runnable(){
											public void run(){
												try{
													requestLocationPermission();
												} catch (Exception e)  { }
											}
										});
									}
								});
								return null;
							}	
						};
							
						showDialog(R.string.locationperm, R.string.locationpermmsg, R.string.settings, null);
						permissionRequestPending = true;
						handler.postDelayed(new Runnable(){
							public void run(){permissionRequestPending = false;}
						}, 4000);
					}
			 }else{
				 SharedPreferences.Editor editor = prefs.edit();
        		 editor.putString("gotLocationPermission", "yes");
        		 editor.commit();
	            locationPermissionGranted = true;
	            requestStoragePermission();
			 }
		 } }catch(Exception e) { }
	 }
}
