/*
 * Binds the inherited event-based provider to the http_retry table, keyed by its oid column, and
 * builds an event's URI through the inherited getUri with this provider's authority and httpRetry
 * path.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {
    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }

    public static Uri.Builder getUri(@NonNull String eventOid) {
        return getUri("com.pelnenix.appdeAxtrhxQk.httpretry.provider", eventOid, "httpRetry");
    }
}
