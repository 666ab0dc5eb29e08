package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

/**
 * Content provider over the game tables. Every URI resolves to a table through getTableName, so
 * the "/#" item URIs and the update URIs reach the same table as the list URI; for an item URI the
 * row id in the path is added to the selection.
 */
public class GameContentProvider extends ContentProvider {
    /**
     * Debug
     */
    @NonNull
    private static final String TAG = GameContentProvider.class.getSimpleName();

    // database
    private static GameDatabaseHelper database;

    /**
     * Uri and Action codes
     */
    private static final int ACHIEVEMENTS = 100;          // Get all
    /**
     * Item codes are the list code plus 100 and update codes plus 200, which keeps the three forms
     * of one table easy to pair up.
     */
    private static final int ACHIEVEMENTS_ID = 200;       // Get specific achievement

    private static final int CATEGORIES = 101;            // Get all
    private static final int CATEGORIES_ID = 201;         // Get specific category

    private static final int GAME_INFO = 102;             // Get all
    private static final int GAME_INFO_ID = 202;          // Get specific game info

    private static final int RULE_ACTIONS = 103;          // Get all
    private static final int RULE_ACTIONS_ID = 203;       // Get specific rule action

    private static final int PLAYER_PROGRESS = 104;       // Get all
    private static final int PLAYER_PROGRESS_ID = 204;    // Get specific player progress
    private static final int PLAYER_PROGRESS_UPDATE = 304;

    private static final int PLAYER = 105;                // Get all
    private static final int PLAYER_ID = 205;             // Get specific player
    private static final int PLAYER_UPDATE = 305;

    private static final int PLAYER_ACTIONS = 106;        // Get all
    private static final int PLAYER_ACTIONS_ID = 206;     // Get specific player action

    /**
     * Built once when the class loads. Each table needs a list, an item and sometimes an update
     * pattern, and all of them must sit under the same authority that getUri and getUpdateUri
     * write out.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getItemBasePath("achievements"), ACHIEVEMENTS_ID);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getItemBasePath("categories"), CATEGORIES_ID);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getItemBasePath("game_info"), GAME_INFO_ID);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getItemBasePath("rule_actions"), RULE_ACTIONS_ID);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getBasePath("player_progress"), PLAYER_PROGRESS);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getItemBasePath("player_progress"), PLAYER_PROGRESS_ID);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE); // update capability extras
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getBasePath("player"), PLAYER);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getItemBasePath("player"), PLAYER_ID);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getUpdateBasePath("player"), PLAYER_UPDATE); // update capability extras
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getBasePath("player_actions"), PLAYER_ACTIONS);
        uriMatcher.addURI("com.pelnenix.appdeAxtrhxQk.game.provider", getItemBasePath("player_actions"), PLAYER_ACTIONS_ID);
    }

    private static String getBasePath( String tableName ) { return "game/" + tableName + "/"; }
    /**
     * "#" matches only a numeric path segment. So "game/player/5" matches PLAYER_ID and
     * "game/player/abc" matches nothing, which makes getTableName throw.
     */
    private static String getItemBasePath( String tableName  ) { return getBasePath(tableName ) + "#"; }
    /**
     * The update form has "update" in front of the table name, as in "game/update/player/". That
     * keeps it apart from the list and item patterns, so it gets its own MIME type in getType.
     */
    private static String getUpdateBasePath( String tableName ) { return "game/update/" + tableName + "/"; }

    /**
     * This is a convenience method for directly getting the ContentProvider url for a given table name
     * @param tableName The name of the sqlite table
     * @return The associated uri for  {@param tableName}
     */
    public static Uri getUri( String tableName ) {
        return Uri.parse("content://com.pelnenix.appdeAxtrhxQk.game.provider/" + getBasePath(tableName));
    }

    public static Uri getUpdateUri( String tableName ) {
        return Uri.parse("content://com.pelnenix.appdeAxtrhxQk.game.provider/" + getUpdateBasePath(tableName));
    }

    @Override
    public boolean onCreate() {
        // Returning false here is kept as it stands. The helper is stored in a static, so a second
        // instance of the provider replaces it for every instance.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query( @NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        final String table = getTableName(uri);
        selection = getSelection(uri, selection);
        selectionArgs = getSelectionArgs(uri, selectionArgs);
        final SQLiteDatabaseHolder dbHolder = database.getWritableDatabase();
        // Under New Relic the holder may really be a SQLiteDatabase. The Object cast lets the
        // instanceof compile, and the call then goes through SQLiteInstrumentation so the query is
        // recorded; any other holder is queried directly.
        final Cursor c = (Object) dbHolder instanceof SQLiteDatabase
                ? SQLiteInstrumentation.query((SQLiteDatabase) (Object) dbHolder, table, projection, selection, selectionArgs, null, null, sortOrder)
                : dbHolder.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        if (c != null) {
            // Register the cursor with its observer from the content resolver (associate the cursor with the provider)
            final ContentResolver resolver = getContentResolver();
            if (resolver != null) {
                // Observers registered on this exact URI are notified when notifyChange is later
                // called for a matching URI.
                c.setNotificationUri(resolver, uri);
            }
        }
        return c;
    }

    @Override
    public String getType( @NonNull Uri uri ) {
        // Only the two update URIs have a type. Every other URI, including ones that are not
        // recognised at all, gives null instead of an exception.
        switch (uriMatcher.match(uri)) {
            case PLAYER_PROGRESS_UPDATE:
                return "playerProgressUpdateType";
            case PLAYER_UPDATE:
                return "playerUpdateType";
            default:
                return null;
        }
    }

