/*
 * Base for the Home tests: gets the server before each test, logs a user in, launches HomeActivity
 * as a login does, and takes Home down afterwards. `login` and `launch` set the shared
 * `controller` and `home` fields, so one of them must run before `top`, `list`, `open`, `click` or
 * `menu`. Each tap helper idles the main looper after clicking so the work the click posts runs
 * before the next assertion.
 */
package me.calrolix.standard2.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.fragments.home.ClaimFragment;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Home as a logged-in user reaches it: the user kept after a login, then Home's login launch. */
abstract class HomeTestBase {

    /**
     * Shared with subclasses so they can assert on what the server recorded.
     */
    StubServer server;
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    @Before
    public void serverFromSeed() {
        server = AppHarness.server();
    }

    @After
    public void leaveHome() {
        // Only tests that launched Home have a controller; pause, stop and destroy take it down in
        // lifecycle order.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    HomeActivity login(String phone, String password) {
        AppHarness.logIn(phone, password);
        // The login-launch extra makes Home start as it does right after a login.
        return launch(new Intent().putExtra(HomeActivity.EXTRA_HOME_LOGIN_LAUNCH, true));
    }

    /** As MainActivity.pushToAllClaimsList starts Home; waits for its first screen. */
    HomeActivity launch(Intent intent) {
        // Clearing the current assignment keeps an earlier selection from deciding Home's first
        // screen.
        app().setCurrentAssignment(null);
        // `setClass` points the caller's intent at HomeActivity; `setup()` runs create through
        // resume.
        controller = Robolectric.buildActivity(HomeActivity.class, intent.setClass(app(), HomeActivity.class)).setup();
        home = controller.get();
        // Home is ready once some fragment occupies the home container.
        waitFor(() -> top() != null);
        return home;
    }

    Fragment top() {
        // Null until Home has added a fragment to its container.
        return home.getSupportFragmentManager().findFragmentById(R.id.homeFragment);
    }

    /** The claims list, once its rows are laid out. */
    ListView list() {
        // Waits for laid-out rows, since `getChildAt` returns null before layout.
        waitFor(() -> top() instanceof ClaimFragment && ((ListView) home.findViewById(R.id.claimsListView)).getChildCount() > 0);
        return home.findViewById(R.id.claimsListView);
    }

    /** Taps the claim's row in the list. */
    void open(String claimNumber) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Items that are not Assignments are skipped; the first row whose claim number matches
            // is clicked, with its position passed as both position and id.
            if (item instanceof Assignment && ((Assignment) item).claimNumber.equals(claimNumber)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // Fails the test when no row holds the claim.
        throw new AssertionError("no row for " + claimNumber);
    }

    void click(int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the side menu and taps one of its rows. */
    void menu(int row) {
        click(R.id.menuButton);
        click(row);
    }

    /** Taps a button of the dialog on top. */
    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False when no dialog has been shown at all.
        return dialog != null && dialog.isShowing();
    }
}
