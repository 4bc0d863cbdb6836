/*
 * Stand-in of the site's lock API under /api/app/lock (part of the stand-in server Site, for tests and
 * the start command). Every call needs a session (req.user()). GET of the base answers the user's
 * identity, protection settings, lock policy and recovery contacts as a test set them (the server time
 * travels in the Date header); POST of the base keeps the app's state report; POST /blocked keeps
 * pause and wipe reports, counting a repeat with the same idempotency key once; POST /recover runs
 * code recovery (start, verify), the security question (question, answer) and owner approval
 * (ask-owner, ask-status, ask-cancel); GET /question tells whether the question is on and set.
 * Codes and request ids are issued here and checked against what was issued. Tests read the codes
 * "sent" to the bot or mail and approve or reject owner requests through the public static calls.
 */
package ru.elletix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LockSite {
    public static final String BASE = "/api/app/lock";
    /** A code lives 10 minutes, may be tried 5 times, and a new one is sent at most once a minute. */
    static final long CODE_TTL = 10 * 60_000L, CODE_EVERY = 60_000L;
    static final int CODE_TRIES = 5;
    /** Three wrong answers, then a pause; nine wrong answers close the question. */
    static final int ANSWER_ROUND = 3, ANSWER_CLOSE = 9, PAUSE_SEC = 60;
    /** An owner request lives 24 h; a new one is accepted 10 min after the last pending one. */
    static final long ASK_TTL = 24 * 3600_000L, ASK_EVERY = 10 * 60_000L;

    private static final SecureRandom RND = new SecureRandom();

    /** What the site knows of one user. */
    static final class User {
        String name = "", initials = "", role = "", place = "";
        boolean owner, required;
        int maxMinutes;
        List<String> requiredBy = new ArrayList<>();
        JSONObject protect = new JSONObject();
        String bot, email;
        String question, answer;
        boolean questionOn = true;
        int bad;
        long pauseUntil;
        String code;
        long codeAt;
        int codeTries;
        JSONObject report;
        final List<JSONObject> blocked = new ArrayList<>();
        final Map<String, Long> idem = new ConcurrentHashMap<>();
    }

    static final class Ask {
        final String id, user;
        final long at;
        String status = "new";

        Ask(String id, String user, long at) {
            this.id = id;
            this.user = user;
            this.at = at;
        }
    }

    private static final Map<String, User> users = new ConcurrentHashMap<>();
    private static final Map<String, Ask> asks = new ConcurrentHashMap<>();

    private LockSite() {}

    static void install(Site s) {
        s.route(BASE, LockSite::handle);
        s.onReset(() -> {
            users.clear();
            asks.clear();
        });
    }

    // ---- calls for tests -------------------------------------------------------------------

    /** Name, initials, role and the place (salon) of user. */
    public static void profile(String user, String name, String initials, String role, String place) {
        User u = user(user);
        u.name = name;
        u.initials = initials;
        u.role = role;
        u.place = place;
    }

    /** user owns the place: recovers by code and approves others' requests. */
    public static void owner(String user, boolean owner) {
        user(user).owner = owner;
    }

    /** The place's lock policy for user: PIN required, the longest inactivity (1/5/15 or 0), who requires it. */
    public static void policy(String user, boolean required, int maxMinutes, String... requiredBy) {
        User u = user(user);
        u.required = required;
        u.maxMinutes = maxMinutes;
        u.requiredBy = new ArrayList<>(Arrays.asList(requiredBy));
    }

    /** Protection settings (noScreenshots, blockRooted, strict, bio). */
    public static void protect(String user, JSONObject protect) {
        user(user).protect = protect;
    }

    static JSONObject protectOf(String user) {
        return user(user).protect;
    }

    /** Recovery contacts: bot name and e-mail, null for none. */
    public static void contacts(String user, String bot, String email) {
        User u = user(user);
        u.bot = bot;
        u.email = email;
    }

    /** The user's security question and answer, as the cabinet's form saves them (null: none). */
    public static void question(String user, String question, String answer) {
        User u = user(user);
        u.question = question;
        u.answer = answer;
    }

    /** Whether the place has the security question on. */
    public static void questionOn(String user, boolean on) {
        user(user).questionOn = on;
    }

    /** The code last sent to user's bot or e-mail, null if none is pending. */
    public static String sentCode(String user) {
        return user(user).code;
    }

    /** Ids of user's owner requests, oldest first. */
    public static List<String> asks(String user) {
        List<Ask> l = new ArrayList<>();
        for (Ask a : asks.values()) if (a.user.equals(user)) l.add(a);
        l.sort((a, b) -> Long.compare(a.at, b.at));
        List<String> ids = new ArrayList<>();
        for (Ask a : l) ids.add(a.id);
        return ids;
    }

    /** Status of an owner request: new, approved, used, rejected, cancelled, expired; null if unknown. */
    public static String askStatus(String askId) {
        Ask a = asks.get(askId);
        return a == null ? null : a.status;
    }

    /** The owner answers a pending request. */
    public static void approve(String askId, boolean yes) {
        Ask a = asks.get(askId);
        if (a != null && "new".equals(a.status)) a.status = yes ? "approved" : "rejected";
    }

    /** The app's last state report for user, null if none. */
    public static JSONObject report(String user) {
        return user(user).report;
    }

    /** Pause/wipe reports of user, each with the idempotency key it came with ("idem"). */
    public static List<JSONObject> blocked(String user) {
        return new ArrayList<>(user(user).blocked);
    }

    /** The user key the site gives user (32 hex digits). */
    public static String userKey(String user) {
        return Site.sha256(("lock:" + user).getBytes(StandardCharsets.UTF_8)).substring(0, 32);
    }

    private static User user(String name) {
        return users.computeIfAbsent(name, k -> new User());
    }

    // ---- the API ---------------------------------------------------------------------------

    private static Site.Reply handle(Site.Req req) throws Exception {
        String who = req.user();
        if (who == null) return Site.Reply.error(401, "auth");
        String path = req.path.substring(BASE.length());
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        User u = user(who);
        synchronized (u) {
            switch (path) {
                case "":
                    if ("GET".equals(req.method)) return identity(who, u);
                    if ("POST".equals(req.method)) return report(u, req.json());
                    break;
                case "/blocked":
                    if ("POST".equals(req.method)) return blocked(u, req.json(), req.header(HEADER_IDEM));
                    break;
                case "/recover":
                    if ("POST".equals(req.method)) return recover(who, u, req.json());
                    break;
                case "/question":
                    if ("GET".equals(req.method))
                        return Site.Reply.ok(new JSONObject().put("on", u.questionOn).put("has", u.question != null));
                    break;
                default:
                    return Site.Reply.error(404, "not_found");
            }
        }
        return Site.Reply.error(405, "method");
    }

    static final String HEADER_IDEM = "X-Elletix-Idempotency-Key";

    private static Site.Reply identity(String who, User u) throws Exception {
        JSONObject pol = new JSONObject().put("required", u.required).put("maxMinutes", u.maxMinutes)
                .put("requiredBy", new JSONArray(u.requiredBy));
        JSONObject rec = new JSONObject().put("bot", u.bot == null ? JSONObject.NULL : u.bot)
                .put("email", u.email == null ? JSONObject.NULL : u.email);
        return Site.Reply.ok(new JSONObject().put("userKey", userKey(who)).put("name", u.name)
                .put("initials", u.initials).put("role", u.role).put("place", u.place)
                .put("policy", pol).put("protect", u.protect).put("recover", rec)
                .put("serverTime", System.currentTimeMillis()));
    }

    private static Site.Reply report(User u, JSONObject j) throws Exception {
        if (j.optString("installId", "").isEmpty() || !j.has("enabled")) return Site.Reply.error(400, "bad");
        u.report = j;
        return Site.Reply.ok(new JSONObject());
    }

    private static Site.Reply blocked(User u, JSONObject j, String idem) throws Exception {
        String stage = j.optString("stage", "");
        if (!"pause".equals(stage) && !"wiped".equals(stage)) return Site.Reply.error(400, "stage");
        long now = System.currentTimeMillis();
        if (idem != null) {
            // The same key and stage within a minute is a repeat of a report already counted.
            Long at = u.idem.get(idem + "|" + stage);
            if (at != null && now - at < 60_000L) return Site.Reply.ok(new JSONObject().put("repeat", true));
            u.idem.put(idem + "|" + stage, now);
        }
        u.blocked.add(new JSONObject(j.toString()).put("idem", idem == null ? JSONObject.NULL : idem));
        return Site.Reply.ok(new JSONObject());
    }

    private static Site.Reply recover(String who, User u, JSONObject j) throws Exception {
        if (j.optString("installId", "").isEmpty()) return Site.Reply.error(400, "bad");
        long now = System.currentTimeMillis();
        switch (j.optString("step", "")) {
            case "start": {
                String ch = j.optString("channel", "");
                String to = "bot".equals(ch) ? u.bot : "email".equals(ch) ? u.email : null;
                if (to == null || to.isEmpty()) return Site.Reply.error(409, "no_channel");
                if (u.code != null && now - u.codeAt < CODE_EVERY) return Site.Reply.error(429, "rate");
                u.code = String.format(Locale.ROOT, "%06d", RND.nextInt(1_000_000));
                u.codeAt = now;
                u.codeTries = 0;
                return Site.Reply.ok(new JSONObject().put("sentTo", to));
            }
            case "verify": {
                if (u.code == null || now - u.codeAt > CODE_TTL) return Site.Reply.error(410, "expired");
                if (u.codeTries >= CODE_TRIES) return Site.Reply.error(429, "tries");
                if (!u.code.equals(j.optString("code", ""))) {
                    u.codeTries++;
                    return Site.Reply.error(400, "bad");
                }
                u.code = null;
                return Site.Reply.ok(new JSONObject());
            }
            case "question": {
                Site.Reply r = questionState(u, now);
                if (r != null) return r;
                return Site.Reply.ok(new JSONObject().put("question", u.question).put("owner", u.owner));
            }
            case "answer": {
                Site.Reply r = questionState(u, now);
                if (r != null) return r;
                if (norm(u.answer).equals(norm(j.optString("answer", "")))) {
                    u.bad = 0;
                    return Site.Reply.ok(new JSONObject());
                }
                u.bad++;
                if (u.bad >= ANSWER_CLOSE) return Site.Reply.error(403, "closed", "owner", u.owner);
                int left = ANSWER_ROUND - u.bad % ANSWER_ROUND;
                if (left == ANSWER_ROUND) {
                    u.pauseUntil = now + PAUSE_SEC * 1000L;
                    left = 0;
                }
                return Site.Reply.error(400, "bad", "left", left, "pauseSec", PAUSE_SEC);
            }
            case "ask-owner": {
                if (u.owner) return Site.Reply.error(409, "owner");
                if (u.place.isEmpty()) return Site.Reply.error(409, "no_salon");
                for (Ask a : asks.values())
                    if (a.user.equals(who) && "new".equals(a.status) && now - a.at < ASK_EVERY)
                        return Site.Reply.error(429, "rate");
                StringBuilder id = new StringBuilder();
                String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
                for (int i = 0; i < 24; i++) id.append(abc.charAt(RND.nextInt(abc.length())));
                asks.put(id.toString(), new Ask(id.toString(), who, now));
                // The owners of the same place are the ones told of the request.
                int notified = 0;
                for (User o : users.values()) if (o.owner && o.place.equals(u.place)) notified++;
                return Site.Reply.ok(new JSONObject().put("askId", id.toString()).put("notified", notified));
            }
            case "ask-status": {
                Ask a = asks.get(j.optString("askId", ""));
                if (a == null || !a.user.equals(who)) return Site.Reply.error(404, "not_found");
                if ("new".equals(a.status) && now - a.at > ASK_TTL) a.status = "expired";
                String st = a.status;
                // An approval is good for one new PIN: read once, it is used.
                if ("approved".equals(st)) a.status = "used";
                return Site.Reply.ok(new JSONObject().put("status", st));
            }
            case "ask-cancel": {
                Ask a = asks.get(j.optString("askId", ""));
                if (a == null || !a.user.equals(who)) return Site.Reply.error(404, "not_found");
                if ("new".equals(a.status)) a.status = "cancelled";
                return Site.Reply.ok(new JSONObject().put("status", a.status));
            }
            default:
                return Site.Reply.error(400, "step");
        }
    }

    /** Why the question can't be asked now (off, none, closed, paused), or null when it can. */
    private static Site.Reply questionState(User u, long now) throws Exception {
        if (!u.questionOn) return Site.Reply.error(409, "off", "owner", u.owner);
        if (u.question == null) return Site.Reply.error(404, "none", "owner", u.owner);
        if (u.bad >= ANSWER_CLOSE) return Site.Reply.error(403, "closed", "owner", u.owner);
        if (now < u.pauseUntil)
            return Site.Reply.error(429, "paused", "pauseSec", (int) ((u.pauseUntil - now + 999) / 1000), "owner", u.owner);
        return null;
    }

    private static String norm(String s) {
        return s == null ? "\u0000" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
