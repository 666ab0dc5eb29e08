/*
 * Starts the application that Robolectric builds from the manifest, then checks two things:
 * ApplicationDelegate.onCreate has run and stored the context, and each of the three declared
 * authorities resolves to the expected provider class.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderClient;

import androidx.core.content.FileProvider;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDelegateTest {
    @Test
    public void appStartsFromItsManifestWithItsThreeProviders() {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof ApplicationDelegate);
        // Holds only if onCreate stored the application's context, which Robolectric gives as the
        // application object itself.
        assertSame(application, ApplicationDelegate.getContext());

        assertProvider(application, "com.pelnenix.appdeAxtrhxQk.game.provider", GameContentProvider.class);
        assertProvider(application, "com.pelnenix.appdeAxtrhxQk.httpretry.provider", HttpRetryContentProvider.class);
        assertProvider(application, "com.pelnenix.appdeAxtrhxQk.file.provider", FileProvider.class);
    }

    private static void assertProvider(Application application, String authority, Class<?> providerClass) {
        // acquireContentProviderClient returns null for an authority that no provider declares, so
        // a wrong authority fails here with an exception rather than at the equality check.
        try (ContentProviderClient client = application.getContentResolver().acquireContentProviderClient(authority)) {
            assertEquals(providerClass, client.getLocalContentProvider().getClass());
        }
    }
}
