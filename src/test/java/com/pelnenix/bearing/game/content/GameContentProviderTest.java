/*
 * Tests the game provider through a real ContentResolver, using the URIs that
 * GameContentProvider.getUri and getUpdateUri build for a table. The tests cover: inserts that
 * answer with the new row's number; change notices sent only on the URI that was written to; item
 * URIs limited to one row; bulk inserts that keep all of a batch or none of it; content types
 * given only for update URIs; unknown tables refused; and failed writes reported as Uri.EMPTY or
 * 0.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
    /**
     * Robolectric creates a new application, and with it an empty database, for each test, so
     * every count starts from zero.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues row(String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    /**
     * The cursor is closed by try-with-resources even when an assertion inside fails.
     */
    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void insertQueryUpdateDeleteAndNotify() {
        Uri players = GameContentProvider.getUri("player");
        List<Uri> changes = new ArrayList<>();
        // With notifyForDescendants true, notices on URIs under players are recorded too. The
        // assertions right after each write expect onChange to have run before the call returns.
        resolver.registerContentObserver(players, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        Uri inserted = resolver.insert(players, row("p1", "first"));
        // The last segment is 1, the number of the first row in a new table, not the oid p1.
        assertEquals("content://com.pelnenix.appdeAxtrhxQk.game.provider/game/player/1", inserted.toString());
        // One insert gives one notice, on the list URI it was sent to.
        assertEquals(List.of(players), changes);

        try (Cursor cursor = resolver.query(players, new String[] {"oid", "data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("p1", cursor.getString(0));
            assertEquals("first", cursor.getString(1));
        }

        // The update URI writes to the same player table, so p1 changes and the count is 1.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), row("p1", "second"),
                "oid = ?", new String[] {"p1"}));
        assertEquals(1, resolver.update(players, row("p1", "third"), "oid = ?", new String[] {"p1"}));
        // This update matches no row and returns 0, and no notice follows. So the only notices are
        // from the insert and the update just before this one.
        assertEquals(0, resolver.update(players, row("p9", "none"), "oid = ?", new String[] {"p9"}));
        // The change is told on the URI that made it: the update URI is not under the list URI.
        assertEquals(List.of(players, players), changes);

        assertEquals(1, resolver.delete(players, "oid = ?", new String[] {"p1"}));
        assertEquals(0, count(players));
        // The delete adds a third notice, again on the list URI.
        assertEquals(3, changes.size());
    }

    @Test
    public void itemUriReachesOnlyItsRow() {
        Uri players = GameContentProvider.getUri("player");
        resolver.insert(players, row("p1", "first"));
        Uri second = resolver.insert(players, row("p2", "second"));

        // The table has two rows, but the item URI counts only its own.
        assertEquals(1, count(second));
        assertEquals(1, resolver.update(second, row("p2", "changed"), null, null));
        // The caller's selection is added to the row's own condition, and p2 is not p1, so nothing
        // matches.
        assertEquals(0, resolver.update(second, row("p2", "again"), "oid = ?", new String[] {"p1"}));
        // Sorting by _id puts p1 first; its data is still "first", which shows that the item-URI
        // update touched only p2.
        try (Cursor cursor = resolver.query(players, new String[] {"data"}, null, null, "_id")) {
            assertTrue(cursor.moveToFirst());
            assertEquals("first", cursor.getString(0));
        }
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(1, count(players));
    }

    @Test
    public void bulkInsertStoresAllOrNoneOfABatch() {
        Uri achievements = GameContentProvider.getUri("achievements");
        assertEquals(3, resolver.bulkInsert(achievements,
                new ContentValues[] {row("a1", null), row("a2", null), row("a3", null)}));
        assertEquals(3, count(achievements));

        assertThrows(SQLiteConstraintException.class, () -> resolver.bulkInsert(achievements,
                new ContentValues[] {row("a4", null), row("a5", null), row("a4", null)}));
        assertEquals(3, count(achievements));
    }

    @Test
    public void typesAndUnknownUris() {
        // Only update URIs have a type; the plain table URI answers null.
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertNull(resolver.getType(GameContentProvider.getUri("player")));

        // A table name the provider does not serve makes both reads and writes throw.
        Uri unknown = GameContentProvider.getUri("unknown");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, row("x", null)));
    }

    @Test
    public void refusedInsertGivesEmptyUriAndFailedDeleteGivesZero() {
        Uri categories = GameContentProvider.getUri("categories");
        // A row without an oid is refused, and insert answers with Uri.EMPTY rather than null or
        // an exception.
        assertEquals(Uri.EMPTY, resolver.insert(categories, row(null, "no oid")));
        resolver.insert(categories, row("c1", null));
        // A selection naming a missing column gives 0 instead of an exception, and the existing
        // row stays.
        assertEquals(0, resolver.delete(categories, "no_such_column = 1", null));
        assertEquals(1, count(categories));
    }
}
