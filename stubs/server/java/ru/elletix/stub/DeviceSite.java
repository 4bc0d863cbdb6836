/*
 * Stand-in of the site's device API (/api/app/device), the server side of device registration and of
 * shared-device mode, which can't be had here. It keeps devices (by the X-Elletix-Device-Key header;
 * a device that sends none is the device ""), their staff, enroll and unpause tickets, owner codes,
 * security questions, requests to the owner and wipes in memory, and answers from what it was sent
 * and from the tokens, tickets and codes it issued. What the owner, the bot or a member's own phone
 * would do elsewhere is done by tests through the public static calls (make a device shared, add a
 * member, approve a ticket, read the code the bot was sent, answer a request, wipe a device).
 */
package ru.elletix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DeviceSite {
    private DeviceSite() {}

    static final String BASE = "/api/app/device";
    static final String JOIN = Site.ORIGIN + "/device/join?t=";
    /** Pauses after wrong PINs reported by the device: from the 5th fail on, as the app counts. */
    static final long[] PAUSES_MS = {30_000, 60_000, 300_000, 900_000};
    static final long QR_TTL = 60_000, CODE_TTL = 600_000;
    static final int CODE_TRIES = 5, ANSWER_TRIES = 3, TICKETS_PER_MIN = 10;

    private static final SecureRandom RND = new SecureRandom();
    private static Site site;

    public static final class Member {
        public final String key, login;
        public String name, role = "", color = "#5C6B55", shiftUntil;
        public boolean onShift = true, selfOnly, needNewPin;
        /** Current token (b64url); null until the member is enrolled. */
        public String token;
        public int streak;
        public long pausedUntil;
        public String question, answer;
        public int badAnswers;
        public long questionPausedUntil;
        public boolean questionClosed;

        Member(String key, String name, String login) {
            this.key = key;
            this.name = name;
            this.login = login;
        }
    }

    public static final class Device {
        public final String key;
        public String id, user, model, kind = "personal", label = "", salonName = "";
        public boolean questionOff;
        public String wiped;
        public JSONObject policy = new JSONObject();
        public final Map<String, Member> members = new LinkedHashMap<>();
        public final List<Long> ticketTimes = new ArrayList<>();

        Device(String key) {
            this.key = key;
            this.id = "dev_" + Site.rnd(9);
        }
    }

    public static final class Ticket {
        public final String id, device, purpose, via;
        public String member, secret, code, state = "new", token;
        public boolean codeOk;
        public int tries;
        public final long at = System.currentTimeMillis();

        Ticket(String device, String purpose, String via) {
            this.id = "t_" + Site.rnd(12);
            this.device = device;
            this.purpose = purpose;
            this.via = via;
        }
    }

    public static final class Ask {
        public final String id, device, member;
        public String status = "new", token;
        public final long at = System.currentTimeMillis();

        Ask(String device, String member) {
            this.id = "ask_" + Site.rnd(12);
            this.device = device;
            this.member = member;
        }
    }

    static final Map<String, Device> devices = new LinkedHashMap<>();
    static final Map<String, Ticket> tickets = new LinkedHashMap<>();
    static final Map<String, Ask> asks = new LinkedHashMap<>();
    /** Owner codes by device + member: {code, issued at, tries}. */
    static final Map<String, long[]> ownerCodes = new LinkedHashMap<>();
    /** Call ids claimed through /shared/call-claim, as "user:localId". */
    public static final List<String> claims = new ArrayList<>();
    /** When set, a right bot code alone leaves the ticket "new" until approve() (the member confirms in the bot). */
    static boolean confirmInBot;

    static void install(Site s) {
        site = s;
        s.route(BASE, DeviceSite::handle);
        s.onReset(() -> {
            synchronized (DeviceSite.class) {
                devices.clear();
                tickets.clear();
                asks.clear();
                ownerCodes.clear();
                claims.clear();
                confirmInBot = false;
            }
        });
    }

    // ── calls for tests: what the owner, the bot and the members do elsewhere ──

    /** The device that sends this key (null: a device without a key). */
    public static synchronized Device device(String devKey) {
        return devices.computeIfAbsent(devKey == null ? "" : devKey, Device::new);
    }

    /** The owner makes the device shared for her salon. */
    public static synchronized Device makeShared(String devKey, String salonName) {
        Device d = device(devKey);
        d.kind = "shared";
        d.salonName = salonName;
        d.label = "Ресепшн";
        return d;
    }

    /** The owner adds a member to the device's staff. */
    public static synchronized Member addMember(String devKey, String key, String name, String login) {
        Member m = new Member(key, name, login);
        device(devKey).members.put(key, m);
        return m;
    }

    /** A token for the member as an approval gives it (the old one stops working). */
    public static synchronized String issueToken(String devKey, String member) {
        Member m = device(devKey).members.get(member);
        m.token = token();
        return m.token;
    }

    /** The owner wipes the device remotely: every later call from it gets 410. */
    public static synchronized void wipe(String devKey, String reason) {
        device(devKey).wiped = reason;
    }

    public static synchronized void policy(String devKey, JSONObject policy) {
        device(devKey).policy = policy;
    }

    public static synchronized void confirmInBot(boolean on) {
        confirmInBot = on;
    }

    public static synchronized Ticket lastTicket() {
        Ticket last = null;
        for (Ticket t : tickets.values()) last = t;
        return last;
    }

    /** The member confirms the ticket (scanned the QR and pressed «Да, это я», or confirmed in the bot). */
    public static synchronized void approve(String ticketId, String member) {
        Ticket t = tickets.get(ticketId);
        if (t.member == null) t.member = member;
        t.codeOk = true;
        grant(t);
    }

    /** The member's own phone scanned the QR link and she pressed «Да, это я». */
    public static synchronized void scanned(String link, String member) {
        for (Ticket t : tickets.values())
            if (t.secret != null && link.equals(JOIN + t.secret)) approve(t.id, member);
    }

    /** «Это не я». */
    public static synchronized void reject(String ticketId) {
        tickets.get(ticketId).state = "rejected";
    }

    /** The code the bot sent for a ticket (null when the login matched nobody). */
    public static synchronized String botCode(String ticketId) {
        return tickets.get(ticketId).code;
    }

    /** The code the owner was sent for the member's request. */
    public static synchronized String ownerCode(String devKey, String member) {
        long[] c = ownerCodes.get((devKey == null ? "" : devKey) + "|" + member);
        return c == null ? null : String.format(Locale.ROOT, "%06d", c[0]);
    }

    public static synchronized Ask lastAsk() {
        Ask last = null;
        for (Ask a : asks.values()) last = a;
        return last;
    }

    /** The owner allows (a new token is issued) or refuses a new PIN. */
    public static synchronized void answerAsk(String askId, boolean allow) {
        Ask a = asks.get(askId);
        a.status = allow ? "approved" : "rejected";
        if (allow) a.token = newToken(devices.get(a.device).members.get(a.member));
    }

    public static synchronized void question(String devKey, String member, String question, String answer) {
        Member m = device(devKey).members.get(member);
        m.question = question;
        m.answer = answer;
    }

    // ── the API ───────────────────────────────────────────────────────────────

    static synchronized Site.Reply handle(Site.Req req) throws Exception {
        String p = req.path.substring(BASE.length());
        String key = req.header("X-Elletix-Device-Key");
        Device d = devices.get(key == null ? "" : key);
        if (d != null && d.wiped != null)
            return Site.Reply.error(410, "wiped", "reason", d.wiped);
        JSONObject b = req.json();
        if (p.isEmpty() || p.equals("/")) {
            if (!"POST".equals(req.method)) return Site.Reply.error(405, "method");
            return register(req, key, b);
        }
        if (!p.startsWith("/shared")) return Site.Reply.error(404, "not_found");
        // Only a device the owner made shared has a /shared side.
        if (d == null || !"shared".equals(d.kind)) return Site.Reply.error(404, "not_shared");
        switch (p) {
            case "/shared":
                return roster(d);
            case "/shared/session":
                return session(d, b);
            case "/shared/fail":
                return fail(d, b);
            case "/shared/leave":
                return Site.Reply.ok(new JSONObject());
            case "/shared/call-claim": {
                String u = req.user();
                if (u == null) return Site.Reply.error(401, "no_session");
                claims.add(u + ":" + b.optString("localId", ""));
                return Site.Reply.ok(new JSONObject());
            }
            case "/shared/pin-changed": {
                Member m = d.members.get(b.optString("member", ""));
                if (m == null) return Site.Reply.error(404, "not_found");
                if (m.token == null || !m.token.equals(b.optString("token", ""))) return Site.Reply.error(401, "bad_token");
                m.needNewPin = false;
                return Site.Reply.ok(new JSONObject());
            }
            case "/shared/ticket":
                return "GET".equals(req.method) ? ticketState(d, req.param("id")) : newTicket(d, b);
            case "/shared/ticket/verify":
                return verify(d, b);
            case "/shared/ask-owner":
                return askOwnerCode(d, b);
            case "/shared/ticket/owner-code":
                return ownerCodeCheck(d, b);
            case "/shared/question":
                return question(d, b);
            default:
                return Site.Reply.error(404, "not_found");
        }
    }

    private static Site.Reply register(Site.Req req, String key, JSONObject b) throws Exception {
        String user = req.user();
        if (user == null) return Site.Reply.error(401, "no_session");
        Device d = device(key);
        d.user = user;
        d.model = b.optString("model", "");
        JSONObject o = new JSONObject().put("ok", true).put("deviceId", d.id).put("kind", d.kind).put("status", "active");
        // The account's protection settings, the same that the lock API gives.
        if (!"shared".equals(d.kind)) o.put("protect", LockSite.protectOf(user));
        return Site.Reply.json(200, o);
    }

    private static Site.Reply roster(Device d) throws Exception {
        JSONArray ms = new JSONArray();
        for (Member m : d.members.values()) {
            ms.put(new JSONObject().put("key", m.key).put("name", m.name).put("role", m.role).put("color", m.color)
                    .put("onShift", m.onShift).put("shiftUntil", m.shiftUntil == null ? JSONObject.NULL : m.shiftUntil)
                    .put("selfOnly", m.selfOnly).put("needNewPin", m.needNewPin)
                    .put("pausedUntil", m.pausedUntil > now() ? iso(m.pausedUntil) : JSONObject.NULL));
        }
        return Site.Reply.ok(new JSONObject()
                .put("device", new JSONObject().put("label", d.label).put("salonName", d.salonName))
                .put("policy", d.policy).put("members", ms));
    }

    private static Site.Reply session(Device d, JSONObject b) throws Exception {
        Member m = d.members.get(b.optString("member", ""));
        if (m == null) return Site.Reply.error(404, "not_found");
        if (m.selfOnly) return Site.Reply.error(423, "self_only");
        if (m.pausedUntil > now())
            return Site.Reply.error(423, "paused", "until", iso(m.pausedUntil));
        if (m.token == null || !m.token.equals(b.optString("token", ""))) return Site.Reply.error(401, "bad_token");
        m.streak = 0;
        // No HttpOnly: this host's HttpURLConnection (the JDK's) hides HttpOnly Set-Cookie headers from the
        // app once Capacitor has installed its CookieHandler; Android's does not.
        String cookie = Site.SESSION_COOKIE + "=" + site.login(m.login != null ? m.login : m.key) + "; Path=/; Secure";
        return Site.Reply.ok(new JSONObject().put("name", m.name).put("needNewPin", m.needNewPin))
                .header("Set-Cookie", cookie);
    }

    private static Site.Reply fail(Device d, JSONObject b) throws Exception {
        Member m = d.members.get(b.optString("member", ""));
        if (m == null) return Site.Reply.error(404, "not_found");
        m.streak++;
        if (m.streak >= 5) m.pausedUntil = now() + PAUSES_MS[Math.min(m.streak - 5, PAUSES_MS.length - 1)];
        if (m.streak >= 20) m.selfOnly = true;
        return Site.Reply.ok(new JSONObject().put("streak", m.streak)
                .put("until", m.pausedUntil > now() ? iso(m.pausedUntil) : JSONObject.NULL).put("selfOnly", m.selfOnly));
    }

    // ── tickets: enroll or lift a pause, by QR or by a code from the bot ──

    private static Site.Reply newTicket(Device d, JSONObject b) throws Exception {
        String purpose = b.optString("purpose", ""), via = b.optString("via", "");
        if (!("enroll".equals(purpose) || "unpause".equals(purpose)) || !("qr".equals(via) || "code".equals(via)))
            return Site.Reply.error(400, "bad_request");
        long now = now();
        d.ticketTimes.removeIf(t -> now - t > 60_000);
        if (d.ticketTimes.size() >= TICKETS_PER_MIN)
            return Site.Reply.error(429, "rate", "message", "Слишком много кодов подряд — подождите минуту");
        d.ticketTimes.add(now);
        Ticket t = new Ticket(d.key, purpose, via);
        if ("unpause".equals(purpose)) {
            Member m = d.members.get(b.optString("member", ""));
            if (m == null) return Site.Reply.error(404, "not_found");
            t.member = m.key;
        } else if ("code".equals(via)) {
            // The login is looked up among the salon's staff; an unknown one gets a ticket but no code,
            // so the answer does not tell who works there.
            String login = b.optString("login", "");
            for (Member m : d.members.values()) if (login.equalsIgnoreCase(m.login)) t.member = m.key;
        }
        if ("qr".equals(via)) t.secret = Site.rnd(32);
        else if (t.member != null) t.code = String.format(Locale.ROOT, "%06d", RND.nextInt(1_000_000));
        tickets.put(t.id, t);
        JSONObject o = new JSONObject().put("ok", true).put("ticket", t.id);
        if (t.secret != null) o.put("qr", JOIN + t.secret);
        return Site.Reply.json(200, o);
    }

    private static boolean expired(Ticket t) {
        if ("new".equals(t.state) && now() - t.at > ("qr".equals(t.via) ? QR_TTL : CODE_TTL)) t.state = "expired";
        return "expired".equals(t.state);
    }

    private static Site.Reply ticketState(Device d, String id) throws Exception {
        Ticket t = id == null ? null : tickets.get(id);
        if (t == null || !t.device.equals(d.key)) return Site.Reply.error(404, "not_found");
        expired(t);
        JSONObject o = new JSONObject().put("ok", true).put("state", t.state);
        if ("approved".equals(t.state)) {
            Member m = d.members.get(t.member);
            o.put("token", t.token).put("member", new JSONObject().put("key", m.key).put("name", m.name)
                    .put("role", m.role).put("color", m.color));
        }
        return Site.Reply.json(200, o);
    }

    private static Site.Reply verify(Device d, JSONObject b) throws Exception {
        Ticket t = tickets.get(b.optString("ticket", ""));
        if (t == null || !t.device.equals(d.key) || !"code".equals(t.via)) return Site.Reply.error(404, "not_found");
        if (expired(t)) return Site.Reply.error(400, "expired");
        if (t.tries >= CODE_TRIES) return Site.Reply.error(400, "tries");
        if (t.code == null || !t.code.equals(b.optString("code", ""))) {
            t.tries++;
            return Site.Reply.error(400, t.tries >= CODE_TRIES ? "tries" : "bad");
        }
        t.codeOk = true;
        if (!confirmInBot) grant(t);
        return Site.Reply.ok(new JSONObject());
    }

    /** An approved ticket gives its member a new token; the old one stops working. */
    private static void grant(Ticket t) {
        if (!"new".equals(t.state) || t.member == null || !t.codeOk) return;
        Member m = devices.get(t.device).members.get(t.member);
        t.token = newToken(m);
        t.state = "approved";
    }

    /** A new token for the member, which also lifts a pause and the confirm-yourself mark and ends her requests to the owner. */
    private static String newToken(Member m) {
        for (Ask a : asks.values()) if (a.member.equals(m.key) && "new".equals(a.status)) a.status = "expired";
        m.token = token();
        m.streak = 0;
        m.pausedUntil = 0;
        m.selfOnly = false;
        return m.token;
    }

    // ── the owner's code ──

    private static Site.Reply askOwnerCode(Device d, JSONObject b) throws Exception {
        Member m = d.members.get(b.optString("member", ""));
        if (m == null) return Site.Reply.error(404, "not_found");
        ownerCodes.put(d.key + "|" + m.key, new long[] {RND.nextInt(1_000_000), now(), 0});
        return Site.Reply.ok(new JSONObject());
    }

    private static Site.Reply ownerCodeCheck(Device d, JSONObject b) throws Exception {
        Member m = d.members.get(b.optString("member", ""));
        long[] c = m == null ? null : ownerCodes.get(d.key + "|" + m.key);
        if (c == null) return Site.Reply.error(404, "not_found");
        if (now() - c[1] > CODE_TTL) return Site.Reply.error(400, "expired");
        if (c[2] >= CODE_TRIES) return Site.Reply.error(400, "tries");
        if (!String.format(Locale.ROOT, "%06d", c[0]).equals(b.optString("code", ""))) {
            c[2]++;
            return Site.Reply.error(400, c[2] >= CODE_TRIES ? "tries" : "bad");
        }
        ownerCodes.remove(d.key + "|" + m.key);
        return Site.Reply.ok(new JSONObject().put("token", newToken(m)).put("member", m.key));
    }

    // ── forgot PIN: the security question or the owner's approval ──

    private static Site.Reply question(Device d, JSONObject b) throws Exception {
        Member m = d.members.get(b.optString("member", ""));
        if (m == null) return Site.Reply.error(404, "not_found");
        String step = b.optString("step", "");
        switch (step) {
            case "question":
            case "answer": {
                if (d.questionOff) return Site.Reply.error(400, "off");
                if (m.questionClosed) return Site.Reply.error(400, "closed");
                if (m.question == null) return Site.Reply.error(400, "none");
                if (m.questionPausedUntil > now())
                    return Site.Reply.error(423, "paused", "pauseSec", (m.questionPausedUntil - now() + 999) / 1000);
                if ("question".equals(step)) return Site.Reply.ok(new JSONObject().put("question", m.question));
                if (m.answer.trim().equalsIgnoreCase(b.optString("answer", "").trim())) {
                    m.badAnswers = 0;
                    return Site.Reply.ok(new JSONObject().put("token", newToken(m)).put("key", m.key));
                }
                // Three wrong answers give a minute's pause; the ninth closes the question.
                m.badAnswers++;
                if (m.badAnswers >= ANSWER_TRIES * 3) { m.questionClosed = true; return Site.Reply.error(400, "closed"); }
                int left = ANSWER_TRIES - m.badAnswers % ANSWER_TRIES;
                int pause = left == ANSWER_TRIES ? 60 : 0;
                if (pause > 0) m.questionPausedUntil = now() + pause * 1000L;
                return Site.Reply.error(400, "bad", "left", pause > 0 ? 0 : left, "pauseSec", pause);
            }
            case "ask-owner": {
                for (Ask a : asks.values())
                    if (a.member.equals(m.key) && a.device.equals(d.key) && "new".equals(a.status) && now() - a.at < CODE_TTL)
                        return Site.Reply.error(429, "rate");
                Ask a = new Ask(d.key, m.key);
                asks.put(a.id, a);
                return Site.Reply.ok(new JSONObject().put("askId", a.id).put("notified", 1));
            }
            case "ask-status": {
                Ask a = asks.get(b.optString("askId", ""));
                if (a == null || !a.member.equals(m.key) || !a.device.equals(d.key)) return Site.Reply.error(404, "not_found");
                if ("new".equals(a.status) && now() - a.at > 86_400_000L) a.status = "expired";
                JSONObject o = new JSONObject().put("ok", true).put("status", a.status);
                if ("approved".equals(a.status)) o.put("token", a.token).put("key", a.member);
                return Site.Reply.json(200, o);
            }
            default:
                return Site.Reply.error(400, "bad_request");
        }
    }

    // ── helpers ──

    static long now() {
        return System.currentTimeMillis();
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** A 32-byte token in URL-safe Base64 without padding. */
    static String token() {
        return Site.rnd(32);
    }
}
