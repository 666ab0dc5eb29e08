package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A content provider over one table whose rows belong to events. Each provider keeps its table in
 * a database of its own, named after the table. Its URIs are content://authority/eventOid/path for
 * an event's rows and content://authority/eventOid/path/oid for one row.
 */
public abstract class EventBasedContentProvider extends ContentProvider {
    /**
     * Ties each row to its event. Insert always takes the value from the URI, never from the
     * caller's values.
     */
    private static final String EVENT_OID_COLUMN = "event_oid";

    private SQLiteOpenHelper openHelper;

    public abstract String getTableName();

    public abstract String getOidColumn();

    /**
     * Builds the URI of one event's rows. Append a row's oid to reach that row.
     */
    public static Uri.Builder getUri(@NonNull String authority, @NonNull String eventOid, @NonNull String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(eventOid).appendPath(path);
    }

    @Override
    public boolean onCreate() {
        // Each table gets its own database file, named after it. For example, table "t" is kept in
        // "t.db".
        openHelper = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The oid column is the primary key, so a second row with an oid already stored is
                // refused.
                db.execSQL("CREATE TABLE " + getTableName() + " (" + getOidColumn()
                        + " TEXT PRIMARY KEY, " + EVENT_OID_COLUMN + " TEXT NOT NULL, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> segments = checkedSegments(uri);
        Cursor cursor = openHelper.getReadableDatabase().query(getTableName(), projection,
                where(segments, selection), whereArgs(segments, selectionArgs), null, null, sortOrder);
        // Cursors watch the URI they were queried with.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Gives null for every URI.
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        List<String> segments = checkedSegments(uri);
        // Copied so that the caller's values are left without the event column.
        ContentValues row = new ContentValues(values);
        row.put(EVENT_OID_COLUMN, segments.get(0));
        // SQLiteDatabase.insert returns -1 instead of throwing. A refused row therefore gives null
        // and sends no change notice.
        if (openHelper.getWritableDatabase().insert(getTableName(), null, row) < 0) {
            return null;
        }
        notifyChange(uri);
        return getUri(uri.getAuthority(), segments.get(0), segments.get(1))
                .appendPath(row.getAsString(getOidColumn())).build();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = checkedSegments(uri);
        int count = openHelper.getWritableDatabase().update(getTableName(), values,
                where(segments, selection), whereArgs(segments, selectionArgs));
        // Observers hear only of changes that touched a row.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = checkedSegments(uri);
        int count = openHelper.getWritableDatabase().delete(getTableName(),
                where(segments, selection), whereArgs(segments, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Returns the URI's path segments: eventOid and path, then a row's oid for a row URI.
     */
    private static List<String> checkedSegments(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Only the number of segments is checked. The path segment is not compared with anything.
        if (segments.size() != 2 && segments.size() != 3) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return segments;
    }

    /**
     * The caller's selection joined to the event's condition and, for a row URI, the row's.
     */
    private String where(List<String> segments, String selection) {
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot get
        // round the event condition. For example, "data = ?" on a row URI gives "(data = ?) AND
        // event_oid = ? AND oid = ?".
        String where = EVENT_OID_COLUMN + " = ?";
        if (segments.size() == 3) {
            where += " AND " + getOidColumn() + " = ?";
        }
        return TextUtils.isEmpty(selection) ? where : "(" + selection + ") AND " + where;
    }

    /**
     * The caller's arguments followed by the event's oid and, for a row URI, the row's oid.
     */
    private static String[] whereArgs(List<String> segments, String[] selectionArgs) {
        // The order must match the placeholders built by where. For example, args {"x"} on e1/p/r1
        // give {"x", "e1", "r1"}.
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        args.add(segments.get(0));
        if (segments.size() == 3) {
            args.add(segments.get(2));
        }
        return args.toArray(new String[0]);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
