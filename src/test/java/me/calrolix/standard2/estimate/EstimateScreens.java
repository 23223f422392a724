package me.calrolix.standard2.estimate;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;


import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.fragments.home.ClaimFragment;
import me.calrolix.standard2.fragments.home.EstimateFragment;
import me.calrolix.standard2.fragments.home.SupplementInfoFragment;
import me.calrolix.standard2.networking.Assignment;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Dana's way to her estimate (assignment 105): login, the claim list, the claim, the estimate. */
final class EstimateScreens {

    private EstimateScreens() {
    }

    /** Logs Dana in as the app does (AppHarness.logIn), then opens Home as the login does. */
    static HomeActivity home() {
        AppHarness.logIn("5551230001", "dana-pass1");
        Intent intent = new Intent(app(), HomeActivity.class).putExtra(HomeActivity.EXTRA_HOME_LOGIN_LAUNCH, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        waitFor(() -> top(home) instanceof ClaimFragment);
        return home;
    }

    /** Taps the claim list's row of the assignment and waits for the screen it leads to. */
    static void tapClaim(HomeActivity home, long assignmentId, Class<? extends Fragment> screen) {
        ListView list = home.findViewById(R.id.claimsListView);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Assignment && ((Assignment) rows.getItem(i)).id == assignmentId) {
                list.performItemClick(null, i, i);
            }
        }
        waitFor(() -> screen.isInstance(top(home)));
    }

    /** Home on the estimate of claim CLM-1005 with its thumbnail shown. */
    static HomeActivity estimate() {
        HomeActivity home = home();
        tapClaim(home, 105, SupplementInfoFragment.class);
        home.findViewById(R.id.understandButton).performClick();
        waitFor(() -> top(home) instanceof EstimateFragment);
        waitFor(() -> home.findViewById(R.id.estimateImageView).isEnabled());
        return home;
    }

    static Fragment top(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(
                activity instanceof HomeActivity ? R.id.homeFragment : R.id.emailEstimateFragment);
    }

    /** Starts, as the platform would, the activity the given one last started. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the finished activity's result back to the one that started it for that result. */
    static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }
}
