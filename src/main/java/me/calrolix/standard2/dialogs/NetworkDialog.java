/*
 * Shows the network alert in the shared utility layout, with fixed header and content text. The
 * top button calls the listener and then dismisses, while the bottom button only dismisses.
 * setDialogListener must be called before the top button can be pressed, because the click handler
 * calls mListener directly.
 */
package me.calrolix.standard2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import me.calrolix.standard2.R;

public class NetworkDialog extends Dialog {

    private static final String TAG = "NetworkDialog";

    private ImageView mMainImageView;
    private TextView mHeaderText;
    private TextView mTopText;
    private TextView mBottomText;

    private Button mOkButton;
    private Button mCancelButton;

    private NetworkDialog.OnDialogInteractionListener mListener;

    /**
     * Lets the owner react to the top button. It is called before the dialog dismisses.
     */
    public interface OnDialogInteractionListener {
        void topButtonPressed();
    }

    public NetworkDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.utility_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainImageView = (ImageView) findViewById(R.id.modalMainImage);
        mTopText = (TextView) findViewById(R.id.phoneDialogTopText);
        mTopText.setText(R.string.network_alert_label_header);
        mBottomText = (TextView) findViewById(R.id.phoneDialogBottomText);
        mBottomText.setText(R.string.network_alert_label_content);

        mOkButton = (Button) findViewById(R.id.modal_top_button);
        // Only the top button's text is set here. The bottom button keeps whatever text the layout
        // gives it.
        mOkButton.setText(R.string.network_alert_button_top);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                mListener.topButtonPressed();
                NetworkDialog.this.dismiss();
            }
        });

        mCancelButton = (Button) findViewById(R.id.modal_bottom_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                NetworkDialog.this.dismiss();
            }
        });
    }

    public void setDialogListener(NetworkDialog.OnDialogInteractionListener listener) {
        mListener = listener;
    }
}
