/*
 * Stores leads and pending server actions in SQLite. dataLeads keeps one JSON document per lead
 * with a status and a sortable date, and dataUploads is a queue of actions keyed by a random
 * string. saveLeads writes server data into dataLeads, and loadLeadLists reads recent rows into
 * AppState's four work lists. saveUpload, queryRow and deleteUpload manage the queue that
 * AppState.syncUploads drains. Most methods swallow exceptions, so failures show up as missing
 * rows or empty results.
 */
package in.gida.cbleads;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeadDatabase extends SQLiteOpenHelper {

    private static LeadDatabase instance = null;

    private LeadDatabase(Context context) {
        super(context, "cbleads.db6", null, 1);
    }

    /**
     * Lazily builds the one shared helper from the application context, so the static field holds
     * no activity.
     */
    public static LeadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LeadDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // dt holds "yyyy-MM-dd HH:mm:ss" text, which compares and sorts as strings in time order;
        // dataUploads has no key constraint, so one leadid can appear in many rows.
        db.execSQL("CREATE TABLE dataLeads (leadid BIGINT PRIMARY KEY, status TEXT,data TEXT,dt DATETIME)");
        db.execSQL("CREATE TABLE dataUploads (leadid BIGINT,key TEXT,value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the data column parsed as JSON, or null when no row matches or the stored text
     * doesn't parse.
     */
    public JSONObject getLead(Long id) {

        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor c = db.rawQuery(String.format("SELECT * FROM dataLeads WHERE leadid=%d", id), null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToNext()) {
                    JSONObject jsonLead = new JSONObject(c.getString(2));
                    c.close();
                    return jsonLead;
                }
            }
            c.close();
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    /**
     * Copies only the first row's first three columns into "leadid", "key" and "value", whatever
     * the query names them, so the query must select in that order; no rows or an error give an
     * empty object.
     */
    public JSONObject queryRow(String sql) {
        SQLiteDatabase db = this.getReadableDatabase();
        JSONObject json;
        try {
            json = new JSONObject();
            Cursor c = db.rawQuery(sql, null);
            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    json.put("leadid", c.getString(0));
                    json.put("key", c.getString(1));
                    json.put("value", c.getString(2));
                }
            }
            c.close();
        } catch (Exception ex) {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Rebuilds the due, hot, tomorrow and visited lists from the 200 newest leads whose dt falls
     * in the last 30 days; if the query itself fails, the old lists are kept.
     */
    public void loadLeadLists() {

        SQLiteDatabase db = this.getReadableDatabase();
        try {
            //Calculate dates
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
            SimpleDateFormat dtFormatLong = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DATE, -30);
            Date oneMonthAgo = cal.getTime();
            // Formatted the same way saveLeads fills dt, so the text comparison in the query
            // follows time order.
            String one_month = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(oneMonthAgo);
            String sql = String.format("SELECT * FROM dataLeads WHERE dt > '" + one_month + "' ORDER BY dt DESC LIMIT 200");
            Cursor cursor = db.rawQuery(sql,null);
            String today = dtFormat.format(new Date());
            cal.setTime(new Date());
            cal.add(Calendar.DATE, 1);
            String tomorrow = dtFormat.format(cal.getTime());
            // The four lists are replaced with new objects on every call. A row that fails, such as
            // one with a malformed date, is left out and the rows after it are still loaded.
            AppState.dueLeads = new ArrayList<JSONObject>();
            AppState.hotLeads = new ArrayList<JSONObject>();
            AppState.tomorrowLeads = new ArrayList<JSONObject>();
            AppState.visitedLeads = new ArrayList<JSONObject>();
            if(cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    try {
                        String status = cursor.getString(1);
                        JSONObject jsonLead =  new JSONObject(cursor.getString(2));
                        String visitStatus = jsonLead.has("vs")?jsonLead.getString("vs"):"";
                        String eventStatus = jsonLead.has("es")?jsonLead.getString("es"):"";
                        // A lead with rtc of 4 or more is excluded below; 3 is still kept.
                        int retry = jsonLead.has("rtc")?jsonLead.getInt("rtc"):0;
                        // Leads with a final visit outcome or too many retries stay out of the work lists
                        boolean excl = false;
                        // Besides these outcomes, a lead that was met or phoned is excluded once
                        // es holds anything but "Under Discussion"; an empty es keeps it.
                        if(visitStatus.equals("Address Incorrect") || visitStatus.equals("Customer does not exist") || retry > 3)
                            excl = true;
                        else if((visitStatus.equals("Met the customer") || visitStatus.equals("Phone call to the customer")) && eventStatus.length() > 0 && !eventStatus.equals("Under Discussion"))
                            excl = true;
                        if(!excl && status.equals("Hot")) AppState.hotLeads.add(jsonLead);
                        // Visited ignores the exclusion, so a lead with a final outcome still
                        // appears here.
                        if(visitStatus.length() > 0) AppState.visitedLeads.add(jsonLead);
                        // Uses fd when present, else vd. Both must match the 12-hour pattern, or
                        // parsing ends this row.
                        Date dt = dtFormatLong.parse(jsonLead.getString(jsonLead.has("fd")?"fd":"vd"));
                        String ldt = dtFormat.format(dt);
                        // Due means today's date or any earlier moment; a later time today still
                        // matches through the date string, and only New, Followup and Hot statuses
                        // count.
                        if (!excl && (ldt.equals(today) || dt.getTime() < new Date().getTime())) {
                            if(status.equals("New") || status.equals("Followup") || status.equals("Hot"))
                                AppState.dueLeads.add(jsonLead);
                        }
                        // Unlike the due list, tomorrow's list takes any status.
                        if (!excl && ldt.equals(tomorrow)) {
                            AppState.tomorrowLeads.add(jsonLead);
                        }
                    } catch (Exception ex) {

                    }
                }
            }
            cursor.close();
        } catch (Exception ex) {

        }
    }

    public void saveLeads(JSONArray leads) {
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat fdtFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.ENGLISH);
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // The catch sits inside the loop, so one bad lead (a missing leadid, or an fd/vd string not
        // matching the 12-hour pattern) is skipped and the leads after it are still saved.
        for (int ix = 0; ix < leads.length(); ix++) {
            try {
                JSONObject jsonLead = leads.getJSONObject(ix);
                // isHot present and non-zero gives Hot; otherwise fd present gives Followup, else
                // New. For example {isHot:0, fd:…} becomes Followup, {isHot:1} becomes Hot and {}
                // becomes New.
                String status = jsonLead.has("isHot")?(jsonLead.getInt("isHot") == 0?jsonLead.has("fd")?"Followup":"New":"Hot"):jsonLead.has("fd")?"Followup":"New";
                jsonLead.put("status",status);
                if(status.equals("New") || status.equals("Hot") || status.equals("Followup")) {
                    Date dt = fdtFormat.parse(jsonLead.getString(jsonLead.has("fd") ? "fd" : "vd"));
                    // Converts the 12-hour display time to the 24-hour sortable form, so "02:30:00
                    // PM" becomes "14:30:00".
                    String editDate = dtFormat.format(dt);
                    // leadid is the primary key, so the old row is removed first and re-saving a
                    // lead replaces it instead of failing the insert. A lead whose date does not
                    // parse keeps its old row.
                    db.execSQL(String.format("DELETE FROM dataLeads WHERE leadid=%d", jsonLead.getLong("leadid")));
                    // Single quotes in the JSON are doubled to stay inside the SQL literal; the
                    // status is stored both in its column and inside data.
                    db.execSQL(String.format("INSERT INTO dataLeads (leadid,status,data,dt) VALUES (%d,%s,%s,%s)", jsonLead.getLong("leadid"), "'" + status + "'", "'" + jsonLead.toString().replaceAll("'","''") + "'", "'" + editDate + "'"));
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Adds the action at the end of the queue. If the first queued row for the same leadid has the
     * same tag, that row is removed first, so a newer action of one kind replaces the older one;
     * other rows for the lead stay.
     */
    public void saveUpload(JSONObject action) {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Random rand = new Random();
            // A missing leadid throws and nothing is queued; tag is read only when a row for this
            // lead already exists.
            String query = "SELECT leadid,key,value FROM dataUploads WHERE leadid="+action.getLong("leadid");
            Cursor c = db.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToNext()) {
                    JSONObject jsonLead = new JSONObject(c.getString(2));
                        if (jsonLead.getString("tag").equals(action.getString("tag")))
                            db.execSQL("DELETE FROM dataUploads WHERE key='" + c.getString(1) + "'");
                }
            }
            if (c != null)
                c.close();
            // The key is 12 letters from a 19-letter alphabet and isn't checked against existing
            // keys.
            query = String.format("INSERT INTO dataUploads (leadid,key,value) VALUES(%d,%s,%s) ",action.getLong("leadid"),"'"+AppState.randomString(rand,"abcdefghijklmnopqrs",12)+"'", "'"+action.toString().replaceAll("'","''")+"'");
            db.execSQL(query);
        } catch (Exception ex) {
        }
    }

    /**
     * The count is stored before the listener is called, so it is updated even when the listener
     * is unset and the call throws.
     */
    public void refreshUploadCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor c = db.rawQuery("SELECT leadid FROM dataUploads", null);
            AppState.uploadCount = c.getCount();
            c.close();
            AppState.uploadCountListener.call();
        } catch (Exception ex) {
        }
    }

    /**
     * Also drops the lead's queued uploads. The database is closed afterwards; the helper reopens
     * it on the next getReadableDatabase call.
     */
    public void deleteLead(Long id) {

        SQLiteDatabase db = this.getReadableDatabase();

        try {
            db.execSQL(String.format("DELETE FROM dataLeads WHERE leadid=%d", id));
            db.execSQL(String.format("DELETE FROM dataUploads WHERE leadid=%d", id));
        } catch (Exception ex) {

        }
        db.close();
    }

    /**
     * Has no catch, so SQL errors reach the caller; every row with this key is removed.
     */
    public void deleteUpload(String key) {

        SQLiteDatabase db = this.getReadableDatabase();

        db.execSQL(String.format("DELETE FROM dataUploads WHERE key=%s ", "'"+key+"'"));
        db.close();
    }

    /**
     * One try covers the loop, so an entry that isn't a number stops it, leaving earlier ids
     * deleted and the rest untouched.
     */
    public void deleteLeads(JSONArray leadIds) {
        try {
            for(int ix=0; ix < leadIds.length(); ix++) {
                Long id = leadIds.getLong(ix);
                deleteLead(id);
            }
        } catch(Exception ex) {

        }
    }

    public void clearAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            db.execSQL("DELETE FROM dataLeads");
            db.execSQL("DELETE FROM dataUploads");
        } catch (Exception ex) {

        }
    }

    /**
     * Changes only the status column, which loadLeadLists reads; the status inside data stays as
     * it was. A non-numeric leadId is ignored.
     */
    public void setLeadNew(String leadId) {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            db.execSQL(String.format("UPDATE dataLeads SET status=%s WHERE leadid=%d","'New'",Long.parseLong(leadId)));
        } catch (Exception ex) {

        }
    }
}
