package me.calrolix.standard2.activation;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.fragments.activation.CodeInputFragment;
import me.calrolix.standard2.fragments.activation.InitialChoiceFragment;
import me.calrolix.standard2.fragments.activation.LoginFragment;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity's screens as a person would: intents, taps on real buttons, typing. */
final class Screens {

    private Screens() {
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** A link as the server sends it, e.g. "activate?code=K7MQ2X". */
    static Intent link(String pathAndQuery) {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse(app().getString(R.string.api_host) + "/" + pathAndQuery));
    }

    /** The intent of Home's "new inspection", which opens the code screen for a logged-in user. */
    static Intent fromHome() {
        return new Intent(app(), MainActivity.class).putExtra(HomeActivity.EXTRA_HOME_ACTIVATION_FLAG, true);
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity startAtChoice() {
        MainActivity activity = start(launcher());
        waitForTop(activity, InitialChoiceFragment.class);
        return activity;
    }

    /** The code screen, opened with the start screen's new-inspection choice. */
    static MainActivity codeScreen() {
        MainActivity activity = startAtChoice();
        tap(activity, R.id.initNewInspectionButton);
        waitForTop(activity, CodeInputFragment.class);
        return activity;
    }

    static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.welcomeFragment);
    }

    static <T extends Fragment> T waitForTop(MainActivity activity, Class<T> type) {
        waitFor(() -> type.isInstance(top(activity)));
        return type.cast(top(activity));
    }

    static CodeInputFragment enterCode(MainActivity activity, String code) {
        CodeInputFragment screen = waitForTop(activity, CodeInputFragment.class);
        type(activity, R.id.codeInputEditText, code);
        tap(screen.getView(), R.id.activationSubmitButton);
        return screen;
    }

    static void type(MainActivity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a button, which must be enabled as for a person. */
    static void tap(View root, int id) {
        View button = root.findViewById(id);
        assertTrue("enabled", button.isEnabled());
        button.performClick();
        AppHarness.waitFor(() -> true);
    }

    static void tap(MainActivity activity, int id) {
        tap(activity.getWindow().getDecorView(), id);
    }

    /** The showing dialog of that type shown last, once there is one. */
    static <T extends Dialog> T dialog(Class<T> type) {
        waitFor(() -> showing(type) != null);
        return showing(type);
    }

    private static <T extends Dialog> T showing(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) {
                return type.cast(shown.get(i));
            }
        }
        return null;
    }

    /** Taps a button of the showing dialog of that type. */
    static void tapInDialog(Class<? extends Dialog> type, int id) {
        tap(dialog(type).getWindow().getDecorView(), id);
    }

    /** The next activity the app started, once it has. */
    static Intent nextStarted() {
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Taps the start screen's login choice. */
    static LoginFragment openLogin(MainActivity activity) {
        tap(activity, R.id.initLoginButton);
        return waitForTop(activity, LoginFragment.class);
    }

    /** Enters phone and password on the login screen and taps Login. */
    static void logIn(MainActivity activity, String phone, String password) {
        LoginFragment login = waitForTop(activity, LoginFragment.class);
        type(activity, R.id.actualPhoneInput, phone);
        type(activity, R.id.loginPassword, password);
        tap(login.getView(), R.id.loginButton);
    }

    /** Plain login from the start screen the intent opens; returns the claims-list intent it leads to. */
    static Intent logInFromStart(Intent start, String phone, String password) {
        MainActivity activity = start(start);
        waitForTop(activity, InitialChoiceFragment.class);
        openLogin(activity);
        logIn(activity, phone, password);
        Intent home = nextStarted();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }
}
