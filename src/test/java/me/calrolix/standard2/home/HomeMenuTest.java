/*
 * Robolectric tests that drive Home's side menu as a logged-in user. Each test logs in through
 * HomeTestBase and taps a menu row, then checks one of three things: the next activity Home
 * started, the fragment now on top, or what the server and the app recorded. `started` and
 * `runForResult` each remove the next pending intent from Home's queue, so consecutive calls check
 * consecutive starts. `runForResult` builds the requested activity, lets a task act on it, waits
 * for it to finish and feeds its result back into Home before idling the main looper.
 */
package me.calrolix.standard2.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.EmailActivity;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.activities.VinActivity;
import me.calrolix.standard2.activities.WebViewActivity;
import me.calrolix.standard2.fragments.home.ClaimFragment;
import me.calrolix.standard2.fragments.home.FAQFragment;
import me.calrolix.standard2.fragments.home.HomeInProgressFragment;
import me.calrolix.standard2.fragments.home.SupplementInfoFragment;
import me.calrolix.standard2.fragments.preferences.PreferencesFragment;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest extends HomeTestBase {

    /**
     * Login phone for every test in this file; the server keys its user records by it too, as
     * `server.user(DANA)` shows.
     */
    private static final String DANA = "5551230001";

    /**
     * `getNextStartedActivity` removes the intent it returns, so this fails unless the very next
     * plain start was of the given class.
     */
    private Intent started(Class<?> activity) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the activity Home started for a result, then hands its result back to Home. */
    private <T extends Activity> void runForResult(Class<T> activity, ActivityTask<T> task) {
        // The oldest pending start-for-result request; its intent both builds the other activity
        // and is the key Robolectric uses to route the result back.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(activity.getName(), request.intent.getComponent().getClassName());
        // `setup()` runs create, start and resume, so the task finds the activity's views laid
        // out.
        T other = Robolectric.buildActivity(activity, request.intent).setup().get();
        task.run(other);
        // The result code and intent are only final once the activity finishes; reading them
        // earlier could return defaults.
        waitFor(other::isFinishing);
        // Delivers the finished activity's code and data to Home's `onActivityResult` under the
        // request that started it.
        shadowOf(home).receiveResult(request.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        // Runs what Home posts in reaction to the result, such as its next start, before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets `runForResult` callers act on the typed activity through a lambda.
     */
    interface ActivityTask<T> {
        void run(T activity);
    }

    @Test
    public void termsOpenTheProviderTermsPage() {
        login(DANA, "dana-pass1");
        menu(R.id.menuTermsLayout);
        // Only the path suffix is checked, so the host part of the terms URL is free to vary.
        assertTrue(started(WebViewActivity.class).getStringExtra(WebViewActivity.EXTRA_URL).endsWith("/terms/calrolixstub"));
    }

    @Test
    public void newInspectionLinksTheCodeThenOpensItsVinEntry() {
        login(DANA, "dana-pass1");
        menu(R.id.menuInspectionLayout);
        // The new-inspection row goes through MainActivity for a result; entering and submitting
        // the code there links the assignment.
        runForResult(MainActivity.class, main -> {
            ((EditText) main.findViewById(R.id.codeInputEditText)).setText("T4RZ9B");
            main.findViewById(R.id.activationSubmitButton).performClick();
        });
        // Once Home has the result, the current assignment is the one the code linked, id 102 in
        // the server's data.
        assertEquals(102, app().getCurrentAssignment().id);
        // Home then opens VIN entry marked as an activation launch.
        assertTrue(started(VinActivity.class).getBooleanExtra(HomeActivity.EXTRA_HOME_ACTIVATION_FLAG, false));
    }

    @Test
    public void alertShowsWhileAClaimNeedsPhotosAndClaimsReturnsToTheList() {
        login(DANA, "dana-pass1");
        open("CLM-1005");
        // This claim lands on the supplement-info screen, where the menu shows its alert.
        waitFor(() -> top() instanceof SupplementInfoFragment);
        // Drawables are compared by the resource they were created from, since two Drawable
        // objects cannot be compared directly.
        assertEquals(R.drawable.menu_alert_blue,
                shadowOf(((ImageButton) home.findViewById(R.id.menuButton)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, home.findViewById(R.id.menuAlertView).getVisibility());
        menu(R.id.menuClaimsLayout);
        waitFor(() -> top() instanceof ClaimFragment);
        // Switching to the claims list hides the alert dot as INVISIBLE, not GONE, so the
        // assertion fails on either of the other states.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.menuAlertView).getVisibility());
    }

    @Test
    public void logOutEndsAtTheStartScreenWithNoUser() {
        login(DANA, "dana-pass1");
        menu(R.id.menuLogOutButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the confirmation's handler, which starts MainActivity and clears the user.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = started(MainActivity.class);
        // The flags must equal exactly NEW_TASK plus CLEAR_TASK; any extra flag fails, and
        // together they drop Home's task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
        assertNull(app().getLoggedInUser());
    }

    /** Opens the FAQ screen, expands the first question and returns its answer row. */
    private View firstAnswer(Runnable openFaqs) {
        openFaqs.run();
        waitFor(() -> top() instanceof FAQFragment);
        ExpandableListView faqs = home.findViewById(R.id.faqListView);
        // Clicking group 0 expands it, which places its answer as the child directly below at
        // index 1.
        faqs.performItemClick(faqs.getChildAt(0), 0, 0);
        // Waits for the answer view itself, because the child count alone can rise before the
        // answer row is inflated.
        waitFor(() -> faqs.getChildCount() > 1 && faqs.getChildAt(1).findViewById(R.id.faqAnswer) != null);
        return faqs.getChildAt(1);
    }

    @Test
    public void faqRatingsAreSentOnLeavingAndShownNextTime() {
        login(DANA, "dana-pass1");
        // This claim opens the in-progress screen, whose FAQ button is the first way into the
        // FAQs.
        open("CLM-1004");
        waitFor(() -> top() instanceof HomeInProgressFragment);
        View answer = firstAnswer(() -> click(R.id.homeFAQButton));
        assertEquals("Usually two business days after the photos arrive.",
                ((TextView) answer.findViewById(R.id.faqAnswer)).getText().toString());
        answer.findViewById(R.id.faqYesButton).performClick();
        // Yes then No: the later tap wins, so the stored rating for question 1 is false.
        answer.findViewById(R.id.faqNoButton).performClick();
        home.onBackPressed();
        // Ratings go out when the FAQ screen is left; the map must be exactly {1=false} for id
        // 104, so a rating on any other question also fails.
        waitFor(() -> Collections.singletonMap(1, false).equals(server.faqRatings(104)));

        open("CLM-1004");
        waitFor(() -> top() instanceof HomeInProgressFragment);
        // The second visit comes through the menu row instead; the saved No must show as selected
        // and Yes as not.
        answer = firstAnswer(() -> menu(R.id.menuFAQLayout));
        assertTrue(answer.findViewById(R.id.faqNoButton).isSelected());
        assertFalse(answer.findViewById(R.id.faqYesButton).isSelected());
    }

    private Switch emailSwitch() {
        return home.findViewById(R.id.emailSwitch);
    }

    @Test
    public void notificationsSavedWithEmailOffUpdateTheUser() {
        login(DANA, "dana-pass1");
        menu(R.id.menuNotificationsLayout);
        waitFor(() -> top() instanceof PreferencesFragment);
        // Initial switches reflect the user's stored preferences: text on, push off, email on.
        assertTrue(((Switch) home.findViewById(R.id.textSwitch)).isChecked());
        assertFalse(((Switch) home.findViewById(R.id.pushSwitch)).isChecked());
        assertTrue(emailSwitch().isChecked());
        // With email switched off before saving, no address is asked for and save goes straight
        // back to the claims list.
        emailSwitch().performClick();
        click(R.id.saveButton);
        waitFor(() -> top() instanceof ClaimFragment);
        // Both the server's record and the app's cached user must show email off.
        assertEquals(false, server.user(DANA).get("send_email"));
        assertFalse(app().getLoggedInUser().send_email);
    }

    @Test
    public void emailOnAsksForTheAddressAndDismissingItTurnsEmailOff() {
        login(DANA, "dana-pass1");
        menu(R.id.menuNotificationsLayout);
        waitFor(() -> top() instanceof PreferencesFragment);
        // Email starts on, so saving unchanged asks for an address through EmailActivity.
        click(R.id.saveButton);
        runForResult(EmailActivity.class, email -> email.findViewById(R.id.contactEmailCancelButton).performClick());
        // Cancelling the address screen turns the email switch off.
        assertFalse(emailSwitch().isChecked());

        // Switching email back on and saving asks again, and this time an address is given.
        emailSwitch().performClick();
        click(R.id.saveButton);
        runForResult(EmailActivity.class, email -> {
            ((EditText) email.findViewById(R.id.contactEmailEditText)).setText("dana.reyes@example.org");
            email.findViewById(R.id.contactEmailSaveButton).performClick();
        });
        assertEquals("dana.reyes@example.org", server.user(DANA).get("email"));
        assertEquals(true, server.user(DANA).get("send_email"));
        // After the address is saved, Home starts a new Home carrying the login-launch flag.
        Intent homeAgain = started(HomeActivity.class);
        assertTrue(homeAgain.getBooleanExtra(HomeActivity.EXTRA_HOME_LOGIN_LAUNCH, false));
    }
}
