// Leads server stand-in: a small in-memory replacement for the leads server the app talks to,
// for local runs and tests. Every reply is computed from its own stored users and leads.
package in.gida.cbleads.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leads server stand-in. POSTs of one JSON object with a "fun" go to /feasidroid/...; a GET of any
 * path ending in /app/cb.apk serves the cb.apk file beside the seed file. Listens on 127.0.0.1 only.
 */
public class LeadsServer {
    private static final String LONG = "dd MMM yyyy hh:mm:ss a";
    private static final Set<String> SIGNED_IN_FUNS = new HashSet<>(Arrays.asList("getAppLeads", "getNewLeads",
            "getDashboard", "addLead", "saveAppData", "saveAddress", "reassignLead", "updateGcmId"));
    /** Fields of the details form: the save sends their full state, so one left out is cleared. */
    private static final String[] FORM_FIELDS = {"fd", "lf", "on", "ob", "lt", "rdr", "opn"};

    /** The app version code this server offers (from the seed; settable in-process). */
    public int version;

    private final HttpServer http;
    private final File apk;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Long, Lead> leads = new TreeMap<>();
    /** Leads taken from a user: {userId, leadid, change mark}. */
    private final List<Object[]> taken = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long clock = 1;
    private long nextLeadId = 1001;

    private static class User {
        String id, number, password, name, role, manager, pin, device, gcmId;
        boolean barred, locked;
        int fails;
        final List<Otp> otps = new ArrayList<>();
    }

    private static class Otp {
        String day, code;
        boolean used;
    }

    private static class Lead {
        long id, stamp;
        String owner, reason;
        final Map<String, Object> f = new LinkedHashMap<>();
    }