    @Override
    public Uri insert( @NonNull Uri uri, ContentValues values ) {
        final String tableName = getTableName(uri);
        final SQLiteDatabaseHolder dbHolder = database.getWritableDatabase();
        final long id = (Object) dbHolder instanceof SQLiteDatabase
                ? SQLiteInstrumentation.insert((SQLiteDatabase) (Object) dbHolder, tableName, null, values)
                : dbHolder.insert(tableName, null, values);
        // A negative id means the insert failed. Callers must check for Uri.EMPTY, because no
        // exception is thrown.
        Uri insertedRowUri = Uri.EMPTY;// Return empty uri denoting didn't actually insert a row
        if (id >= 0) {
            // sanity check passed, updated insertedRowUri to reference actually inserted row
            insertedRowUri = ContentUris.withAppendedId(GameContentProvider.getUri(tableName), id);
            // The change is reported on the URI the caller used, not on insertedRowUri.
            notifyChange(uri);
        }
        return insertedRowUri;
    }

    @Override
    public int delete( @NonNull Uri uri, String selection, String[] selectionArgs ) {
        final String tableName = getTableName(uri);
        selection = getSelection(uri, selection);
        selectionArgs = getSelectionArgs(uri, selectionArgs);
        int rowsDeleted = 0;
        final SQLiteDatabaseHolder dbHolder = database.getWritableDatabase();
        // Any failure during the delete is logged and swallowed, so the caller sees 0 and no
        // notification is sent.
        try {
            rowsDeleted = (Object) dbHolder instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.delete((SQLiteDatabase) (Object) dbHolder, tableName, selection, selectionArgs)
                    : dbHolder.delete(tableName, selection, selectionArgs);
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
        }
        if (rowsDeleted > 0) {
            notifyChange(uri);
        }
        return rowsDeleted;
    }

    @Override
    public int update( @NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String tableName = getTableName(uri);
        selection = getSelection(uri, selection);
        selectionArgs = getSelectionArgs(uri, selectionArgs);
        // Unlike delete, exceptions from the update reach the caller.
        final SQLiteDatabaseHolder dbHolder = database.getWritableDatabase();
        final int rowsUpdated = (Object) dbHolder instanceof SQLiteDatabase
                ? SQLiteInstrumentation.update((SQLiteDatabase) (Object) dbHolder, tableName, values, selection, selectionArgs)
                : dbHolder.update(tableName, values, selection, selectionArgs);
        if (rowsUpdated > 0) {
            notifyChange(uri);
        }
        return rowsUpdated;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // If getTableName throws before the try, this -1 is never returned. Once inside the try,
        // the count is at least 0.
        int rowCount = -1;
        final String tableName = getTableName(uri);
        final SQLiteDatabaseHolder dbHolder = database.getWritableDatabase();
        dbHolder.beginTransaction();
        try {
            rowCount = 0;
            for (ContentValues contentValues : values) {
                // insertOrThrow throws on a constraint failure. That skips
                // setTransactionSuccessful, so endTransaction rolls back the whole batch and the
                // exception propagates.
                final long id = (Object) dbHolder instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) dbHolder, tableName, null, contentValues)
                        : dbHolder.insertOrThrow(tableName, null, contentValues);
                // If the holder reports a negative id instead of throwing, the loop stops and the
                // rows inserted so far are still committed.
                if (id < 0) {
                    break;
                }
                rowCount++;
            }
            // Always true here, because rowCount starts at 0 inside the try. An empty array
            // therefore still commits and still notifies.
            if (rowCount >= 0) {
                dbHolder.setTransactionSuccessful();
                notifyChange(uri);
            }
        } finally {
            // Runs whether or not an insert threw, so the transaction is never left open on the
            // holder.
            dbHolder.endTransaction();
        }
        return rowCount;
    }

    /**
     * Gets the table name for the given uri
     *
     * @param uri The uri that identifies the desired table
     * @return The name of the table associated with uri. Throws iae if not valid.
     */
    private String getTableName(Uri uri) {
        // Throws IllegalArgumentException for any URI the matcher does not know, so every CRUD
        // method rejects such URIs before it touches the database.
        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENTS:
            case ACHIEVEMENTS_ID:
                return "achievements";
            case CATEGORIES:
            case CATEGORIES_ID:
                return "categories";
            case GAME_INFO:
            case GAME_INFO_ID:
                return "game_info";
            case RULE_ACTIONS:
            case RULE_ACTIONS_ID:
                return "rule_actions";
            case PLAYER_PROGRESS:
            case PLAYER_PROGRESS_ID:
            case PLAYER_PROGRESS_UPDATE:
                return "player_progress";
            case PLAYER:
            case PLAYER_ID:
            case PLAYER_UPDATE:
                return "player";
            case PLAYER_ACTIONS:
            case PLAYER_ACTIONS_ID:
                return "player_actions";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * For an item URI, "_id = ?" is added to the caller's selection, and the row id from the path
     * to its arguments.
     */
    private static String getSelection( Uri uri, String selection ) {
        return isItemUri(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] getSelectionArgs( Uri uri, String[] selectionArgs ) {
        return isItemUri(uri)
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()})
                : selectionArgs;
    }

    private static boolean isItemUri( Uri uri ) {
        final int action = uriMatcher.match(uri);
        return action >= ACHIEVEMENTS_ID && action <= PLAYER_ACTIONS_ID;
    }

    @Nullable
    private ContentResolver getContentResolver() {
        // getContext() is null before onCreate, and in that case notifications are skipped.
        return getContext() == null ? null : getContext().getContentResolver();
    }

    private void notifyChange( @NonNull Uri uri ) {
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                // A null observer is passed, so every registered observer is notified, including
                // the one that made the change.
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException cme) {
                // If this was called on a background thread, it's possible to have a race
                // condition where the URIs registered with the ContentResolver are updated in the
                // middle of this call.
            }
        }
    }
}
