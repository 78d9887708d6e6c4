/*
 * Keeps the app's shared AppState running in the background. On its first start it checks Google
 * Play services, restores the stored user, device id and push token, and installs the callables
 * that other code calls to sync leads, fetch the dashboard and react to login errors. It listens
 * for push messages, location-provider changes and connectivity changes, and reports each outcome
 * to the UI through permission-guarded "CB" broadcasts. Each location round runs as follows:
 * requestLocation starts fused updates with a 20-second timeout; then onLocationChanged or
 * locationTimeout runs AppState.locationTask, or handleLocationFailure runs retryTask; and
 * stopLocationUpdates ends the round. onStartCommand creates handler before initialize runs, which
 * the posted work depends on.
 */
package in.gida.cbleads;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class BGService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * onBind returns this binder, so in-process clients can reach this instance through
     * LocalBinder.getService.
     */
    private IBinder binder = new LocalBinder();
    /**
     * Set false by onBind and enterForeground, and set true again by onUnbind and enterBackground.
     */
    public boolean inBackground = true;
    /**
     * Guards initialize, so receivers and callables are installed once per instance even though
     * START_STICKY can deliver further onStartCommand calls.
     */
    public boolean initialized = false;
    /**
     * Created in onStartCommand on the thread that calls it. Notifications, the location timeout,
     * connection retries and token-fetch retries are all posted here.
     */
    Handler handler;
    /**
     * Acts only while AppState.offline is set. The first network found in CONNECTED state triggers
     * syncUploads, clears the flag and returns, so the remaining networks are not checked. A sync
     * error is swallowed and offline is cleared anyway.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // An intent without extras is ignored.
            if (intent.getExtras() != null) {
                if (AppState.offline) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        // Any single network in CONNECTED state is enough; none has to be the
                        // active one.
                        NetworkInfo[] info = cm.getAllNetworkInfo();
                        if (info != null) {
                            for (int i = 0; i < info.length; i++) {
                                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                                    try {
                                        AppState.syncUploads();
                                    } catch (Exception e) {
                                    }
                                    AppState.offline = false;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Posts to handler, so the notification is built on the handler's thread whichever thread
     * calls this. The same id replaces an earlier notification with that id; for example, every
     * new-leads push reuses 1234. Tapping the notification opens Main in a new task and
     * auto-cancels it.
     */
    private void showNotification(final String title, final String message, final int id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title).setContentText(message);
                    NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
                    s.setBigContentTitle(title);
                    s.bigText(message);
                    builder.setStyle(s);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                    builder.setAutoCancel(true);
                    // The first value is the delay before vibrating, then on and off times
                    // alternate: wait 1 s, vibrate 1 s, pause 1 s, vibrate 1 s, pause 1 s.
                    long[] pattern = {1000, 1000, 1000, 1000, 1000};
                    builder.setVibrate(pattern);

                    Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (ringUri != null) {
                        builder.setSound(ringUri);
                    }

                    Intent i = new Intent(getBaseContext(), Main.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes this the same PendingIntent as
                    // the one built in loginRequired, and the latest intent's extras replace
                    // earlier ones.
                    PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(intent);
                    notifyMgr.notify(id, builder.build());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Every event goes out under the single action "CB", told apart by the "action" extra, to
     * receivers holding the app's own signature permission.
     */
    private void sendBroadcastAction(String action){
        Intent intent = new Intent(BGService.broadcastAction);
        intent.putExtra("action",action);
        sendBroadcast(intent, broadcastPermission);
    }
    /**
     * The private preferences file holding the user JSON, the push token with its deviceId and
     * version, the pendingGcmUpdate flag, the dashboard cache and lastLocationDate. It is assigned
     * only in initialize, so every method reading it depends on that having run.
     */
    SharedPreferences prefs;

    private void initialize() {
        if (!initialized){
            initialized = true;
            prefs =  getSharedPreferences("in.gida.cbleads.sferp",MODE_PRIVATE);
            // Any result but SUCCESS stops the service and skips all setup below.
            if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
                stopSelf();
            }else{
                // deviceId must be set before getStoredGcmId, which compares the stored deviceId
                // against it.
                AppState.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // Started at boot, the service is the first to need the database and the context.
                AppState.context = getApplicationContext();
                // Reuses a database instance if other code already opened one.
                if(AppState.leadDb == null) AppState.leadDb = LeadDatabase.getInstance(getApplicationContext());
                // Returns a stored token only if it is still valid; otherwise registration runs
                // asynchronously and AppState.token stays null until it succeeds.
                AppState.token = getStoredGcmId();
                if(AppState.token == null) {
                    fetchGcmId();
                }
                // Pulls leads changed since worker.syncDate with "getAppLeads". The suspended flag
                // stops overlapping pulls, and no pull starts while uploads run. The reply is
                // classified as follows: null broadcasts CHECK_INTERNET, "noLogin" broadcasts
                // LOGOUT, "fail" broadcasts LEADS_ERROR, and anything else is parsed as JSON.
                AppState.emptyQueueCallback = new Callable<JSONObject>() {
                    public JSONObject runTask() {
                        if(!AppState.suspended && !AppState.uploading)  {
                            // Set before the request starts and cleared at the top of its
                            // callback, so only one pull is in flight at a time.
                            AppState.suspended = true;
                            try {
                                JSONObject data = new JSONObject();
                                // With no syncDate the request carries only "fun", as on a first
                                // sync.
                                if(AppState.worker.syncDate != null) data.put("syncDate", AppState.worker.syncDate);
                                data.put("fun", "getAppLeads");
                                new ServerRequestTask().start(data, getApplicationContext(), new ResultCallback() {
                                    @Override
                                    public void onResult(String Uresult) {
                                        // DISMISS_DIALOG goes out for every reply before the reply
                                        // is classified.
                                        AppState.suspended = false;
                                        sendBroadcastAction("DISMISS_DIALOG");
                                        if (Uresult == null) {
                                            sendBroadcastAction("CHECK_INTERNET");
                                        }else if(Uresult != null && Uresult.equals("noLogin")){
                                            sendBroadcastAction("LOGOUT");
                                        }else if (!Uresult.equals("fail") && Uresult != null) {
                                            try {
                                                JSONObject result = new JSONObject(Uresult);
                                                // The returned syncDate becomes the cursor for the
                                                // next pull; it is held on worker in memory.
                                                AppState.worker.syncDate = result.getString("syncDate");
                                                if(result.has("deleteData")){
                                                    AppState.leadDb.deleteLeads(result.getJSONArray("deleteData"));
                                                }
                                                AppState.leadDb.saveLeads(result.getJSONArray("data"));
                                                // Drops the cached lead lists, so none of them
                                                // outlives the data just saved.
                                                AppState.dueLeads = null;
                                                AppState.hotLeads = null;
                                                AppState.tomorrowLeads = null;
                                                AppState.visitedLeads = null;
                                                sendBroadcastAction("RESET_PAGER");
                                                // Each successful lead sync also refreshes the
                                                // dashboard.
                                                AppState.dashboardTask.call();
                                                if(result.has("version")) {
                                                    // A non-numeric version throws here, which also
                                                    // skips the offline reset below. Example: server
                                                    // "42" with versionCode 41 sends UPDATE_APP.
                                                    Integer version = Integer.parseInt(result.getString("version"));
                                                    if(version != null) {
                                                        AppState.availableVersion = version;
                                                        if(version > AppState.versionCode) sendBroadcastAction("UPDATE_APP");
                                                    }
                                                }
                                                // Reached only when the whole reply was processed
                                                // without an exception, so a partial failure leaves
                                                // offline as it was.
                                                AppState.offline = false;
                                            }catch(Exception e){}
                                        }else{
                                            sendBroadcastAction("LEADS_ERROR");
                                        }
                                    }
                                });
                            }catch(Exception e){}
                        }
                        return null;
                    }
                    @Override
                    public JSONObject call() {
                        return runTask();
                    }
                };
                // Reacts to AppState.lastResponse. "noLogin" clears the worker, stored data and
                // the database, then broadcasts LOGOUT. Any other non-null reply while a lead is
                // current shows an error notification naming that lead's "t" field.
                AppState.loginRequired = new Callable<JSONObject>() {
                    public JSONObject runTask() {
                        String last = AppState.lastResponse;
                        try {
                            if (last != null && last.equals("noLogin")) {
                                AppState.worker = null;
                                clearUserData();
                                sendBroadcastAction("LOGOUT");
                            } else if (last != null && AppState.currentLeadId != null) {
                                // currentLeadId must be decimal text; anything else throws, and
                                // the catch drops the notification.
                                JSONObject lead = AppState.leadDb.getLead(Long.parseLong(AppState.currentLeadId));
                                if(lead != null){
                                    NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    String message = "There was an error in saving a task ("+lead.getString("t")+"). Please check your inputs and try again";
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.mipmap.ic_launcher)
                                            .setContentTitle(getResources().getString(R.string.error)).setContentText(message);
                                    NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
                                    s.setBigContentTitle(getResources().getString(R.string.error));
                                    s.bigText(message);
                                    builder.setStyle(s);
                                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                                    builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
                                    builder.setAutoCancel(true);
                                    long[] pattern = {1000, 1000, 1000, 1000, 1000};
                                    builder.setVibrate(pattern);

                                    Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    if (ringUri != null) {
                                        builder.setSound(ringUri);
                                    }

                                    Intent i = new Intent(getBaseContext(), Main.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                                    builder.setContentIntent(intent);
                                    // The fixed id means repeated save errors replace one
                                    // notification instead of stacking.
                                    notifyMgr.notify(-12121, builder.build());
                                    sendBroadcastAction("RESET_PAGER");
                                }
                            }
                        } catch (Exception e) {
                        }
                        return null;
                    }
                    @Override
                    public JSONObject call() {
                        return runTask();
                    }
                };
                // Requests "getDashboard" only when a worker is loaded. A reply that parses as
                // JSON is cached raw under "dashboard" and announced with GOT_DASHBOARD. "fail"
                // and unparsable replies are dropped without any broadcast.
                AppState.dashboardTask = new Callable<JSONObject>() {
                    public JSONObject runTask() {
                        if(AppState.worker != null){
                            try{
                                JSONObject params = new JSONObject();
                                params.put("fun", "getDashboard");
                                new ServerRequestTask().start(params, getApplicationContext(), new ResultCallback() {
                                    @Override
                                    public void onResult(String Uresult) {
                                        if (Uresult == null) {
                                            sendBroadcastAction("CHECK_INTERNET");
                                        } else if (!Uresult.equals("fail")) {
                                            try {
                                                // only store the response if it parses as JSON
                                                JSONObject check = new JSONObject(Uresult);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("dashboard",Uresult);
                                                // commit writes synchronously, so the cached
                                                // dashboard is on disk before GOT_DASHBOARD reaches
                                                // receivers.
                                                editor.commit();
                                                sendBroadcastAction("GOT_DASHBOARD");
                                            }catch(Exception e){}
                                        }
                                    }
                                });
                            }catch(Exception e){

                            }
                        }
                        return null;
                    }
                    @Override
                    public JSONObject call() {
                        return runTask();
                    }
                };
                // Restores the user from prefs only if no worker has been set yet.
                if(AppState.worker == null){
                    String sVal = getSharedPreferences("in.gida.cbleads.sferp",MODE_PRIVATE).getString("user", null);
                    if (sVal != null && sVal.length() > 0) {
                        try {
                            AppState.worker = UserInfo.fromJson(new JSONObject(sVal));
                            // loggedIn is set only when the stored login date equals today in "dd MMM
                            // yyyy" English form.
                            if (AppState.worker.loginDate.equals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date())))
                                AppState.loggedIn = true;
                        } catch (Exception e) {}
                    }
                }
                connectLocationClient();
                // Push intents are accepted only from senders holding the c2dm SEND permission.
                getApplicationContext().registerReceiver(gcmReceiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"), "com.google.android.c2dm.permission.SEND", null);
                getApplicationContext().registerReceiver(locationProvidersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                // Registered on the Application object, which getApplicationContext returns, so
                // the unregister call in onDestroy matches it.
                getApplication().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                if(AppState.worker != null) {
                    try {
                        // At startup with a restored user, any uploads left pending are retried.
                        AppState.syncUploads();
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Built once. It reconnects on suspension, 5 s after a failure, and whenever location
     * providers change.
     */
    public GoogleApiClient apiClient;
    LocationRequest locationRequest;

    private void connectLocationClient(){
        if(apiClient == null){
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // These first settings are overwritten to 1000/500 ms by requestLocation before each
        // round.
        if(locationRequest == null){
            locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(2000)
                    .setFastestInterval(2000);
        }
        if(!apiClient.isConnected()){
            apiClient.connect();
        }
    }

    /**
     * Starts one location round and requires fine-location permission and a loaded worker. If the
     * client is not connected, it starts connecting and reports a "GPS" failure at once;
     * onConnected later schedules a fresh round. If neither GPS nor network location is enabled,
     * it also reports "GPS". locationRequested blocks a second round until stopLocationUpdates
     * clears it.
     */
    private void requestLocation(){
        if(ContextCompat.checkSelfPermission(getApplicationContext(),android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            handleLocationFailure("GPS");
            return;
        }
        if(AppState.worker == null) return;
        // Each call begins with no best fix.
        lastLocation = null;
        if(!locationRequested){
            if(apiClient == null || !apiClient.isConnected()){
                connectLocationClient();
                handleLocationFailure("GPS");
            }else if(!isLocationEnabled()){
                handleLocationFailure("GPS");
            }else{
                // The timeout is armed before updates begin, so locationTimeout ends the round if
                // no fix is accepted within 20 s.
                handler.postDelayed(locationTimeout, 20000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(1000);
                locationRequest.setFastestInterval(500);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                locationRequested = true;
            }

        }
    }

    /**
     * A stored token counts only if it was saved for this ANDROID_ID and the stored version equals
     * versionCode; any mismatch returns null and forces a new fetch.
     */
    private String getStoredGcmId(){
        String id = prefs.getString("deviceId", null);
        String gcmId = null;
        if(id != null && id.length() >= 1 && id.equals(AppState.deviceId)){
            gcmId = prefs.getString("gcmId", null);
            if(gcmId != null && gcmId.length() >= 1) {
                if(prefs.getInt("version",-1) == AppState.versionCode ){
                    // A valid token that is still flagged as not sent to the server is resent
                    // here.
                    String pendingUpdate = prefs.getString("pendingGcmUpdate",null);
                    if(pendingUpdate != null && pendingUpdate.equals("yes")){
                        sendPendingGcmUpdate();
                    }
                }else{
                    gcmId = null;
                }
            }else{
                gcmId = null;
            }
        }
        return gcmId;
    }

    /**
     * Starts at 500 ms and doubles after each failed registration, so retries wait 500, 1000, 2000
     * ms and so on. It returns to 500 once a token exists.
     */
    private long retryDelay = 500;
    String senderId = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm;
    /**
     * Registers on an AsyncTask thread, because register blocks on the network. On success the
     * token is stored with versionCode and deviceId, so getStoredGcmId accepts it on the next
     * start, and it is flagged pending and sent to the server.
     */
    private void fetchGcmId(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if(gcm == null){
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    AppState.token = gcm.register(senderId);
                } catch(IOException e) {
                    AppState.token = null;
                }

                if(AppState.token != null) {
                    try {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("gcmId", AppState.token);
                        editor.putInt("version", AppState.versionCode);
                        editor.putString("deviceId", AppState.deviceId);
                        editor.putString("pendingGcmUpdate","yes");
                        // apply updates the in-memory preferences at once, so sendPendingGcmUpdate
                        // already reads "yes" even before the disk write finishes.
                        editor.apply();
                        sendPendingGcmUpdate();
                    } catch (Exception E) {
                    }
                }else{
                    // retry registration, doubling the delay each time
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(AppState.token != null){
                                retryDelay = 500;
                            }else {
                                retryDelay = retryDelay * 2;
                                fetchGcmId();
                            }
                        }
                    }, retryDelay);
                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Leaving the foreground ends any running location round and its timeout.
     */
    public void enterBackground(){
        inBackground = true;
        stopLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if(apiClient != null) apiClient.connect();
    }

    /**
     * The most accurate fix of the current round; locationTimeout falls back to it.
     */
    Location lastLocation;
    @Override
    public void onLocationChanged(Location location) {
        if(!location.hasAccuracy()) {
            return;
        }
        if(AppState.worker == null) return;
        boolean locationStale;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // Both clocks count elapsed time since boot, so wall-clock changes cannot skew the
            // age; it is truncated to whole seconds. Older releases compare wall-clock
            // milliseconds against the same 120 s limit.
            long locationAge = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000;
            locationStale = ! location.hasAccuracy() || locationAge > 120;
        }else{
            locationStale = new Date().getTime() - location.getTime() > 120000;
        }
        if(locationStale) return;
        // lastLocation keeps the most accurate fix of this request, so a poor first fix gives way
        // to a better later one.
        if(lastLocation == null || location.getAccuracy() < lastLocation.getAccuracy()){
            lastLocation = location;
            if(lastLocation.getAccuracy() > 350){
                return;
            }
        }
        if(lastLocation.getAccuracy() > 500){
            return;
        }
        // Published before locationTask runs, so that task sees this fix.
        AppState.location = lastLocation;
        if(AppState.worker == null) return;
        try {
            if(AppState.locationTask != null) {
                AppState.locationTask.call();
                // Clearing both tasks means the waiting work runs at most once; locationTimeout
                // and handleLocationFailure check locationTask before acting.
                AppState.locationTask = null;
                AppState.retryTask = null;
            }
        }catch(Exception e){}
        // Ends the round and cancels the timeout even when no task was waiting.
        stopLocationUpdates();
    }

    boolean locationRequested = false;

    private GcmReceiver gcmReceiver = new GcmReceiver();
    /**
     * Any change in location providers reconnects the client; connectLocationClient does nothing
     * when the client is already connected.
     */
    private final BroadcastReceiver locationProvidersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            connectLocationClient();
        }
    };

    @Override
    public void onConnected(Bundle bundle) {
        // Each successful connection starts a new location round on the handler.
        scheduleLocationRequest();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // After every failed connection, tries again 5 s later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run(){
                connectLocationClient();
            }
        },5000);
    }

    /**
     * Fires 20 s after a round starts. It uses the best fix if it is under 500 m and a task is
     * waiting. Otherwise it reports "Accuracy" when a fix exists over 500 m, or "Timeout" in all
     * other cases; a best fix of exactly 500 m counts as "Timeout".
     */
    private Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            try {
                if (lastLocation != null && lastLocation.getAccuracy() < 500 && AppState.locationTask != null) {
                    AppState.location = lastLocation;
                    AppState.locationTask.call();
                    AppState.locationTask = null;
                    AppState.retryTask = null;
                } else {
                    handleLocationFailure((lastLocation != null && lastLocation.getAccuracy() > 500) ? "Accuracy" : "Timeout");
                }
                stopLocationUpdates();
            }catch(Exception e){}
        }
    };

    /**
     * Always broadcasts NO_LOCATION. Only when a task is waiting does it record the tag in
     * locationFailure, run retryTask in place of locationTask, and then drop both.
     */
    public void handleLocationFailure(String failedTag){
        sendBroadcastAction("NO_LOCATION");
        try {
            if (AppState.locationTask != null) {
                AppState.locationFailure = failedTag;
                AppState.retryTask.call();
                AppState.locationTask = null;
                AppState.retryTask = null;
            }
        }catch(Exception e){}
    }

    public void enterForeground(){
        inBackground = false;
        // Coming to the foreground also retries sending a token still flagged as pending.
        sendPendingGcmUpdate();
    }

    /**
     * Always resets locationRequested and the timeout. With permission held, it removes updates if
     * the client is connected and stores the current time in 12-hour English form as
     * lastLocationDate, even when no round ran.
     */
    public void stopLocationUpdates(){
        locationRequested = false;
        try{
            handler.removeCallbacks(locationTimeout);
        }catch(Exception e){

        }
        try{
            if(ContextCompat.checkSelfPermission(getApplicationContext(),android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (apiClient != null && apiClient.isConnected())
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                SharedPreferences.Editor editor = prefs.edit();
                String lastLocationDate = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.ENGLISH).format(new Date());
                editor.putString("lastLocationDate", lastLocationDate);
                editor.apply();
            }
        }catch(Exception e){}
    }

    /**
     * Runs requestLocation on the handler thread and swallows its exceptions.
     */
    public void scheduleLocationRequest(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{
                    requestLocation();
                }catch(Exception e){}
            }
        });
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    public boolean isLocationEnabled(){
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkLocationEnabled  = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGPSEnabled || isNetworkLocationEnabled;
    }

    /**
     * Sends "updateGcmId" only while the flag is "yes" and a user is loaded. Only a "success"
     * reply clears the flag, so any other outcome leaves it set for the next start or
     * enterForeground.
     */
    public void sendPendingGcmUpdate(){
        try {
            String pendingUpdate = prefs.getString("pendingGcmUpdate", null);
            if (pendingUpdate != null && pendingUpdate.equals("yes") && AppState.worker != null) {
                JSONObject data = new JSONObject();
                data.put("fun", "updateGcmId");
                new ServerRequestTask().start(data, getApplicationContext(), new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        if (result != null && result.equals("success")) {
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("pendingGcmUpdate");
                                editor.apply();
                            } catch (Exception E) {
                            }
                        }
                    }
                });
            }
        }catch (Exception e){}
    }

    /**
     * Removing the token keys makes getStoredGcmId return null on the next start, which forces a
     * new registration. commit finishes before the lead database is wiped.
     */
    public void clearUserData(){
        try{
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("user");
            editor.remove("gcmId");
            editor.remove("deviceId");
            editor.remove("version");
            editor.remove("pendingGcmUpdate");
            editor.remove("dashboard");
            editor.remove("syncDate");
            editor.commit();
            AppState.leadDb.clearAll();
        }catch (Exception e){}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding counts as being in the foreground.
        inBackground = false;
        return binder;
    }

    public static String broadcastAction = "CB";
    // Declared in the manifest with protectionLevel signature: only this app sends and receives.
    public static String broadcastPermission = "in.gida.cbleads.permission.STATUS";

    public class LocalBinder extends Binder
    {
        /**
         * Gives bound clients in this package the running instance.
         */
        BGService getService(){
            return BGService.this;
        }
    }
    /**
     * Handles a push only when it comes from the expected sender, carries an action, and names the
     * loaded worker in "userid". "logout" clears the user, "newData" fetches the listed leads and
     * "deleteData" removes them. A handled push gets RESULT_OK; others are passed on.
     */
    public class GcmReceiver extends WakefulBroadcastReceiver {
        private void passOn(Intent intent){
            // Releases the wake lock tied to the intent, if one was taken for it.
            completeWakefulIntent(intent);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (!bundle.isEmpty()) {
                String from = bundle.getString("from");
                if (from != null && from.equals("YOUR_GCM_SENDER_ID")) {
                    String action = bundle.getString("action");
                    if (action != null) {
                        if (bundle.isEmpty()) {
                            passOn(intent);
                        } else {
                            String intentUserId = bundle.getString("userid");
                            // A push for another user, or received while no user is loaded, is
                            // passed on and not applied.
                            if (intentUserId != null && AppState.worker != null && AppState.worker.userId.equals(intentUserId)) {
                                if (action.equals("logout")) {
                                    AppState.worker = null;
                                    clearUserData();
                                    sendBroadcastAction("LOGOUT");
                                } else if (action.equals("newData")) {
                                    if (AppState.worker == null) return;
                                    try {
                                        JSONObject data = new JSONObject();
                                        // The lead ids from the push are forwarded to the server
                                        // unchanged.
                                        data.put("leads", intent.getStringExtra("leads"));
                                        data.put("fun", "getNewLeads");
                                        new ServerRequestTask().start(data, getApplicationContext(), new ResultCallback() {
                                            @Override
                                            public void onResult(String Uresult) {
                                                // Unlike the full sync, "fail" and "noLogin" replies
                                                // are silently ignored here.
                                                if (Uresult != null && !Uresult.equals("fail") && !Uresult.equals("noLogin")) {
                                                    try {
                                                        JSONObject result = new JSONObject(Uresult);
                                                        JSONArray deletes = new JSONArray();
                                                        if(result.has("deleteData")){
                                                            deletes = result.getJSONArray("deleteData");
                                                            AppState.leadDb.deleteLeads(deletes);
                                                        }
                                                        JSONArray array = result.getJSONArray("data");
                                                        AppState.leadDb.saveLeads(array);
                                                        if(result.has("version")) {
                                                            Integer version = Integer.parseInt(result.getString("version"));
                                                            if(version != null) {
                                                                AppState.availableVersion = version;
                                                                if(version > AppState.versionCode) sendBroadcastAction("UPDATE_APP");
                                                            }
                                                        }
                                                        AppState.offline = false;
                                                        if (array.length() > 0) {
                                                            JSONObject l = array.getJSONObject(0);
                                                            // Notifies only when the first returned lead has
                                                            // neither "fd" nor "rtc"; id 1234 makes repeated
                                                            // pushes replace one notification.
                                                            if(!l.has("fd") && !l.has("rtc")) showNotification(getResources().getString(R.string.newleadstit), getResources().getString(R.string.newleadsmsg), 1234);
                                                        }
                                                        // The pager is reset only if something was saved or
                                                        // deleted.
                                                        if(array.length() > 0 || deletes.length() > 0) sendBroadcastAction("RESET_PAGER");
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                    }
                                } else if (action.equals("deleteData")) {
                                    // Expects comma-separated decimal ids; for example "12,15"
                                    // deletes leads 12 and 15.
                                    String[] ids = intent.getStringExtra("leads").split(",");
                                    for (int i = 0; i < ids.length; i++) {
                                        Long l = Long.parseLong(ids[i]);
                                        if (l != null) {
                                            AppState.leadDb.deleteLead(l);
                                        }
                                    }
                                    sendBroadcastAction("RESET_PAGER");
                                }
                                setResultCode(Activity.RESULT_OK);
                            } else {
                                passOn(intent);
                            }
                        }
                    } else {
                        passOn(intent);
                    }
                } else {
                    passOn(intent);
                }
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!initialized) {
            handler = new Handler();
            initialize();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            getApplicationContext().unregisterReceiver(gcmReceiver);
            getApplicationContext().unregisterReceiver(locationProvidersReceiver);
            stopLocationUpdates();
            // Disconnects only after stopLocationUpdates, because removing updates needs a
            // connected client.
            if (apiClient != null) apiClient.disconnect();
            getApplicationContext().unregisterReceiver(connectivityReceiver);
        } catch (Exception E) {
        }
        super.onDestroy();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding returns the service to background state; location updates keep running until
        // enterBackground or a round ends.
        inBackground = true;
        return super.onUnbind(intent);
    }
}
