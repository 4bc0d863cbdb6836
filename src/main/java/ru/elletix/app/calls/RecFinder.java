/*
 * Finds the files that the phone's own call recorder writes to shared storage. The usual recorder
 * folders of the big makers are listed relative to the external storage root (Environment), and
 * audio files are looked for in each folder and one level below it. scan reports for the settings
 * page which folders hold recordings, how many and how fresh; find picks the recording of one
 * finished call by its file time, preferring a file whose name carries the number. Reading the
 * folders needs the audio permission of this SDK level, which audioPerm checks.
 */
package ru.elletix.app.calls;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Поиск записей штатного диктофона звонков. */
final class RecFinder {
    private RecFinder() {}

    /** Папки записей звонков штатных звонилок, от корня общей памяти. */
    private static final String[] DIRS = {
        "MIUI/sound_recorder/call_rec",       // Xiaomi, Redmi, Poco
        "Recordings/Call",                    // Samsung (One UI)
        "Call",                               // Samsung, старые прошивки
        "Sounds/CallRecord",                  // Huawei, Honor
        "Record/Call",                        // Vivo
        "Record/PhoneRecord",                 // OnePlus, старые прошивки
        "Music/Recordings/Call Recordings",   // Oppo, Realme, OnePlus (ColorOS)
        "Recordings/Call Recordings",
        "CallRecordings",
    };
    private static final String[] EXT = {
        ".mp3", ".m4a", ".amr", ".aac", ".3gp", ".wav", ".ogg", ".opus", ".awb"};

    /** Разрешение на чтение аудио: READ_MEDIA_AUDIO с Android 13, раньше — общая память. */
    static boolean audioPerm(Context c) {
        return Calls.hasPerm(c, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Что нашлось: {audioPerm, found, files, lastAt, dirs:[{dir, files, lastAt}]}; имена файлов
     * (в них номера) не отдаём.
     */
    static JSONObject scan(Context c) throws Exception {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()))
            throw new IOException("no_storage");
        File root = Environment.getExternalStorageDirectory();
        JSONArray dirs = new JSONArray();
        int total = 0;
        long newest = 0;
        for (String d : DIRS) {
            File dir = new File(root, d);
            if (!dir.isDirectory()) continue;
            List<File> fs = new ArrayList<>();
            collect(dir, fs, 1);
            long last = 0;
            for (File f : fs) last = Math.max(last, f.lastModified());
            dirs.put(new JSONObject().put("dir", d).put("files", fs.size())
                    .put("lastAt", last > 0 ? Tracker.iso(last) : JSONObject.NULL));
            total += fs.size();
            newest = Math.max(newest, last);
        }
        return new JSONObject().put("audioPerm", audioPerm(c)).put("found", total > 0)
                .put("files", total).put("lastAt", newest > 0 ? Tracker.iso(newest) : JSONObject.NULL)
                .put("dirs", dirs);
    }

    /** Запас после конца звонка, пока диктофон дописывает файл. */
    private static final long AFTER_END_MS = 120_000L;

    /**
     * Запись звонка: файл, изменённый от начала звонка до двух минут после конца и ещё не взятый
     * (used — пути). Из таких — с последними десятью цифрами номера в имени, иначе ближайший по
     * времени к концу звонка.
     */
    static File find(long start, long end, String phone, Collection<String> used) {
        long from = start - CallPick.BEFORE_UNKNOWN_MS, to = end + AFTER_END_MS;
        File root = Environment.getExternalStorageDirectory();
        String tail = Phones.tail(phone);
        File best = null;
        boolean bestNamed = false;
        long bestD = Long.MAX_VALUE;
        for (String d : DIRS) {
            List<File> fs = new ArrayList<>();
            collect(new File(root, d), fs, 1);
            for (File f : fs) {
                long t = f.lastModified();
                if (t < from || t > to || f.length() == 0 || used.contains(f.getPath())) continue;
                boolean named = tail != null && f.getName().replaceAll("\\D", "").contains(tail);
                long dist = Math.abs(end - t);
                if ((named && !bestNamed) || (named == bestNamed && dist < bestD)) {
                    best = f;
                    bestNamed = named;
                    bestD = dist;
                }
            }
        }
        return best;
    }

    private static void collect(File dir, List<File> out, int depth) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) {
            if (f.isDirectory()) {
                if (depth > 0) collect(f, out, depth - 1);
                continue;
            }
            String n = f.getName().toLowerCase(Locale.ROOT);
            for (String e : EXT) {
                if (n.endsWith(e)) { out.add(f); break; }
            }
        }
    }
}
