package me.calrolix.standard2;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.calrolix.standard2.utilities.CalrolixStandardApp;
import me.calrolix.stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app's jobs: the stand-in server at the address the app's settings name,
 * the main looper and the network run together, and the IntentServices the app starts.
 */
public final class AppHarness {

    private static StubServer sServer;

    private AppHarness() {
    }

    public static CalrolixStandardApp app() {
        return (CalrolixStandardApp) RuntimeEnvironment.getApplication();
    }

    /** The stand-in server, fresh from its seed. */
    public static StubServer server() {
        if (sServer == null) {
            sServer = StubServer.start(Uri.parse(app().getString(R.string.api_host)).getPort());
        }
        sServer.reset();
        return sServer;
    }

    /** Stops the stand-in, so the app's requests fail as with no network, until the next server(). */
    public static void serverDown() {
        sServer.stop();
        sServer = null;
    }

    /** Runs the main looper, its timers and the started services until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("The app did not get there in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each IntentService the app asked for, as the platform would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> service =
                        (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
