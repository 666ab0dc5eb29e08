/*
 * Keeps one crash report file in the app's files directory and can email it. The single lazily
 * created instance overwrites that file on each save with a header of build and event details
 * followed by the stack trace. crashReportExists checks the same file, and sendCrashReportViaEmail
 * attaches it through a FileProvider URI when present.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Singleton
 * To capture the crash reports
 */
public class CrashReporter {
    /**
     * Singleton
     */
    private static CrashReporter instance;

    public static CrashReporter getInstance() {
        // singleton
        if( instance == null ) {
            // Created on the first call and reused afterwards.
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Saves a crash report for the given throwable to disk.  This report will be available to be
     * recalled later.
     */
    public void saveCrashReportToFile(Throwable ex) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        // Both the formatter and the calendar use UTC, so the timestamp and its "z" zone suffix do
        // not depend on the device's time zone.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        format.setTimeZone(utc);
        String date = format.format(Calendar.getInstance(utc).getTime());

        String dateLine = "CC App Crash Date: " + date;
        String appOidLine = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String environmentLine = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildShaLine = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersionLine = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        // Always built, but written only when the selected event oid is non-empty (see the check
        // below).
        String eventOidLine = "CC Event Oid: " + Event.getSelectedEventOid();

        File crash_report_file = getCrashFile();
        // Deleting first keeps only the latest crash; an earlier report is lost.
        if( crash_report_file.exists() ) {
            crash_report_file.delete();
        }

        // Missing parent directories are created so that createNewFile does not fail on them.
        if( crash_report_file.getParentFile() != null &&
                !crash_report_file.getParentFile().exists() ) {
            crash_report_file.getParentFile().mkdirs();
        }

        // An IOException from creating or opening the file is swallowed, so the caller never
        // learns that the report was not written.
        try {
            crash_report_file.createNewFile();
            PrintWriter crashWriter = new PrintWriter(crash_report_file);
            crashWriter.println(dateLine);
            crashWriter.println(appOidLine);
            crashWriter.println(environmentLine);
            crashWriter.println(buildShaLine);
            crashWriter.println(releaseVersionLine);
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                crashWriter.println(eventOidLine);
            }
            // println adds its own line break after the two in the string, leaving blank lines
            // between the header and the stack trace.
            crashWriter.println("\n\n");
            ex.printStackTrace(crashWriter);
            crashWriter.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Are saved crash reports available to be recalled?
     */
    public boolean crashReportExists() {
        // True while a report written by saveCrashReportToFile is still on disk.
        return getCrashFile().exists();
    }

    /**
     * Returns the crash report file on disk.
     */
    @NonNull
    private File getCrashFile() {
        // The same path is used for saving, the existence check and the email attachment.
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getEmailRecipient()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        intent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the app that handles the send read the attached content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File crash = getCrashFile();
        // With no saved report, the email still goes out with its subject and body but no
        // attachment.
        if (crash.exists()) {
            // Only expose one URI and grant it as read only
            Uri attachmentUri =
                    FileProvider.getUriForFile(context, "com.pelnenix.appdeAxtrhxQk.file.provider", crash);
            // getUriForFile throws IllegalArgumentException if the authority's configured paths do
            // not cover this file.
            intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
        }

        try {
            // The chooser is the intent actually started, so it needs NEW_TASK as well, because
            // the context may not be an activity.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.universal_action_chooser))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // When no app can handle the send, a short toast is shown instead.
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient() {
        // App-level admins get the report at their own display email; everyone else sends it to
        // the fixed support address.
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        } else {
            return "support@example.com";
        }
    }

    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        // The subject and body are both string resources formatted with the app's display name.
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}
