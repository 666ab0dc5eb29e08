/*
 * Writes a message to Android's log at error level under the caller's tag.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger.
 */
public final class CCLogger {
    private CCLogger() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
