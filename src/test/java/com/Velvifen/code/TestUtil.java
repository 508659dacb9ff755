/*
 * Lets each test choose the catalog the server replacement serves, and points the app at it
 * through Session.encodedServer. It also waits on the app with a bounded loop that drains the main
 * looper, in place of fixed sleeps. startServer has to run before an activity is built, so the
 * address is in Session when the activity reads it.
 */
package com.Velvifen.code;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.Velvifen.data.Session;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import provider.ProviderServer;

/** Shared by the tests and the start: the server replacement, and waiting for the app. */
class TestUtil {
    /** Starts the server replacement (on catalogJson when given) and points the app at it. */
    static ProviderServer startServer(String catalogJson) throws Exception {
        ProviderServer server;
        if (catalogJson == null) {
            server = new ProviderServer();
        } else {
            // A custom catalog goes through a temporary file, since the server here is built from
            // a path.
            Path file = Files.createTempFile("catalog", ".json");
            Files.write(file, catalogJson.getBytes("UTF-8"));
            server = new ProviderServer(file);
        }
        Session.encodedServer = server.encodedUrl();
        return server;
    }

    /** Runs the main looper until done holds; background tasks post their results there. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of one drain and a 10 ms sleep, about 10 s; the final assert then
        // fails the test if done still does not hold.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
