/*
 * Robolectric tests of how MainActivity starts and moves between screens: the launcher, a second
 * launcher start, push extras, a rotation, an activation link, a deferred code, the help button
 * and the back button. Push starts are modelled as launcher intents with a "google.message_id"
 * extra and an optional "assignment_id". The application's notified assignment id then records
 * what was pushed, and reads -1 when there is nothing pending. Screens are reached through the
 * Screens helpers and confirmed by waiting for the expected fragment in the welcomeFragment
 * container.
 */
package me.calrolix.standard2.activation;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.dialogs.UtilityDialog;
import me.calrolix.standard2.fragments.activation.CodeInputFragment;
import me.calrolix.standard2.fragments.activation.CreateAccountFragment;
import me.calrolix.standard2.fragments.activation.ForgotPasswordFragment;
import me.calrolix.standard2.fragments.activation.InitialChoiceFragment;
import me.calrolix.standard2.fragments.activation.LoginFragment;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static me.calrolix.standard2.activation.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting MainActivity: launcher, links, push taps, and the header's help and back buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartShowsTheChoice() {
        AppHarness.server();
        MainActivity activity = startAtChoice();

        // The choice screen is the first screen, so its back button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.backButton).getVisibility());
    }

    @Test
    public void secondLauncherStartOnARunningTaskFinishesButHandsOnThePushedAssignment() {
        AppHarness.server();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class,
                launcher().putExtra("google.message_id", "m1").putExtra("assignment_id", "104"));
        // Set before create so that onCreate sees an activity that is not the task root.
        shadowOf(second.get()).setIsTaskRoot(false);
        // Only create is run, not setup, because the activity is expected to finish at once.
        MainActivity activity = second.create().get();

        assertTrue(activity.isFinishing());
        // No welcomeFragment container exists, which shows no layout was set before finishing.
        assertNull(activity.findViewById(R.id.welcomeFragment));
        // The "104" string extra is recorded as the int 104 even though the activity finished.
        assertEquals(104, app().getNotifiedAssignmentId());
    }

    @Test
    public void pushTapOpensTheNotifiedAssignmentAfterLogin() {
        AppHarness.server();
        Intent home = logInFromStart(launcher().putExtra("google.message_id", "m1").putExtra("assignment_id", "104"),
                "5551230001", "dana-pass1");
        // Starts Home with the intent that the login produced.
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        // The id going back to -1 shows that Home took the pending assignment.
        waitFor(() -> app().getNotifiedAssignmentId() == -1);

        assertEquals(104, app().getCurrentAssignment().id);
    }

    @Test
    public void pushTapWithoutAnAssignmentIdStartsAtTheChoice() {
        AppHarness.server();
        waitForTop(start(launcher().putExtra("google.message_id", "m1")), InitialChoiceFragment.class);

        assertEquals(-1, app().getNotifiedAssignmentId());
    }

    @Test
    public void rotationKeepsTheLoginScreen() {
        AppHarness.server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        waitForTop(controller.get(), InitialChoiceFragment.class);
        openLogin(controller.get());

        // Recreates the activity as a configuration change would; the controller is kept for this.
        controller.recreate();
        waitFor(() -> true);
        // Checked without waiting: the login screen must already be restored.
        assertTrue(top(controller.get()) instanceof LoginFragment);
        // Back after the recreate must still return to the choice screen, so the back stack
        // survived.
        controller.get().onBackPressed();
        waitForTop(controller.get(), InitialChoiceFragment.class);
    }

    @Test
    public void activationLinkOpensTheCodeScreenFilledAndSubmitsOnOk() {
        AppHarness.server();
        // Link "activate?code=K7MQ2X" builds a URL on the api_host string resource.
        MainActivity activity = start(link("activate?code=K7MQ2X"));
        CodeInputFragment code = waitForTop(activity, CodeInputFragment.class);

        // The code is spread over six fields, one letter each: K in the first, X in the sixth.
        assertEquals("K", text(code.getView(), R.id.code1));
        assertEquals("X", text(code.getView(), R.id.code6));
        // Pressing the alert's positive button submits the filled code, which leads on to account
        // creation.
        dialog(android.app.AlertDialog.class).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitForTop(activity, CreateAccountFragment.class);
    }

    @Test
    public void deferredCodeOfAFirstInstallOpensTheCodeScreenFilled() {
        // The deferred code is recorded before the launch, so a plain launcher start opens the
        // code screen with it.
        AppHarness.server().recordDeferredActivationCode("T4RZ9B");
        MainActivity activity = start(launcher());
        CodeInputFragment code = waitForTop(activity, CodeInputFragment.class);

        assertEquals("T4RZ9B", text(code.getView(), R.id.codeInputEditText));
        // A filled code enables submit without any typing.
        assertTrue(code.getView().findViewById(R.id.activationSubmitButton).isEnabled());
    }

    @Test
    public void helpButtonDialsTheProviderAndLogsTheFlow() {
        StubServer server = AppHarness.server();
        MainActivity activity = codeScreen();

        tap(activity, R.id.phoneButton);
        // The help dialog's top button goes on to dialing.
        tapInDialog(UtilityDialog.class, R.id.modal_top_button);

        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:8005550100"), dial.getData());
        // Waits because the log reaches the stub server after the dial; the details name the
        // screen's flow, "new_inspection" for the code screen.
        waitFor(() -> server.userLogs().stream().anyMatch(l -> "call_help_clicked".equals(l.get("user_log[log_tag]"))
                && "new_inspection".equals(l.get("user_log[log_details]"))));
    }

    @Test
    public void backLeavesEachScreenForTheOneBefore() {
        AppHarness.server();
        MainActivity activity = codeScreen();
        tap(activity, R.id.backButton);
        waitForTop(activity, InitialChoiceFragment.class);
        // Back on the choice screen, the back button is hidden again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.backButton).getVisibility());

        tap(openLogin(activity).getView(), R.id.loginForgotButton);
        waitForTop(activity, ForgotPasswordFragment.class);
        tap(activity, R.id.backButton);
        waitForTop(activity, LoginFragment.class);
        // The login screen shows the back button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backButton).getVisibility());
        // The system back behaves like the header button here.
        activity.onBackPressed();
        waitForTop(activity, InitialChoiceFragment.class);

        MainActivity fromHome = start(fromHome());
        waitForTop(fromHome, CodeInputFragment.class);
        tap(fromHome, R.id.backButton);
        // Opened from Home, back finishes MainActivity instead of showing the choice screen.
        assertTrue(fromHome.isFinishing());
    }
}
