/*
 * Stand-in of the site's push API (part of the Site stand-in): POST /api/app/push keeps the push token
 * a logged-in session sends (per session and provider, with the user), and
 * POST /api/security/login/{its-me|not-me} records the answer to a login the site asked about by
 * push ({"token"} in the body): «Это не я» also ends the session of that login. A test opens such a
 * pending login with newLogin and reads back the tokens and answers.
 */
package ru.elletix.stub;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushSite {
    /** A login asked about by push may be answered for 15 minutes. */
    static final long LOGIN_TTL_MS = 15 * 60_000L;

    /** One pending login: its user, the session it opened, when, and the answer once given. */
    static final class Login {
        final String user, session;
        final long at;
        volatile String answer;

        Login(String user, String session, long at) {
            this.user = user;
            this.session = session;
            this.at = at;
        }
    }

    /** session → provider → token, and session → user. */
    private static final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
    private static final Map<String, String> owners = new ConcurrentHashMap<>();
    private static final Map<String, Login> logins = new ConcurrentHashMap<>();
    private static final SecureRandom RND = new SecureRandom();
    private static Site site;

    private PushSite() {}

    static void install(Site s) {
        site = s;
        s.route("/api/app/push", PushSite::token);
        s.route("/api/security/login/", PushSite::answer);
        s.onReset(() -> {
            tokens.clear();
            owners.clear();
            logins.clear();
        });
    }

    private static Site.Reply token(Site.Req req) throws Exception {
        if (!"POST".equals(req.method)) return Site.Reply.error(405, "method");
        String user = req.user();
        if (user == null) return Site.Reply.error(401, "unauthorized");
        JSONObject b = req.json();
        String provider = b.optString("provider", "").trim();
        String token = b.optString("token", "").trim();
        if (!provider.matches("[a-z]{2,16}") || token.isEmpty() || token.length() > 4096)
            return Site.Reply.error(400, "bad_token");
        String session = req.cookie(Site.SESSION_COOKIE);
        tokens.computeIfAbsent(session, k -> new ConcurrentHashMap<>()).put(provider, token);
        owners.put(session, user);
        return Site.Reply.ok(new JSONObject().put("provider", provider)
                .put("user", user));
    }

    private static Site.Reply answer(Site.Req req) throws Exception {
        if (!"POST".equals(req.method)) return Site.Reply.error(405, "method");
        String what = req.path.substring("/api/security/login/".length());
        if (!what.equals("its-me") && !what.equals("not-me")) return Site.Reply.error(404, "not_found");
        Login l = logins.get(req.json().optString("token", ""));
        if (l == null) return Site.Reply.error(404, "unknown_login");
        String user = req.user();
        // The token in the push is the key; a session cookie, when sent, must be the same user's.
        if (user != null && !user.equals(l.user)) return Site.Reply.error(403, "forbidden");
        synchronized (l) {
            if (l.answer != null && !l.answer.equals(what)) return Site.Reply.error(409, "already_answered");
            if (l.answer == null && System.currentTimeMillis() - l.at > LOGIN_TTL_MS)
                return Site.Reply.error(410, "expired");
            l.answer = what;
        }
        // «Это не я»: the login's session is closed at once.
        if (what.equals("not-me")) site.sessions.remove(l.session);
        return Site.Reply.ok(new JSONObject().put("answer", what));
    }

    // ─── for tests ───

    /** A new login of user on another device, as the site asks about it by push; gives its token. */
    public static String newLogin(String user) {
        byte[] b = new byte[24];
        RND.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        logins.put(t.toString(), new Login(user, site.login(user), System.currentTimeMillis()));
        return t.toString();
    }

    /** "its-me", "not-me", or null while the login is unanswered (or unknown). */
    public static String answer(String loginToken) {
        Login l = logins.get(loginToken);
        return l == null ? null : l.answer;
    }

    /** Whether the session the login opened is still open. */
    public static boolean loginOpen(String loginToken) {
        Login l = logins.get(loginToken);
        return l != null && site.sessions.containsKey(l.session);
    }

    /** The tokens sent under user's sessions, as "provider:token". */
    public static List<String> tokens(String user) {
        List<String> out = new ArrayList<>();
        tokens.forEach((session, m) -> {
            if (user.equals(owners.get(session))) m.forEach((p, t) -> out.add(p + ":" + t));
        });
        return out;
    }
}
