/*
 * Drives the activation code screen through the app, using the Screens helpers, against the
 * StubServer reset by AppHarness.server() at the start of each test. The seeded codes lead to
 * different outcomes. BBBBBB is unknown. K7MQ2X creates an account on assignment 101. T4RZ9B logs
 * in an existing account on assignment 102. P8WN3D opens the photo sets of assignment 103. Each
 * test ends by checking the intent the app started, the app's current assignment or the server's
 * stored data.
 */
package me.calrolix.standard2.activation;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.activities.PhotoSetActivity;
import me.calrolix.standard2.activities.VinActivity;
import me.calrolix.standard2.activities.WebViewActivity;
import me.calrolix.standard2.fragments.activation.CodeInputFragment;
import me.calrolix.standard2.fragments.activation.CreateAccountFragment;
import me.calrolix.standard2.fragments.activation.ExistingAccountFragment;
import me.calrolix.standard2.fragments.activation.UpdateRequestFragment;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static me.calrolix.standard2.activation.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The code screen and where each code leads: account creation, an existing account's login, linking. */
@RunWith(RobolectricTestRunner.class)
public class CodeEntryTest {

    @Test
    public void codeOutsideTheAlphabetIsNotTakenAndAnUnknownCodeShowsTheErrorAndIsLogged() {
        StubServer server = AppHarness.server();
        MainActivity activity = codeScreen();
        CodeInputFragment screen = waitForTop(activity, CodeInputFragment.class);
        // The whole six-character input is refused, so the field stays empty and submit stays
        // disabled.
        type(activity, R.id.codeInputEditText, "K7MQ2A");
        assertEquals("", text(screen.getView(), R.id.codeInputEditText));
        assertFalse(screen.getView().findViewById(R.id.activationSubmitButton).isEnabled());

        // BBBBBB is accepted by the field but unknown to the server, which leads to the error text
        // below.
        enterCode(activity, "BBBBBB");
        waitFor(() -> screen.getView().findViewById(R.id.codeInputErrorText).getVisibility() == View.VISIBLE);

        assertEquals("That code did not work", text(screen.getView(), R.id.headerText));
        // The warning log is sent asynchronously, so the test waits until the server has recorded
        // one with these tag and details values.
        waitFor(() -> server.userLogs().stream().anyMatch(l -> "validation_warning".equals(l.get("user_log[log_tag]"))
                && "code_entry".equals(l.get("user_log[log_details]"))));
    }

    @Test
    public void newOwnersCodeCreatesTheAccountThenAsksForUpdatesThenOpensVin() {
        StubServer server = AppHarness.server();
        MainActivity activity = codeScreen();
        enterCode(activity, "K7MQ2X");
        CreateAccountFragment create = waitForTop(activity, CreateAccountFragment.class);
        // The provider's client_application_strings replace the app's text of the same name.
        assertEquals("Welcome to Calrolix Stub Insurance, Jordan Lee", text(create.getView(), R.id.createAccountHeader));

        // A short password keeps Next disabled and the terms row invisible.
        type(activity, R.id.passwordInput, "short");
        assertFalse(create.getView().findViewById(R.id.nextButtonCreateAccount).isEnabled());
        assertEquals(View.INVISIBLE, create.getView().findViewById(R.id.createAccountToCLayout).getVisibility());
        // Twenty-two characters are typed and twenty kept: the field cuts jordan-pass-1234567890
        // to jordan-pass-12345678.
        type(activity, R.id.passwordInput, "jordan-pass-1234567890");
        assertEquals("jordan-pass-12345678", text(create.getView(), R.id.passwordInput));
        tap(create.getView(), R.id.createAccountToCLayout);
        // Tapping the terms row starts WebViewActivity with the provider's terms URL rather than
        // changing fragment.
        Intent terms = nextStarted();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("http://localhost:8765/terms/calrolixstub", terms.getStringExtra(WebViewActivity.EXTRA_URL));

        tap(create.getView(), R.id.nextButtonCreateAccount);
        UpdateRequestFragment updates = waitForTop(activity, UpdateRequestFragment.class);
        // The server stored the 20-character value, so the cut text is what was sent.
        assertEquals("jordan-pass-12345678", server.user("5559870001").get("password"));
        assertEquals(101, app().getCurrentAssignment().id);
        // Back on the updates screen starts the home screen instead of returning to account
        // creation.
        activity.onBackPressed();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));

        tap(updates.getView(), R.id.updatesYesButton);
        Intent vin = nextStarted();
        assertEquals(VinActivity.class.getName(), vin.getComponent().getClassName());
        // The default passed is true, so false here shows the extra was actually set.
        assertFalse(vin.getBooleanExtra("EXTRA_HOME_ACTIVATION_FLAG", true));
        assertTrue(app().getLoggedInUser().send_push_notification);
    }

    /** Enters the code, then the existing account's password; returns what the login leads to. */
    private static Intent existingAccountLogin(String code) {
        // Shared by the two existing-account tests: same password, different code, different
        // destination.
        MainActivity activity = codeScreen();
        enterCode(activity, code);
        ExistingAccountFragment existing = waitForTop(activity, ExistingAccountFragment.class);
        type(activity, R.id.existingAccountPassword, "dana-pass1");
        tap(existing.getView(), R.id.existingLoginButton);
        return nextStarted();
    }

    @Test
    public void existingAccountsCodeLeadsToItsLoginThenToVin() {
        AppHarness.server();
        Intent next = existingAccountLogin("T4RZ9B");

        assertEquals(VinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, app().getCurrentAssignment().id);
        assertEquals("5551230001", app().getLoggedInUser().phone);
    }

    @Test
    public void codeOfAnAssignmentAwaitingPhotosLeadsToThePhotoSets() {
        AppHarness.server();
        Intent next = existingAccountLogin("P8WN3D");

        assertEquals(PhotoSetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(103, ((Assignment) next.getParcelableExtra("photo_set_activity_assignment")).id);
    }

    @Test
    public void loggedInOwnersCodeFromHomeLinksTheAssignmentAndReturns() {
        AppHarness.server();
        // The user is logged in first; the code screen is then opened in the from-home mode
        // returned by fromHome.
        logInFromStart(launcher(), "5551230001", "dana-pass1");
        MainActivity activity = start(fromHome());

        enterCode(activity, "T4RZ9B");
        // From home, a known code does not move on to another screen; the activity finishes and
        // returns RESULT_OK to its caller.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(102, app().getCurrentAssignment().id);
    }
}
