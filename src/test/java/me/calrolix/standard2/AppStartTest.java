/*
 * Starts the app under Robolectric against the StubServer reset by AppHarness. One test follows
 * the launcher from the splash fragment to the initial choice once the provider has been fetched.
 * The other checks that a user log sent through the app's event queue reaches the server as form
 * fields.
 */
package me.calrolix.standard2;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import me.calrolix.eventqueue.BaseEvent;
import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.fragments.activation.InitialChoiceFragment;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsSplashThenFetchesProviderThenInitialChoice() {
        // server() resets the seed, so the provider name asserted below is known.
        AppHarness.server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertEquals("SplashFragment", activity.getSupportFragmentManager()
                .findFragmentById(R.id.welcomeFragment).getClass().getSimpleName());

        // The splash fragment is replaced only after the provider request returns, which needs the
        // looper and network run by waitFor.
        waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.welcomeFragment) instanceof InitialChoiceFragment);

        assertEquals("Calrolix Stub Insurance", app().getProvider().name);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initNewInspectionButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initLoginButton).getVisibility());
    }

    @Test
    public void userLogReachesTheServerThroughTheEventQueue() {
        StubServer server = AppHarness.server();

        app().snapInfo(BaseEvent.DefaultLogTag.USER_ENTRY_FLOW, "start_test");
        // The log is sent asynchronously; the condition polls the server's recorded logs until one
        // arrives.
        waitFor(() -> !server.userLogs().isEmpty());

        Map<String, String> log = server.userLogs().get(0);
        // The enum tag USER_ENTRY_FLOW arrives as the lower-case user_entry_flow, in fields named
        // user_log[...].
        assertEquals("user_entry_flow", log.get("user_log[log_tag]"));
        assertEquals("start_test", log.get("user_log[log_details]"));
        assertTrue(log.get("user_log[device_token]").length() > 0);
    }
}
