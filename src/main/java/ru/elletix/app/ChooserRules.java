/*
 * Turns a file input's accept list and capture flag into one of four chooser modes, plus which
 * media kinds to allow. It also holds the limits used for camera capture and temp-file expiry, and
 * a page-side probe whose answer wantsFront reads. pickType turns classify's image and video flags
 * into a picker MIME filter.
 */
package ru.elletix.app;

import java.util.Locale;

/**
 * Pure mapping from the page's file-input accept types + capture attribute to a
 * native picker behavior — no Android/WebView types, so JVM-testable. The
 * caller runs {@link #classify} inside its own try/catch (classify never
 * returns null).
 */
final class ChooserRules {
    private ChooserRules() {}

    /**
     * Mode codes stored in Kind.mode; the chooser hands OTHER to default handling and dispatches
     * the other three itself.
     */
    static final int OTHER = 0;   // non-image/video → system file picker
    static final int PHOTO = 1;   // image capture → photo camera
    static final int VIDEO = 2;   // video capture → video camera
    static final int PICK  = 3;   // media-only → native picker

    /** Video capture duration cap, in seconds, passed to the camera intent. */
    static final int VIDEO_SECONDS = 30;
    /** Video capture size cap, in bytes (20 MB). */
    static final long VIDEO_MAX_BYTES = 20L * 1024 * 1024;

    /** A stale camera temp file older than this is deleted on the next cleanup sweep. */
    static final long CAMERA_TTL_MS = 6L * 60 * 60 * 1000;

    /**
     * JS that decides the camera facing. It first reads and clears
     * {@code window.__klCaptureFacing}; when that slot is empty it falls back
     * to "user only if every capture input is front", "environment" otherwise,
     * and "" when there is no capture input.
     */
    static final String FACING_JS =
        "(function(){try{var w=window,v=w.__klCaptureFacing;w.__klCaptureFacing=null;"
        + "if(v)return String(v);var l=document.querySelectorAll('input[type=file][capture]');"
        + "if(!l.length)return '';for(var i=0;i<l.length;i++){"
        + "if(String(l[i].getAttribute('capture')).toLowerCase()!=='user')return 'environment';}"
        + "return 'user';}catch(e){return '';}})()";

    /**
     * The value is the raw evaluateJavascript result, which arrives JSON-encoded, so the quotes
     * around user are stripped before comparing; an empty string or "null" gives false.
     */
    static boolean wantsFront(String v) {
        if (v == null) return false;            // null/undefined/missing → environment
        return v.replace("\"", "").trim().toLowerCase(Locale.ROOT).equals("user");
    }

    /**
     * With capture set, only the flag of the kind being captured is true; otherwise both flags
     * reflect what the accept list contained.
     */
    static final class Kind {
        final int mode; final boolean images; final boolean videos;
        Kind(int mode, boolean images, boolean videos) { this.mode = mode; this.images = images; this.videos = videos; }
    }

    /**
     * Only whole tokens with the leading dot match, so "jpg" or "*.jpg" counts as a non-media
     * type.
     */
    private static final String[] IMG_EXT =
        {".jpg", ".jpeg", ".png", ".webp", ".heic", ".heif", ".gif"};
    private static final String[] VID_EXT = {".mp4", ".webm", ".mov", ".3gp", ".m4v"};

    static Kind classify(String[] accept, boolean capture) {
        boolean img = false, vid = false, other = false;
        if (accept != null) {
            for (String t : accept) {
                if (t == null) continue;
                for (String tok : t.split(",")) {
                    tok = tok.trim().toLowerCase(Locale.ROOT);
                    if (tok.isEmpty()) continue;
                    if (tok.startsWith("image/") || oneOf(tok, IMG_EXT)) img = true;
                    else if (tok.startsWith("video/") || oneOf(tok, VID_EXT)) vid = true;
                    else other = true;
                }
            }
        }
        if (capture) {
            // photo takes precedence over video.
            if (img) return new Kind(PHOTO, true, false);
            if (vid) return new Kind(VIDEO, false, true);
            // This also covers a null or empty accept list with capture on.
            return new Kind(OTHER, false, false); // capture + non-media → file picker
        }
        // One non-media token sends the whole input to OTHER, because the native picker would only
        // offer images and videos.
        if ((img || vid) && !other) return new Kind(PICK, img, vid);
        return new Kind(OTHER, img, vid);
    }

    /** Picker media filter: a single media type narrows to that type, both stay broad (null). */
    static String pickType(boolean images, boolean videos) {
        if (images && !videos) return "image/*";
        if (videos && !images) return "video/*";
        return null;
    }

    private static boolean oneOf(String tok, String[] list) {
        for (String e : list) if (e.equals(tok)) return true;
        return false;
    }

    /** Files older than the TTL (and with a known timestamp) are eligible for cleanup. */
    static boolean stale(long lastModified, long now) {
        // A lastModified of 0 means unknown and is never stale. Example: TTL is 21,600,000 ms; a
        // file 7 h old has age 25,200,000, so it is removed, while a 5 h old file is kept.
        return lastModified > 0 && (now - lastModified) > CAMERA_TTL_MS;
    }
}
