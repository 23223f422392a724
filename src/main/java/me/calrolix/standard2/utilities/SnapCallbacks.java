package me.calrolix.standard2.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import me.calrolix.standard2.R;

public class SnapCallbacks {
    /**
     * loadCameraIntent
     * <p/>
     * Loads and configures an Intent for Calrolix Camera SDK.
     *
     * @param cameraIntent Camera Intent waiting to be configured.
     */
    public static void loadCameraIntent(Intent cameraIntent) {
        cameraIntent.putExtra("CAMERA_BUTTON_EXTRA", R.drawable.camera_button);
        cameraIntent.putExtra("CAMERA_HELP_IMAGE", R.drawable.help_button);
        cameraIntent.putExtra("CAMERA_APPROVE_EXTRA",
                R.drawable.camera_approve);
        cameraIntent.putExtra("CAMERA_RETAKE_EXTRA", R.drawable.camera_retake);
        cameraIntent.putExtra("CAMERA_APPROVE_LAND",
                R.drawable.camera_landscape_approve);
        cameraIntent.putExtra("CAMERA_RETAKE_LAND",
                R.drawable.camera_landscape_retake);
        cameraIntent.putExtra("CAMERA_HEAVY_FONT", "fonts/Quicksand-Bold.ttf");
        cameraIntent.putExtra("CAMERA_BOLD_FONT", "fonts/Quicksand-Regular.ttf");
        cameraIntent.putExtra("CAMERA_REGULAR_FONT", "fonts/Quicksand-Light.ttf");
        cameraIntent.putExtra("CAMERA_TEXT_COLOR", "#003F55");
        cameraIntent.putExtra("CAMERA_PROGRESS_COLOR", "#33A0C6");
        cameraIntent.putExtra("CAMERA_ADDITIONAL_DONE_TEXT_COLOR_EXTRA", "#33A0C6");
    }

    /**
     * showOrHideTextField
     * <p/>
     * Depending on the current state of an EditText, this method
     * swaps its state.
     *
     * @param toggleBtn      The show/hide button to register the input the toggle
     *                       switch.
     * @param textField      The EditText field to be transformed based on input
     *                       type.
     */
    public static void showOrHideTextField(final Button toggleBtn,
                                           EditText textField,
                                           Context context) {
        final String showString =
                context.getString(R.string.login_password_button_show);
        final String hideString =
                context.getString(R.string.login_password_button_hide);
        if (toggleBtn.getText().toString().equals(showString)) {
            toggleBtn.setText(hideString);
            textField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            toggleBtn.setText(showString);
            textField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        textField.setSelection(textField.getText().length());
    }

    /**
     * toggleKeyboardOnField
     * <p/>
     * Causes the keyboard for the EditText to open by simulating a touch
     * on the field.
     *
     * @param field The field to open the keyboard for.
     */
    public static void toggleKeyboardOnField(EditText field) {
        MotionEvent event =
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0);
        field.dispatchTouchEvent(event);
        field.dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * static CheckSubmissionCallback
     * <p/>
     * Generic callback used between an activity and listener
     * for an EditText field.
     */
    public interface CheckSubmissionCallback {
        void checkSubmission();
    }

    /**
     * setupPhoneInput
     * <p/>
     * Sets up an actual EditText field with an invisible Android Edit Text representation of
     * the phone number field. Formats the phone number and causes the keyboard to
     * open automatically when the visible field changes focus.
     *
     * @param appearingPhoneText Visible phone number field with formatted text.
     * @param actualPhoneText    Invisible in-line phone number field.
     * @param callback           The CheckSubmissionCallback object to verify input.
     */
    public static void setupPhoneInput(final EditText appearingPhoneText,
                                       final EditText actualPhoneText,
                                       final CheckSubmissionCallback callback) {
        appearingPhoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                SnapCallbacks.toggleKeyboardOnField(actualPhoneText);
            }
        });
        appearingPhoneText.setLongClickable(false);
        appearingPhoneText.requestFocus();
        actualPhoneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                actualPhoneText.setSelection(actualPhoneText.getText().length());
            }
        });
        // This filter will only accept digits
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(
                    CharSequence source,
                    int start,
                    int end,
                    Spanned dest,
                    int dstart,
                    int dend) {
                for (int index = start; index < end; index++) {
                    if (!Character.isDigit(source.charAt(index))) {
                        return "";
                    }
                }
                return null;
            }
        };
        actualPhoneText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(Constants.PHONE_LENGTH_MAX),
                filter});
        actualPhoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing.
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phoneString = actualPhoneText.getText().toString();
                phoneString = formatToPhone(phoneString);
                appearingPhoneText.setText(phoneString);
                if (callback != null) {
                    callback.checkSubmission();
                }
            }
        });
    }

    /**
     * formatToPhone
     * <p/>
     * Formats the provided input string as a phone number.
     *
     * @param input The string to attempt to format.
     * @return String with the formatted phone number.
     */
    public static String formatToPhone(String input) {
        String output = "";
        int len = input.length();
        if (len > 0) {
            if (len <= 3) {
                output = String.format("(%s)", input);
            } else if (len >= 4 && len <= 6) {
                output = String.format("(%s) %s", input.substring(0, 3),
                        input.substring(3, len));
                if (len == 6) {
                    output += "-";
                }
            } else {
                output = String.format("(%s) %s-%s", input.substring(0, 3),
                        input.substring(3, 6),
                        input.substring(6, len));
            }
        }
        return output;
    }
}
