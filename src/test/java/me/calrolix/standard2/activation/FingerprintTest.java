/*
 * Robolectric tests of fingerprint login, each starting from a device with a sensor, a secure
 * keyguard, one enrolled fingerprint and the permission granted, then driven through the Screens
 * helpers. The sensor is the shadow of the application's FingerprintManager, so a touch is
 * modelled by making authentication succeed while a FingerprintDialog shows. Tests that turn
 * fingerprint login on then log out and reopen the login screen. They check either that the stored
 * fingerprint password leads to HomeActivity, or that a cancel or a missing key clears it and
 * unchecks the switch.
 */
package me.calrolix.standard2.activation;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyStore;
import java.security.Security;

import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.dialogs.FingerprintDialog;
import me.calrolix.standard2.fragments.activation.CreateAccountFragment;
import me.calrolix.standard2.fragments.activation.LoginFragment;
import me.calrolix.standard2.utilities.SharedPrefManager;
import me.calrolix.stubs.AndroidKeyStoreProvider;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static me.calrolix.standard2.activation.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Fingerprint login on a device with a sensor, a secure lock screen and an enrolled finger. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    /**
     * Runs before every test, so each one starts with a sensor and one enrolled finger unless it
     * changes that itself, as the last test does.
     */
    @Before
    public void deviceWithFingerprint() {
        // Security.addProvider leaves the list unchanged when a provider of that name is already
        // installed, so the existing one is removed first and key calls under this name reach the
        // stub.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        sensor().setIsHardwareDetected(true);
        // One enrolled fingerprint is what makes the fingerprint switches visible;
        // switchIsHiddenWithoutAnEnrolledFinger sets it back to zero.
        sensor().setDefaultFingerprints(1);
        shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    /**
     * Extracts the shadow from the application's FingerprintManager on each call instead of
     * keeping it in a field.
     */
    private static ShadowFingerprintManager sensor() {
        return Shadow.extract(app().getSystemService(FingerprintManager.class));
    }

    /** Touches the sensor while the fingerprint dialog listens. */
    private static void touchSensor() {
        // Waits until a FingerprintDialog is showing, so the success is fired only once the dialog
        // is listening.
        dialog(FingerprintDialog.class);
        sensor().authenticationSucceeds();
        // A condition that holds at once, as tap in Screens also uses after a click.
        waitFor(() -> true);
    }

    /** Turns the switch on, as a tap would, and touches the sensor in the dialog that follows. */
    private static void enrol(View screen, int switchId) {
        // tap asserts the switch is enabled before clicking, so enrolment fails here if the switch
        // is disabled.
        tap(screen, switchId);
        touchSensor();
    }

    /** After a logout, the login screen offers the fingerprint prompt. */
    private static MainActivity loginScreenAfterLogout() {
        // Logging out first means the restarted choice screen and the login screen open without a
        // logged-in user.
        app().logOutUser();
        MainActivity activity = startAtChoice();
        openLogin(activity);
        return activity;
    }

    @Test
    public void enrolledAtAccountCreationThenTheNextLoginTakesTheFingerprint() {
        AppHarness.server();
        MainActivity activity = codeScreen();
        // A valid activation code moves the code screen on to account creation.
        enterCode(activity, "K7MQ2X");
        CreateAccountFragment create = waitForTop(activity, CreateAccountFragment.class);
        // Visible because the setup enrolled a finger.
        assertEquals(View.VISIBLE, create.getView().findViewById(R.id.fingerPrintAccountSwitch).getVisibility());
        type(activity, R.id.passwordInput, "jordan-pass");
        // The switch is turned on and the sensor touched before the next button is tapped, so
        // account creation is submitted with fingerprint login already chosen.
        enrol(create.getView(), R.id.fingerPrintAccountSwitch);
        tap(create.getView(), R.id.nextButtonCreateAccount);
        // Waits until a fingerprint password has been stored, so the logout that follows does not
        // race the save.
        waitFor(() -> !SharedPrefManager.getPrefsFingerprintPassword().isEmpty());

        loginScreenAfterLogout();
        // No phone or password is typed here; the touch alone must log the user in.
        touchSensor();

        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("5559870001", app().getLoggedInUser().phone);
    }

    @Test
    public void enrolledAtLoginThenCancellingThePromptSwitchesItOffAndForgetsThePassword() {
        AppHarness.server();
        MainActivity activity = startAtChoice();
        LoginFragment login = openLogin(activity);
        type(activity, R.id.actualPhoneInput, "5551230001");
        type(activity, R.id.loginPassword, "dana-pass1");
        enrol(login.getView(), R.id.loginFingerprintSwitch);
        tap(login.getView(), R.id.loginButton);
        // Takes the HomeActivity intent off the queue so the logout path starts clean.
        nextStarted();
        assertNotEquals("", SharedPrefManager.getPrefsFingerprintPassword());

        MainActivity again = loginScreenAfterLogout();
        // Cancels the prompt that the login screen shows on its own after the logout.
        tapInDialog(FingerprintDialog.class, R.id.fingerprintCancelButton);

        assertFalse(((android.widget.CompoundButton) again.findViewById(R.id.loginFingerprintSwitch)).isChecked());
        assertEquals("", SharedPrefManager.getPrefsFingerprintPassword());
    }

    @Test
    public void passwordKeptWithoutItsKeySwitchesFingerprintLoginOffAtTheTouch() throws Exception {
        AppHarness.server();
        // KeyStore.load must be called before the store can be used; null loads it without a
        // stream or password.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removes the key while the stored phone and password set next are left in place.
        keyStore.deleteEntry("default_key");
        SharedPrefManager.setPrefsRememberLogin("5551230001");
        SharedPrefManager.setPrefsFingerprintPassword("q83vEjRWeJA=");

        MainActivity again = loginScreenAfterLogout();
        touchSensor();

        assertFalse(((android.widget.CompoundButton) again.findViewById(R.id.loginFingerprintSwitch)).isChecked());
        assertEquals("", SharedPrefManager.getPrefsFingerprintPassword());
    }

    @Test
    public void beforeAndroidMTheDialogHasNoSensorToStopAndCancelCloses() {
        AppHarness.server();
        MainActivity activity = startAtChoice();
        int sdk = Build.VERSION.SDK_INT;
        // Lowers SDK_INT to LOLLIPOP_MR1, the level just below Android M.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            FingerprintDialog dialog = new FingerprintDialog(activity, false);
            dialog.show();
            tapInDialog(FingerprintDialog.class, R.id.fingerprintCancelButton);
            assertFalse(dialog.isShowing());
            assertFalse(dialog.isUserAuthenticated());
        } finally {
            // Restored in finally so that a failing assertion does not leave the lowered SDK level
            // in place.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void switchIsHiddenWithoutAnEnrolledFinger() {
        AppHarness.server();
        // Overrides the single enrolled finger from the setup.
        sensor().setDefaultFingerprints(0);
        // The switch is made INVISIBLE rather than GONE, so the test checks that exact value.
        assertEquals(View.INVISIBLE, openLogin(startAtChoice()).getView()
                .findViewById(R.id.loginFingerprintSwitch).getVisibility());
    }
}
