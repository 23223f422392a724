/*
 * Asks for a fingerprint and records whether the user authenticated. On creation it builds a
 * crypto object in encrypt or decrypt mode and starts a FingerprintHelper listening with it. The
 * helper calls back onAuth, which sets the flag and dismisses, or onError, which shows a warning.
 * Each dismissal stops listening first, and callers read isUserAuthenticated and getCryptoObject
 * afterwards.
 */
package me.calrolix.standard2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.MainActivity;
import me.calrolix.standard2.utilities.FingerprintHelper;

public class FingerprintDialog extends Dialog implements FingerprintHelper.Callback {
    private static final String TAG = "FingerprintDialog";

    private FingerprintHelper mFingerprintHelper;
    private FingerprintManager.CryptoObject mCryptoObject;
    private TextView mWarningText;
    private boolean mUserAuthenticated;
    private MainActivity mActivity;
    private boolean mForEncrypting;

    public FingerprintDialog(Context context, boolean isForEncrypting) {
        super(context, R.style.OverlayDialogStyle);
        mForEncrypting = isForEncrypting;
        // The context must be a MainActivity; any other context fails this cast with a
        // ClassCastException.
        mActivity = (MainActivity) context;
        setContentView(R.layout.fingerprint_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserAuthenticated = false;

        Button cancelButton = (Button) findViewById(R.id.fingerprintCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerprintDialog.this.dismiss();
            }
        });

        // The fingerprint API exists only from Android M. Below it the dialog dismisses itself,
        // but the rest of onCreate still runs with no helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFingerprintHelper = new FingerprintHelper(
                    mActivity.getSystemService(FingerprintManager.class),
                    this);
        } else {
            dismiss();
        }

        mWarningText = (TextView) findViewById(R.id.fingerprintWarningText);
        // Stays hidden until onError makes it visible. INVISIBLE keeps its space in the layout, so
        // showing it does not shift the other views.
        mWarningText.setVisibility(View.INVISIBLE);

        TextView mainText = (TextView) findViewById(R.id.fingerprintDialogMainText);
        if (mForEncrypting) {
            mainText.setText(mActivity.getString(R.string.login_label_fingerprint_ask));
        } else {
            mainText.setText(mActivity.getString(R.string.login_label_fingerprint));
        }

        // Built in encrypt or decrypt mode according to mForEncrypting, and handed to the
        // listener. Callers read the same object back through getCryptoObject. Before Android M
        // there is no helper, so nothing listens.
        if (mFingerprintHelper != null) {
            mCryptoObject = FingerprintHelper.initCryptoTools(mForEncrypting, mActivity);
            mFingerprintHelper.startListening(mCryptoObject);
        }
    }

    public boolean isUserAuthenticated() {
        return mUserAuthenticated;
    }

    public FingerprintManager.CryptoObject getCryptoObject() {
        return mCryptoObject;
    }

    /**
     * Every close path goes through here, including the cancel button and onAuth, so listening
     * stops however the dialog ends.
     */
    @Override
    public void dismiss() {
        if (mFingerprintHelper != null) {
            mFingerprintHelper.stopListening();
        }
        super.dismiss();
    }

    @Override
    public void onAuth() {
        Log.d(TAG, "Authenticated!");
        // The flag is set before dismissing, so it is already true when the dialog closes.
        mUserAuthenticated = true;
        dismiss();
    }

    @Override
    public void onError() {
        Log.d(TAG, "Error!");
        // The dialog stays open after an error; only the warning text changes.
        mWarningText.setVisibility(View.VISIBLE);
    }
}
