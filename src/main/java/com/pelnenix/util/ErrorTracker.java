package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

/**
 * Tells which build is running, for error reports.
 */
public final class ErrorTracker {
    /**
     * The name of the application's meta-data that holds the build's sha.
     */
    public static final String BUILD_SHA_KEY = "com.pelnenix.bearing.BUILD_SHA";

    private ErrorTracker() {
    }

    /**
     * Returns the build's sha from the application's meta-data bundle, or null when there is none.
     */
    @Nullable
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. getString gives null when the key
            // is absent or its value is not a string.
            return info.metaData == null ? null : info.metaData.getString(BUILD_SHA_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this branch is not expected to run.
            return null;
        }
    }
}
