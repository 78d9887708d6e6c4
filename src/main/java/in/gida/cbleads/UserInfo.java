/*
 * Holds the signed-in worker's details and turns them into and out of a JSONObject for storage.
 * fromJson copies only the keys present, so the rest keep their defaults: empty strings, and null
 * for syncDate. toJson writes syncDate only when it is set, under a key that includes
 * AppState.versionCode.
 */
package in.gida.cbleads;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class UserInfo {
    public String name = "";
    public String mobile = "";
    public String loginDate = "";
    /**
     * Unlike the other fields it has no default, and null means no sync date is stored.
     */
    public String syncDate;
    public String userId = "";
    public String roleId = "";

    public UserInfo() {}

    public UserInfo(String name, String mobile, String userId, String roleId) {
        // Stamps today's date as day, abbreviated month and year. English keeps the month names
        // the same on every device locale. The no-argument constructor leaves the date empty.
        this.loginDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date());
        this.name = name;
        this.mobile = mobile;
        this.userId = userId;
        this.roleId = roleId;
    }

    public static UserInfo fromJson(JSONObject json) {
        UserInfo sf = null;

        try {
            sf = new UserInfo();
            if (json.has("name")) {
                sf.name = json.getString("name");
            }
            if (json.has("mobile")) {
                sf.mobile = json.getString("mobile");
            }
            if (json.has("loginDate")) {
                sf.loginDate = json.getString("loginDate");
            }
            // The key embeds AppState.versionCode, so 3 gives "syncDate23". After versionCode
            // changes, a previously saved syncDate is not read back.
            if (json.has("syncDate2" + AppState.versionCode)) {
                sf.syncDate = json.getString("syncDate2" + AppState.versionCode);
            }
            if (json.has("userId")) {
                sf.userId = json.getString("userId");
            }
            if (json.has("roleId")) {
                sf.roleId = json.getString("roleId");
            }
        } catch (Exception e) {
            // Any failure yields null rather than a partly filled object, so callers must check
            // for null.
            sf = null;
        }

        return sf;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", this.name);
            json.put("mobile", this.mobile);
            json.put("loginDate", this.loginDate);
            json.put("userId", this.userId);
            json.put("roleId", this.roleId);
            if (this.syncDate !=  null) {
                json.put("syncDate2" + AppState.versionCode, this.syncDate);
            }
        } catch (Exception e) {
            // As in fromJson, a failure returns null.
            json = null;
        }

        return json;
    }
}
