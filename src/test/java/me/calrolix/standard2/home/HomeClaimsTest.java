/*
 * Robolectric tests of HomeActivity's claim list and the screen each claim leads to. The tests use
 * the base class's login, open, click, menu, list and dialog helpers and its home, controller and
 * server fields. The rows helper reads the laid-out list as text, one string per row. A claim
 * row's status text is filled in after the row appears, so tests wait until the row no longer ends
 * in a bare space. Other tests follow a claim into its screen: photo sets, in-progress stages,
 * pending liability, supplement info, or the estimate. The rest cover server failure, an expired
 * session and back navigation.
 */
package me.calrolix.standard2.home;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.activities.PhotoSetActivity;
import me.calrolix.standard2.custom_views.HomeStageView;
import me.calrolix.standard2.dialogs.UtilityDialog;
import me.calrolix.standard2.fragments.home.ClaimFragment;
import me.calrolix.standard2.fragments.home.EstimateFragment;
import me.calrolix.standard2.fragments.home.HomeInProgressFragment;
import me.calrolix.standard2.fragments.home.PendingLiabilityFragment;
import me.calrolix.standard2.fragments.home.SupplementInfoFragment;
import me.calrolix.standard2.networking.Assignment;

import static java.util.Arrays.asList;
import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeClaimsTest extends HomeTestBase {

    /** Each row's claim number and status button text, or the header text for a section row. */
    private List<String> rows() {
        // Reads only the children currently laid out, not every item in the adapter.
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView number = row.findViewById(R.id.claimNumberView);
            Button status = row.findViewById(R.id.statusButton);
            // Section rows have no claim number view, so a null number marks a header; a claim row
            // joins its number and status with a space and ends in that space until its status
            // arrives.
            rows.add(number == null ? ((TextView) row.findViewById(R.id.claimHeaderView)).getText().toString()
                    : number.getText() + " " + status.getText());
        }
        return rows;
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void loginLaunchListsTheClaimsWithTheirStatusButtons() {
        login("5551230001", "dana-pass1");
        // Waits for the third row's status to arrive before comparing all rows.
        waitFor(() -> !rows().get(2).endsWith(" "));
        assertEquals(asList("# CLM-1003 Photos needed", "# CLM-1004 In progress", "# CLM-1005 Estimate ready"), rows());
        assertEquals("Claims", text(R.id.headerTitleLabel));
    }

    @Test
    public void pastClaimsGetTheirOwnSectionAndOpeningOneLeavesNoLoadingDialog() {
        login("5551230002", "sam-pass2");
        waitFor(() -> !rows().get(1).endsWith(" "));
        // The past claim has no status text, so its row keeps the trailing space.
        assertEquals(asList("Active claims", "# CLM-1006 Estimate ready", "Past claims", "# CLM-1007 "), rows());
        // The list object is kept so the wait below can tell, by reference, when the assignments
        // have been fetched again.
        ArrayList<Assignment> before = app().getAllAssignments();
        open("CLM-1007");
        waitFor(() -> app().getAllAssignments() != before);
        assertTrue(top() instanceof ClaimFragment);
        // Opening the past claim must not leave a loading dialog behind.
        assertFalse(dialogShowing());
    }

    @Test
    public void claimNeedingPhotosOpensItsPhotoSets() {
        login("5551230001", "dana-pass1");
        open("CLM-1003");
        // peekNextStartedActivity waits without consuming the intent, which getNextStartedActivity
        // then takes.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PhotoSetActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(103, ((Assignment) started.getParcelableExtra("photo_set_activity_assignment")).id);
        assertTrue(started.getBooleanExtra("EXTRA_HOME_ACTIVATION_FLAG", false));
    }

    @Test
    public void claimInProgressShowsItsStagesWithTheCurrentOneMarked() {
        login("5551230001", "dana-pass1");
        open("CLM-1004");
        waitFor(() -> top() instanceof HomeInProgressFragment);
        LinearLayout stages = home.findViewById(R.id.homeStageLayout);
        // Stage views are added after the fragment appears, so the test waits for both of them.
        waitFor(() -> stages.getChildCount() == 2);
        assertEquals("Appraiser assigned", text(R.id.homeStageLabel));
        assertEquals("CLM-1004", text(R.id.homeClaimNumberLabel));
        // The first stage is done and hides its description; the second is current, shows its
        // description and has the blue background.
        HomeStageView done = (HomeStageView) stages.getChildAt(0), current = (HomeStageView) stages.getChildAt(1);
        assertEquals("Photos received", done.mStageTitle.getText().toString());
        assertEquals(View.GONE, done.mStageDescription.getVisibility());
        assertEquals("Appraiser assigned", current.mStageTitle.getText().toString());
        assertEquals("An appraiser is reviewing your photos.", current.mStageDescription.getText().toString());
        assertEquals(View.VISIBLE, current.mStageDescription.getVisibility());
        assertEquals(app().getColor(R.color.HomeStageViewCurrentBlue), ((ColorDrawable) current.getBackground()).getColor());

        // With the server down, pausing and resuming makes the screen refresh, and the failed
        // refresh shows a UtilityDialog.
        AppHarness.serverDown();
        controller.pause().resume();
        waitFor(() -> dialogShowing() && ShadowDialog.getLatestDialog() instanceof UtilityDialog);
        // The field is reassigned so the base class uses the new server; logging in again gives it
        // a session before the dialog's retry.
        server = AppHarness.server();
        AppHarness.logIn("5551230001", "dana-pass1");
        clickInDialog(R.id.modal_top_button);
        waitFor(() -> !dialogShowing());
        assertTrue(top() instanceof HomeInProgressFragment);
    }

    @Test
    public void stagesAreBuiltAgainWhenTheViewComesBackFromTheBackStack() {
        login("5551230001", "dana-pass1");
        open("CLM-1004");
        waitFor(() -> top() instanceof HomeInProgressFragment);
        waitFor(() -> ((LinearLayout) home.findViewById(R.id.homeStageLayout)).getChildCount() == 2);

        // Replacing the fragment through the back stack destroys its view; popping builds a new
        // view whose stage layout must be filled again with the same two stages.
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.homeFragment, new Fragment()).addToBackStack(null).commit();
        waitFor(() -> !(top() instanceof HomeInProgressFragment));
        home.getSupportFragmentManager().popBackStack();
        waitFor(() -> top() instanceof HomeInProgressFragment);
        waitFor(() -> ((LinearLayout) home.findViewById(R.id.homeStageLayout)).getChildCount() == 2);
    }

    @Test
    public void inProgressClaimWithNoStagesFromPhotosReceivedShowsNone() {
        login("5551230001", "dana-pass1");
        list();
        Assignment claim = app().getAllAssignments().stream().filter(a -> a.id == 104).findFirst().get();
        // Keeps only the submit_vin status entries, so none of the stages from photos received
        // onward is left.
        claim.statuses.removeIf(status -> !"submit_vin".equals(status.get(Assignment.ASSIGNMENT_STATUS_CODE_KEY)));
        app().setCurrentAssignment(claim);
        controller.pause().stop().destroy();

        // Home is rebuilt without the login-launch extra, so it opens straight on the current
        // assignment set above.
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup();
        home = controller.get();
        waitFor(() -> top() instanceof HomeInProgressFragment);
        LinearLayout stages = home.findViewById(R.id.homeStageLayout);
        // Waiting for a height makes the zero-children check apply to a laid-out screen and not
        // one still being built.
        waitFor(() -> stages.getHeight() > 0);
        assertEquals(0, stages.getChildCount());
        assertEquals("", text(R.id.homeStageLabel));
    }

    @Test
    public void rowReusedForAnotherClaimShowsOnlyThatClaimsStatus() {
        login("5551230002", "sam-pass2");
        ListView list = list();
        waitFor(() -> !rows().get(1).endsWith(" "));
        View row = list.getChildAt(1);
        List<Runnable> lookups = new ArrayList<>();
        // Status lookups are queued instead of run, so the test controls the order in which they
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);

        // Binding position 3 into the row taken from position 1 queues lookup 0.
        list.getAdapter().getView(3, row, list);
        lookups.get(0).run();
        waitFor(() -> true);
        // The canceled claim leaves the reused row's status button hidden.
        assertEquals("the canceled claim has no status", View.INVISIBLE, row.findViewById(R.id.statusButton).getVisibility());

        // Two more bindings queue lookups 1 and 2; running the newer one first and the stale one
        // last shows the row keeps only the status of the claim it now shows.
        list.getAdapter().getView(3, row, list);
        list.getAdapter().getView(1, row, list);
        lookups.get(2).run();
        lookups.get(1).run();
        waitFor(() -> true);
        assertEquals(View.VISIBLE, row.findViewById(R.id.statusButton).getVisibility());
        assertEquals("# CLM-1006 Estimate ready", rows().get(1));
    }

    @Test
    public void notifiedClaimAwaitingLiabilityOpensOnLoginAndCallsTheCarrier() {
        // The notified id is set before login so Home opens that claim; it reads -1 once used.
        app().setNotifiedAssignmentId(106);
        login("5551230002", "sam-pass2");
        waitFor(() -> top() instanceof PendingLiabilityFragment);
        assertEquals(-1, app().getNotifiedAssignmentId());
        assertTrue(text(R.id.pendingContentLabel).startsWith("Calrolix Stub Insurance is still reviewing"));
        assertEquals("(800) 555-0199", text(R.id.pendingPhoneLabel));
        click(R.id.pendingContactView);
        // The dialog's top button confirms the call and starts the dialer with the carrier's
        // number.
        clickInDialog(R.id.modal_top_button);
        assertEquals("tel:8005550199", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void readyClaimShowsTheSupplementInfoOnceThenTheEstimate() {
        login("5551230001", "dana-pass1");
        open("CLM-1005");
        waitFor(() -> top() instanceof SupplementInfoFragment);
        click(R.id.understandButton);
        waitFor(() -> top() instanceof EstimateFragment);
        // Back returns to the list; the second open skips the supplement info.
        home.onBackPressed();
        open("CLM-1005");
        waitFor(() -> top() instanceof EstimateFragment);
    }

    @Test
    public void backOnTheListSendsTheAppToTheBackground() {
        login("5551230001", "dana-pass1");
        list();
        // Back on the list starts the launcher's home intent instead of finishing the activity.
        home.onBackPressed();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }

    @Test
    public void helpButtonDialsTheProvider() {
        login("5551230001", "dana-pass1");
        list();
        click(R.id.phoneButton);
        clickInDialog(R.id.modal_top_button);
        assertEquals("tel:8005550100", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void expiredSessionLogsOutToTheStartScreen() {
        login("5551230001", "dana-pass1");
        list();
        server.reset();
        // After the server reset, refreshing from the claims menu fails and a UtilityDialog
        // appears; confirming it starts the start screen from the application context and clears
        // the user.
        menu(R.id.menuClaimsLayout);
        waitFor(() -> dialogShowing() && ShadowDialog.getLatestDialog() instanceof UtilityDialog);
        clickInDialog(R.id.modal_top_button);
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(app().getLoggedInUser());
    }

    @Test
    public void sentHomeForWrongBehaviourSaysSomethingWentWrong() {
        AppHarness.logIn("5551230001", "dana-pass1");
        // The extras are set by their string keys, with no component given in the intent.
        launch(new Intent().putExtra("EXTRA_HOME_LOGIN_LAUNCH", true).putExtra("EXTRA_HOME_WRONG_BEHAVIOR", true));
        boolean shown = false;
        // Checks every dialog shown so far, since another dialog may have been shown after the one
        // with the message; |= keeps any match.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            shown |= dialog.isShowing() && message != null && "Please try again.".equals(message.getText().toString());
        }
        assertTrue(shown);
    }
}
