/*
 * Stand-in of the site's self-update API (the real back end can't be had here): GET /api/app/update?channel=site
 * &code=N names the version the site holds for the self-updating "site" channel and whether it is newer than
 * N, and GET /api/app/update/apk?code=M serves that version's APK. A test publishes the version with
 * publish(code, name, apk); the SHA-256 the site announces is computed from the bytes it serves.
 */
package ru.elletix.stub;

import org.json.JSONObject;

public final class UpdateSite {
    public static final String CHANNEL = "site";

    private static final class Release {
        final int code;
        final String name;
        final byte[] apk;
        final String sha256;

        Release(int code, String name, byte[] apk) {
            this.code = code;
            this.name = name;
            this.apk = apk.clone();
            this.sha256 = Site.sha256(apk);
        }
    }

    private static volatile Release current;

    private UpdateSite() {}

    /** Makes the site offer this version of the app (null apk: the site holds no version). */
    public static void publish(int code, String name, byte[] apk) throws Exception {
        current = apk == null ? null : new Release(code, name, apk);
    }

    static void install(Site s) {
        s.onReset(() -> current = null);
        s.route("/api/app/update", UpdateSite::version);
        s.route("/api/app/update/apk", UpdateSite::apk);
    }

    private static Site.Reply version(Site.Req req) throws Exception {
        if (!"GET".equals(req.method)) return Site.Reply.error(405, "method");
        if (!req.path.equals("/api/app/update")) return Site.Reply.error(404, "not_found");
        if (!CHANNEL.equals(req.param("channel"))) return Site.Reply.error(400, "bad_channel");
        int have;
        try {
            have = Integer.parseInt(req.param("code"));
        } catch (Exception e) {
            return Site.Reply.error(400, "bad_code");
        }
        Release r = current;
        JSONObject o = new JSONObject().put("ok", true).put("update", r != null && r.code > have);
        if (r != null) {
            o.put("code", r.code).put("name", r.name).put("sha256", r.sha256).put("size", r.apk.length)
                    .put("url", "/api/app/update/apk?code=" + r.code);
        }
        return Site.Reply.json(200, o);
    }

    private static Site.Reply apk(Site.Req req) {
        Release r = current;
        if (!"GET".equals(req.method)) return Site.Reply.error(405, "method");
        if (r == null || !String.valueOf(r.code).equals(req.param("code"))) return Site.Reply.error(404, "not_found");
        return new Site.Reply(200, "application/vnd.android.package-archive", r.apk);
    }
}
