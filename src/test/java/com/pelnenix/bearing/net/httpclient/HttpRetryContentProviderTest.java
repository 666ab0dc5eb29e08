/*
 * Tests the provider whose URIs name an event and, optionally, one row. Rows inserted under one
 * event can be read, updated and deleted only through that event's URIs or their own row URI. A
 * URI with too few or too many path segments is refused with IllegalArgumentException.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The event is given only by the URI; the values carry just oid and data.
     */
    private Uri insert(String eventOid, String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return resolver.insert(HttpRetryContentProvider.getUri(eventOid).build(), values);
    }

    private List<String> read(Uri uri) {
        List<String> rows = new ArrayList<>();
        // Sorting by oid keeps the list order fixed, and each row reads as "oid=data".
        try (Cursor cursor = resolver.query(uri, new String[] {"oid", "data"}, null, null, "oid")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + "=" + cursor.getString(1));
            }
        }
        return rows;
    }

    @Test
    public void eachEventAndRowUriReachesItsOwnRowsOnly() {
        Uri first = insert("e1", "r1", "GET /a");
        insert("e1", "r2", "GET /b");
        insert("e2", "r3", "GET /c");
        // The returned URI is the event URI with the row's oid, r1, appended.
        assertEquals(HttpRetryContentProvider.getUri("e1").appendPath("r1").build(), first);

        Uri event1 = HttpRetryContentProvider.getUri("e1").build();
        Uri event2 = HttpRetryContentProvider.getUri("e2").build();
        assertEquals(List.of("r1=GET /a", "r2=GET /b"), read(event1));
        assertEquals(List.of("r3=GET /c"), read(event2));
        // A row URI reads only its own row, even though e1 holds two.
        assertEquals(List.of("r1=GET /a"), read(first));

        ContentValues changed = new ContentValues();
        changed.put("data", "POST /a");
        // Only data is set, so the oid r1 and its event stay as they were.
        assertEquals(1, resolver.update(first, changed, null, null));
        assertEquals(List.of("r1=POST /a", "r2=GET /b"), read(event1));
        // r1 belongs to e1, so the e2 URI with that selection matches no row and returns 0.
        assertEquals(0, resolver.update(event2, changed, "oid = ?", new String[] {"r1"}));

        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(List.of("r2=GET /b"), read(event1));
        // Deleting through r1's URI leaves e1's other row and all of e2's rows in place.
        assertEquals(List.of("r3=GET /c"), read(event2));
    }

    @Test
    public void otherUriShapesAreRefused() {
        // One path segment, with no event, is too few.
        Uri noEvent = Uri.parse("content://com.pelnenix.appdeAxtrhxQk.httpretry.provider/httpRetry");
        // Four segments is one more than a row URI has.
        Uri extraSegments = HttpRetryContentProvider.getUri("e1").appendPath("r1").appendPath("x").build();
        assertThrows(IllegalArgumentException.class, () -> resolver.query(noEvent, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(extraSegments, null, null));
    }
}