    private LeadsServer(int port, String seedPath) throws Exception {
        File seedFile = new File(seedPath);
        apk = new File(seedFile.getAbsoluteFile().getParentFile(), "cb.apk");
        loadSeed(new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static LeadsServer start(int port, String seedPath) {
        try {
            return new LeadsServer(port, seedPath);
        } catch (Exception e) {
            throw new IllegalStateException("Leads server stand-in could not start: " + e, e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        LeadsServer server = start(port, args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("Leads server stand-in on " + server.apiUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/feasidroid/";
    }

    public String feasibilityUrl() {
        return "http://127.0.0.1:" + port() + "/feasibility";
    }

    public void stop() {
        http.stop(0);
    }

    /** The latest one-time password issued for a number, or null. */
    public synchronized String lastOtp(String number) {
        User u = byNumber(number);
        return u == null || u.otps.isEmpty() ? null : u.otps.get(u.otps.size() - 1).code;
    }

    // ---- seed ----

    private void loadSeed(JSONObject seed) throws Exception {
        version = seed.has("version") ? toInt(seed.get("version")) : 19;
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject j = us.getJSONObject(i);
            User u = new User();
            u.id = str(j, "userId");
            u.number = str(j, "number");
            u.password = str(j, "password");
            u.name = str(j, "name");
            u.role = str(j, "roleId");
            u.manager = str(j, "manager");
            u.barred = "true".equals(str(j, "barred"));
            u.locked = "true".equals(str(j, "locked"));
            users.put(u.id, u);
        }
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        JSONArray ls = seed.getJSONArray("leads");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject j = ls.getJSONObject(i);
            Lead l = new Lead();
            l.id = Long.parseLong(str(j, "leadid"));
            l.owner = str(j, "owner");
            l.stamp = clock;
            for (Iterator<String> it = j.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = j.get(k);
                if (isNull(v) || k.equals("owner") || k.endsWith("Days")) continue;
                l.f.put(k, k.equals("leadid") ? (Object) l.id : v);
            }
            // Visits at 10:00 AM, follow-ups at the app's own 09:00 AM, days counted from today.
            l.f.put("vd", dayOffset(day, j.has("vdDays") ? toInt(j.get("vdDays")) : 0, 10));
            if (j.has("fdDays")) l.f.put("fd", dayOffset(day, toInt(j.get("fdDays")), 9));
            if (!l.f.containsKey("pr")) l.f.put("pr", 4);
            leads.put(l.id, l);
            nextLeadId = Math.max(nextLeadId, l.id + 1);
        }
    }

    private static String dayOffset(Calendar midnight, int days, int hour) {
        Calendar c = (Calendar) midnight.clone();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return new SimpleDateFormat(LONG, Locale.ENGLISH).format(c.getTime());
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            int status = 200;
            String type = "text/plain; charset=utf-8";
            byte[] body;
            if (method.equals("GET") && path.endsWith("/app/cb.apk") && apk.isFile()) {
                body = Files.readAllBytes(apk.toPath());
                type = "application/vnd.android.package-archive";
            } else if (method.equals("POST") && path.startsWith("/feasidroid")) {
                String reply = reply(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (reply.startsWith("{")) type = "application/json; charset=utf-8";
                body = reply.getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String reply(String text) {
        try {
            return dispatch(new JSONObject(text));
        } catch (Exception e) {
            return "fail";
        }
    }

    private String dispatch(JSONObject q) throws Exception {
        String fun = str(q, "fun"), device = str(q, "deviceId");
        if (fun == null) return "fail";
        switch (fun) {
            case "checkAppLogin": return checkAppLogin(q, device);
            case "generateOTP": return generateOtp(q);
            case "saveNewAppPin": return saveNewAppPin(q, device);
            default: break;
        }
        if (!SIGNED_IN_FUNS.contains(fun)) return "fail";
        User u = str(q, "userId") == null ? null : users.get(str(q, "userId"));
        if (u == null) u = byNumber(str(q, "number"));
        if (u == null || u.device == null || !u.device.equals(device)) return "noLogin";
        switch (fun) {
            case "getAppLeads": return getAppLeads(u, q);
            case "getNewLeads": return getNewLeads(u, q);
            case "getDashboard": return getDashboard(u, q);
            case "addLead": return addLead(u, q);
            case "saveAppData": return saveLead(u, q, true);
            case "saveAddress": return saveLead(u, q, false);
            case "reassignLead": return reassignLead(u, q);
            default: return updateGcmId(u, q);
        }
    }

    // ---- sign-in ----

    private String checkAppLogin(JSONObject q, String device) {
        User u = byNumber(str(q, "number"));
        String pw = str(q, "pw");
        if (u == null) return "fail";
        if (u.barred) return "notAllowed";
        if (u.locked) return "locked";
        boolean secret = pw != null && (pw.equals(u.password) || pw.equals(u.pin));
        Otp otp = null;
        for (Otp o : u.otps) if (!o.used && o.code.equals(pw)) otp = o;
        if (!secret && otp == null) {
            if (++u.fails >= 5) u.locked = true;
            return "fail";
        }
        if (!secret) otp.used = true;
        u.fails = 0;
        u.device = device;
        if (str(q, "gcmId") != null) u.gcmId = str(q, "gcmId");
        JSONObject user = new JSONObject();
        put(user, "name", u.name);
        put(user, "number", u.number);
        put(user, "userId", u.id);
        put(user, "roleId", u.role);
        put(user, "version", version);
        return user.toString();
    }

    private String generateOtp(JSONObject q) {
        User u = byNumber(str(q, "number"));
        if (u == null) return "fail";
        if (u.barred) return "notAllowed";
        String today = LocalDate.now().toString();
        int issuedToday = 0;
        for (Otp o : u.otps) if (o.day.equals(today)) issuedToday++;
        if (issuedToday >= 5) return "otp5";
        Otp o = new Otp();
        o.day = today;
        o.code = String.format("%06d", random.nextInt(1000000));
        u.otps.add(o);
        System.out.println("OTP for " + u.number + ": " + o.code);
        return "success";
    }

    /** Also refused (fail) unless the request comes from the number's signed-in device. */
    private String saveNewAppPin(JSONObject q, String device) {
        User u = byNumber(str(q, "number"));
        String pw1 = str(q, "pw1");
        if (u == null || pw1 == null || pw1.isEmpty() || !pw1.equals(str(q, "pw2"))) return "fail";
        if (u.device == null || !u.device.equals(device)) return "fail";
        u.pin = pw1;
        return "success";
    }

    private String updateGcmId(User u, JSONObject q) {
        if (str(q, "gcmId") == null) return "fail";
        u.gcmId = str(q, "gcmId");
        return "success";
    }

    // ---- leads ----

    private String getAppLeads(User u, JSONObject q) throws Exception {
        long since = 0;
        try {
            since = Long.parseLong(str(q, "syncDate"));
        } catch (Exception ignored) {
            // no or unreadable mark: send everything
        }
        JSONArray data = new JSONArray();
        for (Lead l : leads.values()) if (u.id.equals(l.owner) && l.stamp > since) data.put(leadJson(l));
        Set<Long> gone = new LinkedHashSet<>();
        for (Object[] t : taken) {
            Lead l = leads.get((Long) t[1]);
            if (u.id.equals(t[0]) && (Long) t[2] > since && !u.id.equals(l.owner)) gone.add(l.id);
        }
        JSONArray deleteData = new JSONArray();
        for (Long id : gone) deleteData.put(id);
        return packet(data, deleteData);
    }

    private String getNewLeads(User u, JSONObject q) throws Exception {
        JSONArray data = new JSONArray();
        String ids = str(q, "leads");
        for (String s : (ids == null ? "" : ids).split(",")) {
            try {
                Lead l = leads.get(Long.parseLong(s.trim()));
                if (l != null && u.id.equals(l.owner)) data.put(leadJson(l));
            } catch (NumberFormatException ignored) {
                // skip a malformed id
            }
        }
        return packet(data, new JSONArray());
    }

    private String packet(JSONArray data, JSONArray deleteData) throws Exception {
        JSONObject r = new JSONObject();
        r.put("syncDate", String.valueOf(clock));
        r.put("data", data);
        r.put("deleteData", deleteData);
        r.put("version", version);
        return r.toString();
    }

    private String addLead(User u, JSONObject q) throws Exception {
        String cn = str(q, "cn"), ad = str(q, "ad"), pc = str(q, "pc");
        if (cn == null || cn.isEmpty() || ad == null || pc == null) return "fail";
        Lead l = new Lead();
        l.id = nextLeadId++;
        l.owner = u.id;
        l.f.put("leadid", l.id);
        l.f.put("t", "New lead: " + cn);
        for (String k : new String[]{"cn", "ad", "pc", "mob", "sg", "pt"}) if (str(q, k) != null) l.f.put(k, str(q, k));
        l.f.put("pr", 4);
        l.f.put("vd", new SimpleDateFormat(LONG, Locale.ENGLISH).format(new Date()));
        l.f.put("ub", u.name);
        l.stamp = ++clock;
        leads.put(l.id, l);
        return "success";
    }

    /** saveAppData (form == true) or saveAddress. */
    private String saveLead(User u, JSONObject q, boolean form) throws Exception {
        Lead l = leads.get(Long.parseLong(str(q, "leadid")));
        if (l == null) return "fail";
        if (!u.id.equals(l.owner)) {
            JSONObject r = new JSONObject();
            r.put("action", "delete");
            r.put("leadid", l.id);
            return r.toString();
        }
        Map<String, Object> f = l.f;
        if (!form) {
            for (String k : new String[]{"ad", "pc"}) if (str(q, k) != null) f.put(k, str(q, k));
            l.stamp = ++clock;
            return "success";
        }
        String fd = str(q, "fd");
        if (fd != null && fd.trim().length() <= 11) fd = fd.trim() + " 09:00:00 AM";
        if (fd != null && !isLongDate(fd)) return "fail";
        if (q.has("lf") && !isNull(q.get("lf")) && !(q.get("lf") instanceof JSONObject)) return "fail";
        int rtc = f.containsKey("rtc") ? toInt(f.get("rtc")) : 0;
        for (String k : new String[]{"vs", "es", "isHot"}) {
            if (!q.has(k)) continue;
            if (isNull(q.get(k))) f.remove(k);
            else f.put(k, q.get(k));
        }
        for (String k : FORM_FIELDS) {
            Object v = q.has(k) ? q.get(k) : null;
            if (isNull(v)) f.remove(k);
            else f.put(k, k.equals("fd") ? fd : v);
        }
        for (String k : new String[]{"lat", "lng", "acc", "de", "dt"}) if (q.has(k) && !isNull(q.get(k))) f.put(k, q.get(k));
        // Retry count and hot flag follow the same rules the app applies to its own copy.
        String vs = f.containsKey("vs") ? f.get("vs").toString() : "";
        String es = f.containsKey("es") ? f.get("es").toString() : "";
        f.put("rtc", es.equals("Under Discussion") ? rtc + 1 : rtc);
        boolean contacted = vs.equals("Met the customer") || vs.equals("Phone call to the customer");
        if (vs.equals("Address Incorrect") || vs.equals("Customer does not exist") || rtc > 3
                || (contacted && !es.equals("Under Discussion"))) f.remove("isHot");
        l.stamp = ++clock;
        return "success";
    }

    private String reassignLead(User u, JSONObject q) {
        Lead l;
        try {
            l = leads.get(Long.parseLong(str(q, "leadID").trim()));
        } catch (Exception e) {
            return "fail";
        }
        if (l == null || !u.id.equals(l.owner)) return "fail";
        l.owner = null;
        l.reason = str(q, "reassignReason");
        l.stamp = ++clock;
        taken.add(new Object[]{u.id, l.id, l.stamp});
        return "success";
    }

    private JSONObject leadJson(Lead l) throws Exception {
        JSONObject j = new JSONObject();
        for (Map.Entry<String, Object> e : l.f.entrySet()) j.put(e.getKey(), e.getValue());
        return j;
    }

    // ---- dashboard ----

    private String getDashboard(User u, JSONObject q) throws Exception {
        User asked = str(q, "user") == null ? null : users.get(str(q, "user"));
        boolean picked = asked != null && (asked == u || isUnder(asked, u));
        User chosen = picked ? asked : u;
        int total = 0, hot = 0, followup = 0, fresh = 0;
        Map<String, Integer> byVisit = new TreeMap<>();
        for (Lead l : leads.values()) {
            if (!chosen.id.equals(l.owner)) continue;
            total++;
            if (l.f.containsKey("isHot") && toInt(l.f.get("isHot")) != 0) hot++;
            else if (l.f.containsKey("fd")) followup++;
            else fresh++;
            Object vs = l.f.get("vs");
            if (vs != null && !vs.toString().isEmpty()) byVisit.merge(vs.toString(), 1, Integer::sum);
        }
        JSONArray dp = new JSONArray();
        dp.put(pair("Total", total));
        dp.put(pair("Hot", hot));
        dp.put(pair("Followup", followup));
        dp.put(pair("New", fresh));
        for (Map.Entry<String, Integer> e : byVisit.entrySet()) dp.put(pair(e.getKey(), e.getValue()));
        List<User> list = new ArrayList<>();
        if (picked) {
            for (User x : users.values()) if (chosen.id.equals(x.manager)) list.add(x);
        } else {
            list.add(u);
            addTeam(u, list);
        }
        JSONArray us = new JSONArray();
        for (User x : list) {
            JSONObject j = new JSONObject();
            put(j, "name", x.name);
            put(j, "roleid", x.role);
            put(j, "userid", x.id);
            us.put(j);
        }
        JSONObject r = new JSONObject();
        r.put("dp", dp);
        r.put("users", us);
        return r.toString();
    }

    /** Everyone below the given user, each manager before their own team. */
    private void addTeam(User m, List<User> out) {
        for (User x : users.values()) {
            if (m.id.equals(x.manager) && !out.contains(x)) {
                out.add(x);
                addTeam(x, out);
            }
        }
    }

    private boolean isUnder(User x, User boss) {
        for (int i = 0; i < 50 && x != null && x.manager != null; i++) {
            if (x.manager.equals(boss.id)) return true;
            x = users.get(x.manager);
        }
        return false;
    }

    private static JSONObject pair(String n, int v) throws Exception {
        JSONObject j = new JSONObject();
        j.put("n", n);
        j.put("v", v);
        return j;
    }

    // ---- helpers ----

    private User byNumber(String number) {
        if (number == null) return null;
        for (User u : users.values()) if (number.equals(u.number)) return u;
        return null;
    }

    private static boolean isNull(Object v) {
        return v == null || v.toString().equals("null");
    }

    /** The value as a string, or null when absent or JSON null. */
    private static String str(JSONObject j, String k) {
        Object v = j.has(k) ? j.opt(k) : null;
        return isNull(v) ? null : v.toString();
    }

    private static int toInt(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    private static void put(JSONObject j, String k, Object v) {
        try {
            if (v != null) j.put(k, v);
        } catch (Exception ignored) {
            // only non-finite numbers are refused, and none are put here
        }
    }

    private static boolean isLongDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat(LONG, Locale.ENGLISH);
        f.setLenient(false);
        ParsePosition p = new ParsePosition(0);
        return f.parse(s, p) != null && p.getIndex() == s.length();
    }
}
