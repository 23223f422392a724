/*
 * Robolectric tests of emailing an estimate from HomeActivity through EmailEstimateActivity, whose
 * fragments run from recipient options to address entry to success. openEmail taps the estimate's
 * email button, takes the started activity through EstimateScreens.next and waits for the options,
 * and choose taps a recipient button and waits for the entry screen. Sends are triggered with the
 * keyboard's Done action, and tests compare the StubServer outbox, either by its last message or
 * by its size taken before the flow. The tests also check how each exit finishes the activity and,
 * for "email another", what Home starts next.
 */
package me.calrolix.standard2.estimate;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.EmailEstimateActivity;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.fragments.emailEstimate.EmailEntryFragment;
import me.calrolix.standard2.fragments.emailEstimate.EmailOptionFragment;
import me.calrolix.standard2.fragments.emailEstimate.EmailSuccessFragment;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.waitFor;
import static me.calrolix.standard2.estimate.EstimateScreens.text;
import static me.calrolix.standard2.estimate.EstimateScreens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from EstimateScreens.estimate(), which returns the HomeActivity whose email
 * button opens the flow.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailEstimateTest {

    @Test
    public void emailToYourselfGoesToYourAddressAndShowsSuccess() {
        StubServer server = AppHarness.server();
        EmailEstimateActivity email = openEmail(EstimateScreens.estimate());

        choose(email, R.id.emailSelfButton);
        EditText address = email.findViewById(R.id.emailEntryEditText);
        // The self choice fills in the account's address, so Done sends without typing.
        assertEquals("dana@example.com", address.getText().toString());
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);

        waitFor(() -> top(email) instanceof EmailSuccessFragment);
        assertEquals("dana@example.com", text(email, R.id.success_email_label));
        // The newest outbox entry must be the estimate email for claim CLM-1005 to that address.
        assertTrue(server.outbox().get(server.outbox().size() - 1)
                .startsWith("EMAIL to dana@example.com: Your estimate for claim CLM-1005"));
        email.findViewById(R.id.success_done_button).performClick();
        assertTrue(email.isFinishing());
        // Done on success finishes with RESULT_CANCELED, so Home gets no request to send another.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(email).getResultCode());
    }

    @Test
    public void shopAndOtherAddressesAreCheckedBeforeSending() {
        StubServer server = AppHarness.server();
        EmailEstimateActivity email = openEmail(EstimateScreens.estimate());
        // The outbox size before any send, used to prove that the invalid address sends nothing
        // and to find the first new message.
        int sent = server.outbox().size();

        choose(email, R.id.emailShopButton);
        assertEquals(email.getString(R.string.home_email_label_shopPrompt), text(email, R.id.emailEntryLabel));
        EditText address = email.findViewById(R.id.emailEntryEditText);
        // No "@", so Done must not send.
        address.setText("shop at example.com");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Lets pending work run before the next check, which asserts the flow is still on the
        // entry screen.
        waitFor(() -> true);
        assertTrue(top(email) instanceof EmailEntryFragment);
        assertEquals(sent, server.outbox().size());

        email.findViewById(R.id.emailEntryBackButton).performClick();
        waitFor(() -> top(email) instanceof EmailOptionFragment);
        choose(email, R.id.emailOtherButton);
        assertEquals(email.getString(R.string.home_email_label_otherPrompt), text(email, R.id.emailEntryLabel));
        address = email.findViewById(R.id.emailEntryEditText);
        // The other-address field starts empty, unlike the self choice.
        assertEquals("", address.getText().toString());
        address.setText("friend@example.com");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> top(email) instanceof EmailSuccessFragment);
        // Index sent is the first message added after the count was taken.
        assertTrue(server.outbox().get(sent).startsWith("EMAIL to friend@example.com: "));
    }

    @Test
    public void emailAnotherStartsTheFlowAgainFromTheEstimate() {
        AppHarness.server();
        HomeActivity home = EstimateScreens.estimate();
        EmailEstimateActivity email = openEmail(home);
        choose(email, R.id.emailSelfButton);
        ((EditText) email.findViewById(R.id.emailEntryEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> top(email) instanceof EmailSuccessFragment);

        // "Email another" finishes this activity and hands a result to Home.
        email.findViewById(R.id.success_additional_email_button).performClick();

        assertTrue(email.isFinishing());
        // Delivers the finished activity's result to Home, which must then start the flow again.
        EstimateScreens.returnResult(email, home);
        Intent again = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(EmailEstimateActivity.class.getName(), again.getComponent().getClassName());
        // 301 is the estimate id Home passes; 0 is the default if the extra is missing.
        assertEquals(301, again.getIntExtra(EmailEstimateActivity.EXTRA_ESTIMATE_ID, 0));
    }

    @Test
    public void cancelAndCloseLeaveWithoutSending() {
        StubServer server = AppHarness.server();
        HomeActivity home = EstimateScreens.estimate();
        int sent = server.outbox().size();

        EmailEstimateActivity email = openEmail(home);
        // Cancel on the options screen finishes at once.
        email.findViewById(R.id.cancelButton).performClick();
        assertTrue(email.isFinishing());

        EmailEstimateActivity again = openEmail(home);
        choose(again, R.id.emailSelfButton);
        // Cancel on the entry screen also finishes without sending.
        again.findViewById(R.id.emailEntryCancelButton).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // Neither exit added a message to the outbox.
        assertEquals(sent, server.outbox().size());
    }

    private static EmailEstimateActivity openEmail(HomeActivity home) {
        home.findViewById(R.id.estimateEmailButton).performClick();
        // Takes the EmailEstimateActivity that Home started and waits for its first screen.
        EmailEstimateActivity email = EstimateScreens.next(home, EmailEstimateActivity.class);
        waitFor(() -> top(email) instanceof EmailOptionFragment);
        return email;
    }

    private static void choose(EmailEstimateActivity email, int button) {
        email.findViewById(button).performClick();
        // Each recipient button must lead to the same entry fragment.
        waitFor(() -> top(email) instanceof EmailEntryFragment);
    }
}
