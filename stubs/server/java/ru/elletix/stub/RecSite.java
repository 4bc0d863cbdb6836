/*
 * Stand-in of the site's call-recording upload API (part of the Site stand-in; the real back end
 * can't be had here). A work phone CallsSite registered (X-Elletix-Device) announces a recording with
 * POST /api/app/calls/rec {localId, size, sha256, ext, at, endedAt} and gets {id, have, chunk}:
 * the same localId resumes the same upload. PUT /api/app/calls/rec/{id}/{offset} sends the next
 * chunk with X-Chunk-Sha256; a chunk whose hash does not match its bytes is refused (400
 * bad_hash), a chunk at the wrong offset gets 409 with the offset held, and the last chunk closes
 * the upload once the whole file's SHA-256 matches. Everything stays in memory. A test reads the
 * files back with file(localId), counts refused chunks, and may make the next chunks arrive damaged
 * (garble), as a bad line would.
 */
package ru.elletix.stub;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RecSite {
    static final int CHUNK = 64 * 1024;
    static final String BASE = "/api/app/calls/rec";

    private static final class Upload {
        final String id, localId, sha256;
        final long size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean done;

        Upload(String localId, long size, String sha256) {
            this.id = UUID.randomUUID().toString().replace("-", "");
            this.localId = localId;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    private static final Map<String, Upload> byId = new ConcurrentHashMap<>();
    private static final Map<String, Upload> byLocal = new ConcurrentHashMap<>();
    private static final AtomicInteger garble = new AtomicInteger();
    private static final AtomicInteger refused = new AtomicInteger();

    private RecSite() {}

    static void install(Site s) {
        s.route(BASE, RecSite::handle);
        s.onReset(() -> {
            byId.clear();
            byLocal.clear();
            garble.set(0);
            refused.set(0);
        });
    }

    /** The bytes of the finished upload of this call, or null. */
    public static byte[] file(String localId) {
        Upload u = byLocal.get(localId);
        return u == null || !u.done ? null : u.data.toByteArray();
    }

    /** localIds of the calls whose recordings arrived whole. */
    public static java.util.Set<String> done() {
        java.util.Set<String> out = new java.util.TreeSet<>();
        for (Upload u : byLocal.values()) if (u.done) out.add(u.localId);
        return out;
    }

    /** The next n chunks arrive with one byte changed, as on a bad line. */
    public static void garble(int n) {
        garble.set(n);
    }

    /** Chunks refused for a wrong hash since the last reset. */
    public static int refused() {
        return refused.get();
    }

    private static Site.Reply handle(Site.Req req) throws Exception {
        // Only a work phone the calls API registered may upload.
        String dev = req.header("X-Elletix-Device");
        if (dev == null || CallsSite.device(dev) == null) return Site.Reply.error(401, "bad_token");
        if (req.path.equals(BASE)) {
            if (!"POST".equals(req.method)) return Site.Reply.error(405, "method");
            return start(req.json());
        }
        String[] p = req.path.substring(BASE.length()).split("/");
        if (p.length != 3 || !p[0].isEmpty()) return Site.Reply.error(404, "not_found");
        if (!"PUT".equals(req.method)) return Site.Reply.error(405, "method");
        Upload u = byId.get(p[1]);
        if (u == null) return Site.Reply.error(404, "no_upload");
        long at;
        try {
            at = Long.parseLong(p[2]);
        } catch (NumberFormatException e) {
            return Site.Reply.error(400, "bad_offset");
        }
        return chunk(u, at, req);
    }

    private static Site.Reply start(JSONObject b) throws Exception {
        String localId = b.optString("localId", "");
        long size = b.optLong("size", -1);
        String sha = b.optString("sha256", "").toLowerCase();
        if (!localId.matches("^[A-Za-z0-9_.:-]{1,80}$")) return Site.Reply.error(400, "bad_local_id");
        if (size <= 0 || size > 512L << 20) return Site.Reply.error(400, "bad_size");
        if (!sha.matches("^[0-9a-f]{64}$")) return Site.Reply.error(400, "bad_sha256");
        synchronized (RecSite.class) {
            Upload u = byLocal.get(localId);
            // Another file for the same call starts over.
            if (u == null || u.size != size || !u.sha256.equals(sha)) {
                if (u != null) byId.remove(u.id);
                u = new Upload(localId, size, sha);
                byLocal.put(localId, u);
                byId.put(u.id, u);
            }
            return Site.Reply.json(200, state(u).put("chunk", CHUNK));
        }
    }

    private static Site.Reply chunk(Upload u, long at, Site.Req req) throws Exception {
        synchronized (u) {
            if (u.done) return Site.Reply.json(200, state(u));
            if (at != u.data.size()) return Site.Reply.json(409, state(u).put("ok", false).put("error", "offset"));
            byte[] body = req.body.clone();
            if (body.length > 0 && garble.getAndUpdate(n -> Math.max(0, n - 1)) > 0) body[body.length / 2] ^= 0x5a;
            String want = req.header("X-Chunk-Sha256");
            if (want == null || !want.equalsIgnoreCase(Site.sha256(body))) {
                refused.incrementAndGet();
                return Site.Reply.error(400, "bad_hash");
            }
            if (body.length == 0 || at + body.length > u.size) return Site.Reply.error(400, "bad_length");
            u.data.write(body);
            if (u.data.size() == u.size) {
                if (!Site.sha256(u.data.toByteArray()).equals(u.sha256)) {
                    u.data.reset();
                    return Site.Reply.json(409, state(u).put("ok", false).put("error", "bad_file"));
                }
                u.done = true;
            }
            return Site.Reply.json(200, state(u));
        }
    }

    private static JSONObject state(Upload u) throws Exception {
        return new JSONObject().put("ok", true).put("id", u.id).put("have", u.data.size()).put("done", u.done);
    }
}
