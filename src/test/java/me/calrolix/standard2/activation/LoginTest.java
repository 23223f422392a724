/*
 * Robolectric tests of the password path through MainActivity: a plain login, a rejected password,
 * an expired session, and the forgot-password flow from the request to the new password. Each test
 * first calls AppHarness.server(), and some keep the returned StubServer to read its outbox or
 * stored users. The reset tests use askForReset, then resetLink, then setNewPassword. The link is
 * taken from the last message in the outbox and is opened either as a VIEW intent or through its
 * token typed as a password.
 */
package me.calrolix.standard2.activation;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.dialogs.ResetAccountDialog;
import me.calrolix.standard2.dialogs.UtilityDialog;
import me.calrolix.standard2.fragments.activation.CreateAccountFragment;
import me.calrolix.standard2.fragments.activation.ForgotPasswordFragment;
import me.calrolix.standard2.fragments.activation.InitialChoiceFragment;
import me.calrolix.standard2.fragments.activation.LoginFragment;
import me.calrolix.standard2.utilities.SharedPrefManager;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static me.calrolix.standard2.activation.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Plain login and its failures, the expired session, and the password reset. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The phone number used for every login and reset here; the test at 208 types it one digit
     * short.
     */
    private static final String DANA = "5551230001";

    @Test
    public void plainLoginGoesToTheClaimsListAndIsRemembered() {
        AppHarness.server();
        Intent home = logInFromStart(launcher(), DANA, "dana-pass1");

        // The home intent starts a new task and clears the old one, so back cannot return to the
        // login screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertEquals(DANA, SharedPrefManager.getPrefsRememberLogin());
        assertEquals(DANA, app().getLoggedInUser().phone);
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorInTheHeader() {
        AppHarness.server();
        MainActivity activity = startAtChoice();
        LoginFragment login = openLogin(activity);
        // Nine digits: the assertion that follows requires the login button to stay disabled for
        // this number.
        type(activity, R.id.actualPhoneInput, "555123000");
        type(activity, R.id.loginPassword, "dana-pass1");
        assertFalse(login.getView().findViewById(R.id.loginButton).isEnabled());

        // logIn retypes the full number, so the button is enabled and only the password is wrong.
        logIn(activity, DANA, "not-her-pass");

        waitFor(() -> "Incorrect phone number or password.".equals(text(login.getView(), R.id.loginHeaderText)));
        // A rejected login must leave no user logged in.
        assertNull(app().getLoggedInUser());
    }

    @Test
    public void expiredSessionShowsThePopupWhoseButtonLogsOutAndReturnsToTheStart() {
        AppHarness.server();
        logInFromStart(launcher(), DANA, "dana-pass1");
        // A second call to AppHarness.server() while logged in; the code entry that follows is
        // expected to meet an expired session.
        AppHarness.server();
        // Enters a code from Home's new-inspection intent, which opens the code screen for a
        // logged-in user.
        enterCode(start(fromHome()), "T4RZ9B");

        assertEquals("Session expired", text(dialog(UtilityDialog.class).getWindow().getDecorView(), R.id.phoneDialogTopText));
        // The popup's top button logs out and restarts MainActivity in a cleared task, as the
        // asserts that follow check.
        tapInDialog(UtilityDialog.class, R.id.modal_top_button);

        assertNull(app().getLoggedInUser());
        Intent restart = nextStarted();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        waitForTop(start(restart), InitialChoiceFragment.class);
    }

    /** Forgot password from the login screen: confirms the phone and sends the request. */
    private static void askForReset(MainActivity activity) {
        // openLogin taps the choice screen's login button, so the activity must be showing the
        // choice screen.
        tap(openLogin(activity).getView(), R.id.loginForgotButton);
        ForgotPasswordFragment forgot = waitForTop(activity, ForgotPasswordFragment.class);
        type(activity, R.id.resetActualPhoneField, DANA);
        tap(forgot.getView(), R.id.resetPasswordSubmitButton);
        // Confirms the phone number in the dialog, which sends the reset request.
        tapInDialog(ResetAccountDialog.class, R.id.resetModalOKButton);
    }

    /** The reset link of the last SMS, which must be one to Dana. */
    private static String resetLink(StubServer server) {
        List<String> outbox = server.outbox();
        // Reads the last entry; an empty outbox makes get(-1) throw IndexOutOfBoundsException.
        String sms = outbox.get(outbox.size() - 1);
        // The message itself is the assertion text, so a failure shows what was sent.
        assertTrue(sms, sms.startsWith("SMS to " + DANA) && sms.contains("/reset_password?token="));
        // Keeps everything from the first "http": for a message "… http…/reset_password?token=T"
        // the result is the link ending in token=T.
        return sms.substring(sms.indexOf("http"));
    }

    /** On the reset screen: enters the new password, saves it, and checks the user ends up logged in. */
    private static void setNewPassword(StubServer server, MainActivity activity) {
        // The reset screen reuses CreateAccountFragment; only its subheader marks it as a reset.
        CreateAccountFragment reset = waitForTop(activity, CreateAccountFragment.class);
        assertEquals("Reset your password", text(reset.getView(), R.id.createAccountSubHeader));
        type(activity, R.id.passwordInput, "dana-new-pass");
        tap(reset.getView(), R.id.nextButtonCreateAccount);

        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Reads the stored password from the stub server to prove the change reached it.
        assertEquals("dana-new-pass", server.user(DANA).get("password"));
        assertEquals(DANA, app().getLoggedInUser().phone);
    }

    @Test
    public void forgotPasswordSendsTheLinkWhichResetsThePasswordAndLogsIn() {
        StubServer server = AppHarness.server();
        MainActivity activity = startAtChoice();
        askForReset(activity);
        // After the request the app returns to the choice screen.
        waitForTop(activity, InitialChoiceFragment.class);

        // Opens the link in a new MainActivity as a VIEW intent, as a tap in the SMS would.
        setNewPassword(server, start(new Intent(Intent.ACTION_VIEW, Uri.parse(resetLink(server)))));
    }

    @Test
    public void loginWithTheResetTokenAsksForANewPassword() {
        StubServer server = AppHarness.server();
        MainActivity activity = startAtChoice();
        askForReset(activity);
        waitForTop(activity, InitialChoiceFragment.class);
        // Extracts only the token query parameter from the link.
        String token = Uri.parse(resetLink(server)).getQueryParameter("token");

        openLogin(activity);
        // Typing the token as the password must lead to the reset screen instead of a login.
        logIn(activity, DANA, token);
        setNewPassword(server, activity);
    }

    @Test
    public void retryAfterANetworkErrorSendsTheResetRequestAgain() {
        AppHarness.server();
        MainActivity activity = startAtChoice();
        // The request is made while the server is down, so a UtilityDialog reports the failure.
        AppHarness.serverDown();
        askForReset(activity);
        dialog(UtilityDialog.class);

        // A working server is set up before Retry is tapped, so the retried request is served.
        StubServer server = AppHarness.server();
        tapInDialog(UtilityDialog.class, R.id.modal_top_button);

        waitForTop(activity, InitialChoiceFragment.class);
        // resetLink asserts that the new server's last message is the reset SMS, proving the retry
        // sent the request again.
        resetLink(server);
    }
}
