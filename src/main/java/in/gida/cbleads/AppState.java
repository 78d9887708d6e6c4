/*
 * Holds the app's shared state in static fields and runs the upload queue. submitAction stores an
 * action through leadDb.saveUpload and calls syncUploads. syncUploads sends the oldest queued row
 * with ServerRequestTask and, in the result callback, deletes that row and calls itself again, so
 * the queue drains one request per reply. The uploading flag keeps one request in flight, and
 * currentKey and currentLeadId carry the row being sent into the callback.
 */
package in.gida.cbleads;

import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class AppState {

    public static String apiUrl = "https://leads.example/feasidroid";
    public static String feasibilityUrl  = "https://leads.example/feasibility";

    public static LeadDatabase leadDb;
    public static Context context;
    public static boolean useIntranetServer = false;
    public static boolean usePublicServer = false;
    public static boolean suspended = false;
    public static boolean offline = false;
    public static String token = "";
    public static String key = "";
    public static int versionCode = 19;
    public static int availableVersion = 0;
    public static Callable<JSONObject> refreshTask, uploadTask, syncTask, statusTask, fetchTask, dashboardTask, deleteTask, loginRequired, failCallback;
    public static Callable<JSONObject> emptyQueueCallback, uploadCountListener;
    public static Callable retryTask, locationTask;
    public static boolean uploading;
    public static String deviceId = null;
    public static Location location;
    public static String currentKey;
    public static String currentLeadId = "";
    public static UserInfo worker;
    public static Calendar calendar;
    public static int uploadCount = 0;
    public static ArrayList<JSONObject> dueLeads, tomorrowLeads, hotLeads, visitedLeads;
    public static String lastResponse;
    public static ArrayList<JSONObject> dashboardItems;
    public static ArrayList<JSONObject> dashboardUsers;

    public static String lastTag;
    public static String locationFailure;
    public static String dialogInput;
    public static Integer lastLeadId;
    public static String debugInfo = "";
    public static boolean loggedIn = false;

    /**
     * Scales by the screen's horizontal physical density over the 160 dpi baseline, then rounds to
     * the nearest pixel; for example 10 dp at an xdpi of 320 gives 10 × 2 = 20 px.
     */
    public static int dpToPixels(int dp, Context displayContext) {
        float pixels = dp * (displayContext.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(pixels);
    }

    /**
     * Draws each character uniformly and independently from chars, so repeats occur; chars must be
     * non-empty, since Random.nextInt(0) throws.
     */
    public static String randomString(Random rand, String chars, int size) {
        char[] buf = new char[size];
        for (int i = 0; i < buf.length; ++i)
            buf[i] = chars.charAt(rand.nextInt(chars.length()));
        return new String(buf);
    }

    /**
     * True only when the whole string is 7 to 12 ASCII digits, so a "+", space or dash makes it
     * false.
     */
    public static boolean isPhoneNumber(String candidate) {
        return candidate.matches("^[0-9]{7,12}$");
    }

    /**
     * Overwrites any existing "fun" entry; exceptions are swallowed, so the caller gets no sign of
     * failure.
     */
    public static void submitAction(String functionName, JSONObject action) {
        try {
            action.put("fun", functionName);
            leadDb.saveUpload(action);
            AppState.syncUploads();
        } catch(Exception ex) {

        }
    }

    // Sends the oldest queued upload to the server, one at a time, until the queue is empty
    public static void syncUploads() {
        // The count is refreshed before the guard, so the listener sees the queue size even while
        // a request is running or sending is suspended.
        if(leadDb != null)
            leadDb.refreshUploadCount();
        if(leadDb == null || uploading || suspended) {
            return;
        }
        uploading = true;
        try {
            String query = String.format("SELECT leadid,key,value FROM dataUploads ORDER BY ROWID ASC LIMIT 1");
            JSONObject jsonRow = leadDb.queryRow(query);
            // queryRow returns an empty object both for an empty table and for a failed query, so
            // either case counts as an empty queue.
            if (jsonRow.length() < 1) {
                uploading = false;
                emptyQueueCallback.call();
                return;
            }
            final JSONObject action = new JSONObject(jsonRow.getString("value"));
            currentKey = jsonRow.getString("key");
            currentLeadId = jsonRow.getString("leadid");
            new ServerRequestTask().start(action, AppState.context, new ResultCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        // Cleared first so the call to syncUploads at the end of this callback
                        // passes the guard.
                        uploading = false;
                        AppState.lastResponse = result;
                        // A null or empty result leaves the row queued and ends the chain; the
                        // next syncUploads call resends the same row.
                        if (result != null && result.length() >= 1) {
                            if (result.equals("noLogin")) {
                                try {
                                    AppState.loginRequired.call();
                                } catch(Exception ex) {}
                            }
                            leadDb.deleteUpload(currentKey);
                            // A failed action sets the lead's stored status back to New; if either
                            // hook throws, the outer catch skips the rest of this callback,
                            // including the next sync.
                            if (result.equals("fail")) {
                                leadDb.setLeadNew(currentLeadId);
                                AppState.failCallback.call();
                                AppState.loginRequired.call();
                            } else if (!result.equals("success")) {
                                try {
                                    JSONObject jsonResult = new JSONObject(result);
                                    if (jsonResult != null) {
                                        if (jsonResult.getString("action").equals("delete"))
                                            leadDb.deleteLead(Long.parseLong(jsonResult.getString("leadid")));
                                    }
                                } catch (Exception ex) {

                                }
                            }
                            leadDb.deleteUpload(currentKey);
                            // Recursing from the callback sends the next row only after this one's
                            // reply, keeping requests one at a time.
                            AppState.syncUploads();
                        }
                    } catch(Exception ex) {}
                }
            });
        } catch(Exception ex) {
            // Reached when the stored value isn't valid JSON or the request can't be started;
            // clearing the flag lets a later call try again.
            uploading = false;
        }
    }
}
