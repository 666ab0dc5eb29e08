package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The app's Application class. Keeps the application context for the parts of the app that have
 * none of their own, and registers the crash reporter.
 */
public class ApplicationDelegate extends Application {
    /**
     * Null until onCreate runs, so anything that reads it earlier gets null.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Save a report of any uncaught crash, then hand the crash on to the handler set before.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            // The report is saved before the previous handler runs, because that handler may end
            // the process.
            CrashReporter.getInstance().saveCrashReportToFile(ex);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        });
    }
}
