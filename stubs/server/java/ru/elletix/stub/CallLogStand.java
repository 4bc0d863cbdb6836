/*
 * Stand-in of the phone's call log provider (CallLog.Calls, content://call_log/calls), which a
 * phone has and Robolectric lacks. The start command and the tests install it with
 * Robolectric.setupContentProvider under CallLog.AUTHORITY; rows are inserted through the
 * ContentResolver as the system's telephony writes them, get an _id, and are kept in memory. query gives the asked columns of the rows that
 * pass a selection of ANDed "column >= ?" / "column = ?" terms, ordered by "column ASC|DESC".
 */
package ru.elletix.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class CallLogStand extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() {
        return true;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues v) {
        ContentValues row = new ContentValues(v);
        row.put("_id", (long) rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                               String sortOrder) {
        List<ContentValues> hits = new ArrayList<>();
        for (ContentValues r : rows) if (matches(r, selection, args)) hits.add(r);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] o = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> by = Comparator.comparingLong(r -> r.getAsLong(o[0]) == null ? 0 : r.getAsLong(o[0]));
            hits.sort(o.length > 1 && o[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        MatrixCursor c = new MatrixCursor(projection);
        for (ContentValues r : hits) {
            Object[] line = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) line[i] = r.get(projection[i]);
            c.addRow(line);
        }
        return c;
    }

    private static boolean matches(ContentValues r, String selection, String[] args) {
        if (selection == null || selection.trim().isEmpty()) return true;
        int arg = 0;
        for (String term : selection.split("(?i)\\s+AND\\s+")) {
            String[] t = term.trim().split("\\s+");
            if (t.length != 3 || !"?".equals(t[2])) throw new IllegalArgumentException("selection: " + term);
            String have = r.getAsString(t[0]), want = args[arg++];
            if ("=".equals(t[1])) {
                if (!want.equals(have)) return false;
            } else if (">=".equals(t[1])) {
                if (have == null || Long.parseLong(have) < Long.parseLong(want)) return false;
            } else {
                throw new IllegalArgumentException("selection: " + term);
            }
        }
        return true;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues v, String selection, String[] args) {
        return 0;
    }
}
