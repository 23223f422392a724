package me.calrolix.standard2;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.networking.CustomerUser;
import me.calrolix.standard2.networking.Provider;
import me.calrolix.standard2.utilities.CalrolixStandardApp;
import me.calrolix.stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app's jobs: the stand-in server at the address the app's settings name,
 * the main looper and the network run together, and the IntentServices the app starts.
 */
public final class AppHarness {

    private static final String RUNNING_SERVER_STOP = "calrolix.stubserver.stop";

    private static StubServer sServer;
    private static Runnable sStop;

    private AppHarness() {
    }

    public static CalrolixStandardApp app() {
        return (CalrolixStandardApp) RuntimeEnvironment.getApplication();
    }

    /**
     * The stand-in server, fresh from its seed. Tests of another Robolectric configuration run in
     * another sandbox with its own copy of this class: the one running is stopped (through a
     * system property, which the sandboxes share) before this one takes the port.
     */
    public static StubServer server() {
        Object running = System.getProperties().get(RUNNING_SERVER_STOP);
        if (sServer == null || running != sStop) {
            if (running instanceof Runnable) {
                ((Runnable) running).run();
            }
            sServer = StubServer.start(Uri.parse(app().getString(R.string.api_host)).getPort());
            sStop = sServer::stop;
            System.getProperties().put(RUNNING_SERVER_STOP, sStop);
        }
        sServer.reset();
        return sServer;
    }

    /**
     * As MainActivity gets there: the provider fetched at the splash, then the login through the
     * app's API, the user kept as after a login.
     */
    public static CustomerUser logIn(String phone, String password) {
        app().getAPI().getStandardProvider(new CalrolixAPI.Callback<Provider>() {
            @Override public void onSuccess(Provider provider, int code) { app().setProvider(provider); }
            @Override public void onFailure(int code, String message) { fail(message); }
            @Override public void onError(String message) { fail(message); }
        });
        waitFor(() -> app().getProvider() != null);
        AtomicReference<CustomerUser> user = new AtomicReference<>();
        app().getAPI().loginUser(phone, password, new CalrolixAPI.Callback<CustomerUser>() {
            @Override public void onSuccess(CustomerUser u, int code) { user.set(u); }
            @Override public void onFailure(int code, String message) { fail(message); }
            @Override public void onError(String message) { fail(message); }
        });
        waitFor(() -> user.get() != null);
        app().setCustomerUser(user.get());
        return user.get();
    }

    /** Stops the stand-in, so the app's requests fail as with no network, until the next server(). */
    public static void serverDown() {
        sServer.stop();
        sServer = null;
        System.getProperties().remove(RUNNING_SERVER_STOP);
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
