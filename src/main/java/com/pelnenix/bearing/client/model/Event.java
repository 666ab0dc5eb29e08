package com.pelnenix.bearing.client.model;

import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The event that the user has selected. The part of the app that selects an event keeps its oid
 * in the default SharedPreferences under SELECTED_EVENT_OID_KEY.
 */
public class Event {
    public static final String SELECTED_EVENT_OID_KEY = "selected_event_oid";

    /**
     * Returns the selected event's oid, or null when no event is selected.
     */
    @Nullable
    public static String getSelectedEventOid() {
        // Read on every call, so a change shows at once. Needs the context that
        // ApplicationDelegate.onCreate sets.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext())
                .getString(SELECTED_EVENT_OID_KEY, null);
    }
}
