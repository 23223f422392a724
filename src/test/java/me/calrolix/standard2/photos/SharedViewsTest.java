/*
 * Exercises two SDK views, the roadblock activity and the utility dialog, from a plain Robolectric
 * activity that acts as their caller. The roadblock is started for a result and rebuilt from the
 * intent Robolectric recorded; after a button click, its result code and extra are read from its
 * shadow. The dialog is built, given content and assets, shown and clicked directly, and its call
 * choice and visibility are then checked.
 */
package me.calrolix.standard2.photos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.calrolix.mobile.sdk.shared_views.RoadblockActivity;
import me.calrolix.mobile.sdk.shared_views.UtilityDialog;
import me.calrolix.standard2.R;

import static me.calrolix.standard2.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's shared views, started as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class SharedViewsTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh caller
     * activity.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    /** Starts the roadblock for a result, taps a button and gives the result code. */
    private int roadblockResult(int button, String resultExtra) {
        // Under Robolectric this only records the intent; nothing is launched until it is taken
        // back and built below.
        caller.startActivityForResult(new Intent(caller, RoadblockActivity.class)
                .putExtra(RoadblockActivity.EXTRA_TEXT_COLOR, "#003F55")
                .putExtra(RoadblockActivity.EXTRA_ROADBLOCK_IMAGE, R.drawable.alert_icon)
                .putExtra(RoadblockActivity.EXTRA_BUTTON_IMAGE, R.drawable.common_dialog_background)
                .putExtra(RoadblockActivity.EXTRA_PHONE_IMAGE, R.drawable.phone_icon_large)
                .putExtra(RoadblockActivity.EXTRA_MAIN_CONTENT, "Allow camera access."),
                RoadblockActivity.INTENT_REQUEST_START_ROADBLOCK);
        // getNextStartedActivityForResult removes the entry it returns, so a second call in the
        // same test gets the second roadblock's intent.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        RoadblockActivity roadblock = Robolectric.buildActivity(RoadblockActivity.class, started).setup().get();
        TextView main = roadblock.findViewById(R.id.roadblock_main_text);
        assertEquals("Allow camera access.", main.getText().toString());
        // The hex string extra sets the main text's colour, compared here as a parsed int.
        assertEquals(Color.parseColor("#003F55"), main.getCurrentTextColor());

        roadblock.findViewById(button).performClick();
        assertTrue(roadblock.isFinishing());
        // Clicking either button finishes the roadblock with a result intent that carries the
        // extra named by resultExtra.
        assertTrue(shadowOf(roadblock).getResultIntent().hasExtra(resultExtra));
        return shadowOf(roadblock).getResultCode();
    }

    @Test
    public void roadblockReturnsZeroForPermissionsAndOneForHelp() {
        // The main button returns 0 with the permissions extra; the phone button returns 1 with
        // the call-help extra.
        assertEquals(0, roadblockResult(R.id.roadblock_button, RoadblockActivity.RESULT_INTENT_PERMISSIONS));
        assertEquals(1, roadblockResult(R.id.roadblock_phone_button, RoadblockActivity.RESULT_INTENT_CALL_HELP));
    }

    /** Phone mode offers a call and a second button; alert mode has one button. */
    private UtilityDialog dialog(String title, boolean phone) {
        UtilityDialog dialog = new UtilityDialog(caller, R.style.OverlayDialogStyle, caller.getApplication());
        // The last argument picks phone mode (true) or alert mode (false).
        dialog.setContent(title, "Details", "OK", "Cancel", R.drawable.alert_icon, phone);
        dialog.setAssets("#FFFFFF", "#003F55", "#33A0C6", R.drawable.phone_icon_large, R.drawable.common_dialog_background,
                R.drawable.common_dialog_background, app().mQuicksandBold, app().mQuicksandRegular);
        dialog.show();
        return dialog;
    }

    @Test
    public void utilityDialogRecordsTheCallChoiceAndInAlertModeHidesItsSecondButton() {
        UtilityDialog phone = dialog("Need help?", true);
        assertEquals("Need help?", ((TextView) phone.findViewById(R.id.phoneDialogTopText)).getText().toString());
        // In phone mode the top button records the call choice and dismisses the dialog.
        phone.findViewById(R.id.modal_top_button).performClick();
        assertTrue(phone.getCallHelpDecision());
        assertFalse(phone.isShowing());

        UtilityDialog alert = dialog("No connection", false);
        // In alert mode the second button is fully transparent at alpha 0. A click on it still
        // dismisses the dialog, with no call choice recorded.
        assertEquals(0f, alert.findViewById(R.id.modal_bottom_button).getAlpha(), 0f);
        alert.findViewById(R.id.modal_bottom_button).performClick();
        assertFalse(alert.getCallHelpDecision());
        assertFalse(alert.isShowing());
    }
}
