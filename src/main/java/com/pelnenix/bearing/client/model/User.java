/*
 * A lazily created singleton that holds no state of its own: each getter reads the default
 * SharedPreferences through ApplicationDelegate.getContext(), so these calls only work after
 * ApplicationDelegate.onCreate has stored the context, and they always show the latest values that
 * sign-in saved.
 */
package com.pelnenix.bearing.client.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Singleton
 * The signed-in user. Sign-in keeps the user's e-mail and admin flag in the default
 * SharedPreferences under EMAIL_KEY and ADMIN_AT_APP_LEVEL_KEY.
 */
public class User {
    public static final String EMAIL_KEY = "user_email";
    public static final String ADMIN_AT_APP_LEVEL_KEY = "user_admin_at_app_level";

    private static User instance;

    public static User getInstance() {
        if( instance == null ) {
            instance = new User();
        }
        return instance;
    }

    public boolean isAdminAtAppLevel() {
        // A user who has never signed in has no key stored here, so this reads false rather than
        // failing.
        return preferences().getBoolean(ADMIN_AT_APP_LEVEL_KEY, false);
    }

    @Nullable
    public String getDisplayEmail() {
        return preferences().getString(EMAIL_KEY, null);
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }
}
