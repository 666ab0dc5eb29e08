/*
 * Drives CrashReporter through the handler that ApplicationDelegate installs at startup. Each
 * crash writes crash_report.txt in the files directory, with header lines and the stack trace; an
 * event line is added only once an event is selected. sendCrashReportViaEmail starts a chooser
 * around a send intent that attaches the report through the file provider and addresses support
 * or, for a signed-in admin, the admin's own e-mail. When no e-mail app is available, it shows a
 * toast instead.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * getInstance gives one shared reporter for the whole process.
     */
    private final CrashReporter reporter = CrashReporter.getInstance();

    /**
     * Calls the default handler directly on the test thread, as a crash would, then reads the
     * saved report as UTF-8.
     */
    private String crashAtStart() throws IOException {
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        return new String(Files.readAllBytes(new File(application.getFilesDir(), "crash_report.txt").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void handlerSetAtStartSavesTheReport() throws IOException {
        // Each test's new application starts with no report file.
        assertFalse(reporter.crashReportExists());
        String report = crashAtStart();
        assertTrue(reporter.crashReportExists());
        assertTrue(report.startsWith("CC App Crash Date: "));
        // These header lines appear together, in this order, with these values in the test build.
        assertTrue(report.contains("CC App Oid: bearing\nCC Build Environment: development\n"
                + "CC Build Sha: local-build\nCC Release Version: 1.0\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        // With no event selected, the event line is left out.
        assertFalse(report.contains("CC Event Oid"));

        // commit writes the preference at once, so the next crash sees the selected event.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(Event.SELECTED_EVENT_OID_KEY, "event-7").commit();
        // The event line comes right after the version line.
        assertTrue(crashAtStart().contains("CC Release Version: 1.0\nCC Event Oid: event-7\n"));
    }

    private Intent sentEmail() {
        reporter.sendCrashReportViaEmail();
        // The chooser, not the send intent, is what gets started; the send intent sits inside it
        // as EXTRA_INTENT.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Started from the application context, the chooser itself needs a new task.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void emailCarriesTheReportToSupportOrToAnAdmin() throws IOException {
        String report = crashAtStart();
        Intent email = sentEmail();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Bearing crash report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please find attached the crash report of Bearing.", email.getStringExtra(Intent.EXTRA_TEXT));
        // Without an admin user, the mail goes to the support address.
        assertArrayEquals(new String[] {"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment goes through the file provider's authority under the files path.
        assertEquals("content://com.pelnenix.appdeAxtrhxQk.file.provider/files/crash_report.txt", stream.toString());
        try (InputStream in = application.getContentResolver().openInputStream(stream)) {
            // Reading through the provider gives back exactly the report that the crash saved.
            assertEquals(report, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(User.EMAIL_KEY, "admin@example.org")
                .putBoolean(User.ADMIN_AT_APP_LEVEL_KEY, true).commit();
        // Once the stored user is an admin with an e-mail, that address replaces support as the
        // recipient.
        assertArrayEquals(new String[] {"admin@example.org"}, sentEmail().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void withNoEmailAppAToastShows() {
        // This makes starting an activity that nothing can handle fail, so the reporter shows a
        // toast instead of the chooser.
        shadowOf(application).checkActivities(true);
        reporter.sendCrashReportViaEmail();
        assertEquals("No e-mail app is installed.", ShadowToast.getTextOfLatestToast());
    }
}
