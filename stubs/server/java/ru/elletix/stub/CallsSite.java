/*
 * Stand-in of the site's work-phone API (part of the stand-in server Site, for tests and the start
 * command): /api/app/calls/ and /api/app/sms/. POST register needs a session (req.user()) and issues
 * a device token; every other call needs that token in X-Elletix-Device (unknown: 401, revoked by a
 * test: {revoked:true, wipe:"all"}). GET numbers pages the client book a test filled: full from the
 * start, or the changes (upserts and removals) after a cursor, with the salon's call settings a test
 * set; a cursor from another book (after a reset) answers 409 restart. GET commands is the long poll: it gives the commands queued for the
 * device (SMS tasks only while it reports sms=1), waiting up to `wait` seconds for one. Every other
 * POST (picked, outcome, events, SMS reports, replies, the capability report) is kept as sent, so
 * tests read what the app reported; a picked or report for a task never issued to the device is 404.
 * Register refuses as a test set it up: pilot, forbidden, session mode, the device limit, the rate.
 */
package ru.elletix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CallsSite {
    public static final String BASE = "/api/app/calls/", SMS = "/api/app/sms/";
    /** Register calls one user may make in a minute before 429. */
    static final int RATE = 5;
    private static final Object LOCK = new Object();

    static final class Device {
        final String token, user, id;
        final JSONObject info;
        boolean revoked, gone, sms;
        JSONObject status;
        final List<JSONObject> queue = new ArrayList<>();
        final Set<String> issued = new HashSet<>();

        Device(String token, String user, String id, JSONObject info) {
            this.token = token;
            this.user = user;
            this.id = id;
            this.info = info;
        }
    }

    /** One client of the book at its last change; entity null once removed. */
    private static final class Client {
        long seq;
        JSONObject entity;
        List<String> phones = new ArrayList<>();
    }

    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static final Map<String, Client> book = new LinkedHashMap<>();
    private static final Map<String, List<JSONObject>> posts = new LinkedHashMap<>();
    private static final Map<String, List<Long>> registers = new HashMap<>();
    private static final Set<String> forbidden = new HashSet<>(), sessionMode = new HashSet<>();
    private static Set<String> pilot;
    private static final JSONArray spam = new JSONArray();
    private static JSONObject settings;
    private static String epoch = Site.rnd(6), place = "Салон на Садовой";
    private static long seq, cmdSeq;
    private static int limit = 3, pageSize = 100;

    private CallsSite() {}

    static void install(Site s) {
        s.route(BASE, CallsSite::handle);
        s.route(SMS, CallsSite::handle);
        s.onReset(() -> {
            synchronized (LOCK) {
                devices.clear();
                book.clear();
                posts.clear();
                registers.clear();
                forbidden.clear();
                sessionMode.clear();
                pilot = null;
                settings = null;
                while (spam.length() > 0) spam.remove(0);
                epoch = Site.rnd(6);
                place = "Салон на Садовой";
                seq = 0;
                limit = 3;
                pageSize = 100;
                LOCK.notifyAll();
            }
        });
    }

    // ---- calls for tests ----

    /** Adds or changes a client (entity with "phone" or "phones", "name", …) under id. */
    public static void client(String id, JSONObject entity) {
        synchronized (LOCK) {
            Client c = book.computeIfAbsent(id, k -> new Client());
            c.seq = ++seq;
            c.entity = entity;
            JSONArray ps = entity.optJSONArray("phones");
            c.phones = new ArrayList<>();
            if (ps != null) for (int i = 0; i < ps.length(); i++) c.phones.add(ps.optString(i));
            else c.phones.add(entity.optString("phone"));
        }
    }

    public static void client(String phone, String name) {
        try {
            client(phone, new JSONObject().put("phone", phone).put("name", name));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void removeClient(String id) {
        synchronized (LOCK) {
            Client c = book.get(id);
            if (c == null) return;
            c.seq = ++seq;
            c.entity = null;
        }
    }

    public static void spam(String phone) {
        synchronized (LOCK) {
            spam.put(phone);
        }
    }

    public static void pageSize(int n) {
        pageSize = n;
    }

    public static void limit(int n) {
        limit = n;
    }

    public static void place(String p) {
        place = p;
    }

    /** The salon's call settings (rec, outcome, show…) that each numbers answer carries; null: none. */
    public static void settings(JSONObject s) {
        settings = s;
    }

    /** Only these users may register (null: everyone). */
    public static void pilot(String... users) {
        synchronized (LOCK) {
            pilot = users == null ? null : new HashSet<>(java.util.Arrays.asList(users));
        }
    }

    public static void forbid(String user) {
        synchronized (LOCK) {
            forbidden.add(user);
        }
    }

    /** The user's session is a demo or view-as session. */
    public static void sessionMode(String user) {
        synchronized (LOCK) {
            sessionMode.add(user);
        }
    }

    /** The token of the user's newest live device, or null. */
    public static String token(String user) {
        synchronized (LOCK) {
            String t = null;
            for (Device d : devices.values()) if (d.user.equals(user) && !d.gone && !d.revoked) t = d.token;
            return t;
        }
    }

    /** What the device sent at register (label, model, smsCapable, …), or null. */
    public static JSONObject device(String token) {
        synchronized (LOCK) {
            Device d = devices.get(token);
            return d == null || d.gone ? null : d.info;
        }
    }

    /** The last capability report of the device (POST /api/app/sms/status), or null. */
    public static JSONObject smsStatus(String token) {
        synchronized (LOCK) {
            Device d = devices.get(token);
            return d == null ? null : d.status;
        }
    }

    public static void revoke(String token) {
        synchronized (LOCK) {
            Device d = devices.get(token);
            if (d != null) d.revoked = true;
            LOCK.notifyAll();
        }
    }

    /** Queues a command for the device and gives its id (type sync, wipe, sms, dial, …). */
    public static String queue(String token, JSONObject cmd) {
        synchronized (LOCK) {
            Device d = devices.get(token);
            if (d == null) throw new IllegalArgumentException("no such device");
            try {
                if (!cmd.has("id")) cmd.put("id", "cmd" + (++cmdSeq));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            d.queue.add(cmd);
            d.issued.add(cmd.optString("id"));
            LOCK.notifyAll();
            return cmd.optString("id");
        }
    }

    public static String sync(String token, boolean full) throws Exception {
        return queue(token, new JSONObject().put("type", "sync").put("full", full));
    }

    public static String wipe(String token) throws Exception {
        return queue(token, new JSONObject().put("type", "wipe"));
    }

    public static String dial(String token, String phone, String name, boolean own) throws Exception {
        return queue(token, new JSONObject().put("type", "dial").put("phone", phone).put("name", name)
                .put("own", own));
    }

    /** An SMS task: own = the salon's template (sent at once), else the phone asks first. */
    public static String sms(String token, String phone, String text, String name, boolean own) throws Exception {
        return queue(token, new JSONObject().put("type", "sms").put("phone", phone).put("text", text)
                .put("name", name).put("own", own));
    }

    /** The bodies POSTed to path (below /api/app/, e.g. "calls/outcome", "sms/ID/report"), oldest first. */
    public static List<JSONObject> posts(String path) {
        synchronized (LOCK) {
            return new ArrayList<>(posts.getOrDefault(path, new ArrayList<>()));
        }
    }

    // ---- HTTP ----

    static Site.Reply handle(Site.Req req) throws Exception {
        String p = req.path.substring("/api/app/".length());
        if ("POST".equals(req.method) && p.equals("calls/register")) return register(req);
        Device d;
        synchronized (LOCK) {
            String t = req.header("X-Elletix-Device");
            d = t == null ? null : devices.get(t);
            if (d == null || d.gone) return Site.Reply.error(401, "bad_token");
            if (d.revoked) return revoked();
        }
        if ("GET".equals(req.method) && p.equals("calls/numbers")) return numbers(req);
        if ("GET".equals(req.method) && p.equals("calls/commands")) return commands(req, d);
        if (!"POST".equals(req.method)) return Site.Reply.error(404, "not_found");
        JSONObject body = req.json();
        synchronized (LOCK) {
            // Outcomes of commands and SMS tasks are taken only for ids issued to this device.
            String[] seg = p.split("/");
            String task = seg.length == 4 && p.startsWith("calls/commands/") && seg[3].equals("picked") ? seg[2]
                    : seg.length == 3 && seg[0].equals("sms") && seg[2].equals("report") ? seg[1] : null;
            if (task != null && !d.issued.contains(task)) return Site.Reply.error(404, "no_task");
            if (p.equals("calls/unregister")) d.gone = true;
            if (p.equals("sms/status")) d.status = body;
            posts.computeIfAbsent(p, k -> new ArrayList<>()).add(body);
        }
        return Site.Reply.ok(new JSONObject());
    }

    /** What a revoked device is told: wipe everything. */
    private static Site.Reply revoked() throws Exception {
        return Site.Reply.json(410, new JSONObject().put("ok", false).put("revoked", true).put("wipe", "all"));
    }

    private static Site.Reply register(Site.Req req) throws Exception {
        String user = req.user();
        if (user == null) return Site.Reply.error(401, "no_session");
        JSONObject b = req.json();
        synchronized (LOCK) {
            if (sessionMode.contains(user)) return Site.Reply.error(409, "session_mode");
            if (pilot != null && !pilot.contains(user)) return Site.Reply.error(403, "pilot");
            if (forbidden.contains(user)) return Site.Reply.error(403, "forbidden");
            long now = System.currentTimeMillis();
            List<Long> times = registers.computeIfAbsent(user, k -> new ArrayList<>());
            times.removeIf(t -> now - t > 60_000L);
            if (times.size() >= RATE) return Site.Reply.error(429, "rate");
            times.add(now);
            // A device that sends its old token replaces that registration.
            Device old = devices.get(String.valueOf(req.header("X-Elletix-Device")));
            if (old != null && old.user.equals(user)) old.gone = true;
            int live = 0;
            for (Device x : devices.values()) if (x.user.equals(user) && !x.gone && !x.revoked) live++;
            if (live >= limit) return Site.Reply.error(409, "limit");
            String token = Site.rnd(24), id = "wp_" + (devices.size() + 1);
            Device d = new Device(token, user, id, b);
            d.sms = b.optBoolean("smsCapable", false);
            devices.put(token, d);
            return Site.Reply.ok(new JSONObject().put("deviceToken", token)
                    .put("workPhoneId", id).put("place", place));
        }
    }

    /**
     * GET numbers?since=CURSOR&scope=all|booked[&full=1]: the book's changes after the cursor (all of
     * it, removals left out, for full or an empty cursor), pageSize at a time, in the order made.
     * In scope "booked" a client with no booking counts as removed.
     */
    private static Site.Reply numbers(Site.Req req) throws Exception {
        String since = req.param("since"), scope = req.param("scope");
        boolean full = "1".equals(req.param("full")) || since == null || since.isEmpty();
        long from = 0;
        if (!full) {
            int dot = since.indexOf('.');
            if (dot < 0 || !since.substring(0, dot).equals(epoch))
                return Site.Reply.error(409, "cursor", "restart", true);
            from = Long.parseLong(since.substring(dot + 1));
        }
        synchronized (LOCK) {
            List<Client> changed = new ArrayList<>();
            for (Client c : book.values()) if (c.seq > from) changed.add(c);
            changed.sort((x, y) -> Long.compare(x.seq, y.seq));
            JSONArray items = new JSONArray(), removed = new JSONArray();
            long last = from;
            int n = 0;
            for (Client c : changed) {
                if (n == pageSize) break;
                n++;
                last = c.seq;
                boolean live = c.entity != null && (!"booked".equals(scope) || c.entity.has("next"));
                if (live) items.put(c.entity);
                else if (!full) for (String ph : c.phones) removed.put(ph);
            }
            JSONObject r = new JSONObject().put("ok", true).put("items", items).put("removed", removed)
                    .put("cursor", epoch + "." + last).put("more", n < changed.size())
                    .put("place", place).put("tz", "Europe/Moscow").put("spam", new JSONArray(spam.toString()));
            if (full) r.put("full", true);
            if (settings != null) r.put("settings", settings);
            return Site.Reply.json(200, r);
        }
    }

    /**
     * GET commands?wait=S&sms=0|1: the queued commands, at once or as soon as one comes (≤ 25 s). SMS
     * tasks wait in the queue while the phone reports it cannot send (sms=0).
     */
    private static Site.Reply commands(Site.Req req, Device d) throws Exception {
        long wait = 0;
        try {
            wait = Math.min(25, Long.parseLong(String.valueOf(req.param("wait"))));
        } catch (NumberFormatException ignored) {}
        long end = System.currentTimeMillis() + wait * 1000;
        synchronized (LOCK) {
            d.sms = "1".equals(req.param("sms"));
            JSONArray out = new JSONArray();
            while (true) {
                for (JSONObject c : new ArrayList<>(d.queue))
                    if (d.sms || !"sms".equals(c.optString("type"))) {
                        out.put(c);
                        d.queue.remove(c);
                    }
                long left = end - System.currentTimeMillis();
                if (out.length() > 0 || left <= 0 || d.revoked || d.gone || devices.get(d.token) != d) break;
                LOCK.wait(left);
            }
            if (d.revoked) return revoked();
            return Site.Reply.ok(new JSONObject().put("commands", out));
        }
    }
}
