/*
 * Full-screen blocking screen whose look and text come entirely from intent extras, and which
 * closes itself with a result that records the user's choice. onCreate copies the extras into
 * fields. setupViews then applies those fields to the views inflated from activity_roadblock and
 * wires the two buttons. The main button finishes with result code 0 and a
 * RESULT_INTENT_PERMISSIONS extra. The phone button finishes with result code 1 and a
 * RESULT_INTENT_CALL_HELP extra, so a caller using startActivityForResult can tell which was
 * pressed.
 */
package me.calrolix.mobile.sdk.shared_views;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.calrolix.mobile.R;

public class RoadblockActivity extends AppCompatActivity {

    /**
     * Request code value published by this class; nothing in this class reads it.
     */
    public static final int INTENT_REQUEST_START_ROADBLOCK = 3;
    /**
     * Keys of the returned intent: which key is present tells which button was pressed, while the
     * string values are fixed labels.
     */
    public static final String RESULT_INTENT_PERMISSIONS = "access_permissions";
    public static final String RESULT_INTENT_CALL_HELP = "calling_help";

    /**
     * Color extras are strings in any form Color.parseColor accepts, such as "#RRGGBB"; the three
     * image extras are int drawable resource ids; main content is plain text.
     */
    public static final String EXTRA_TEXT_COLOR = "EXTRA_TEXT_COLOR";
    public static final String EXTRA_BUTTON_TEXT_COLOR = "EXTRA_BUTTON_TEXT_COLOR";
    public static final String EXTRA_BACKGROUND_COLOR = "EXTRA_BACKGROUND_COLOR";
    public static final String EXTRA_ROADBLOCK_IMAGE = "EXTRA_ROADBLOCK_IMAGE";
    public static final String EXTRA_BUTTON_IMAGE = "EXTRA_BUTTON_IMAGE";
    public static final String EXTRA_PHONE_IMAGE = "EXTRA_PHONE_IMAGE";
    public static final String EXTRA_MAIN_CONTENT = "EXTRA_MAIN_CONTENT";

    private RelativeLayout mBackgroundLayout;
    private TextView mTopText;
    private TextView mMainText;
    private TextView mBottomText;
    private ImageView mRoadblockImageView;
    private Button mRoadblockButton;

    /**
     * A color field left unset stays 0, which as a color int is fully transparent. An image field
     * left unset stays 0, which is not a valid drawable id, so the three image extras must be
     * supplied for setupViews to load its drawables.
     */
    private int mBackgroundColor;
    private int mMainTextColor;
    private int mButtonTextColor;
    private int mRoadblockImage;
    private int mButtonImage;
    private int mPhoneImage;
    private String mMainContent;

    private ImageButton mPhoneButton;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roadblock);

        // Colors are only set when injected through the intent
        if(getIntent().hasExtra(EXTRA_BACKGROUND_COLOR)) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, which
            // aborts onCreate.
            mBackgroundColor = Color.parseColor(getIntent().getStringExtra(EXTRA_BACKGROUND_COLOR));
        }
        if(getIntent().hasExtra(EXTRA_TEXT_COLOR)) {
            mMainTextColor = Color.parseColor(getIntent().getStringExtra(EXTRA_TEXT_COLOR));
        }
        if(getIntent().hasExtra(EXTRA_BUTTON_TEXT_COLOR)) {
            mButtonTextColor = Color.parseColor(getIntent().getStringExtra(EXTRA_BUTTON_TEXT_COLOR));
        }

        // Image assets
        if(getIntent().hasExtra(EXTRA_BUTTON_IMAGE)) {
            mButtonImage = getIntent().getIntExtra(EXTRA_BUTTON_IMAGE,0);
        }
        if(getIntent().hasExtra(EXTRA_PHONE_IMAGE)) {
            mPhoneImage = getIntent().getIntExtra(EXTRA_PHONE_IMAGE, 0);
        }

        if(getIntent().hasExtra(EXTRA_ROADBLOCK_IMAGE)) {
            mRoadblockImage = getIntent().getIntExtra(EXTRA_ROADBLOCK_IMAGE, 0);
        }

        if(getIntent().hasExtra(EXTRA_MAIN_CONTENT)) {
            mMainContent = getIntent().getStringExtra(EXTRA_MAIN_CONTENT);
        }
        // Runs after setContentView so findViewById can resolve the layout's views, and after all
        // extras are read so every field already holds its final value.
        setupViews();
    }

    private void setupViews(){
        // SET TEXT COLORS EXTRA THINGS
        mBackgroundLayout = (RelativeLayout) findViewById(R.id.roadblock_background);
        mBackgroundLayout.setBackgroundColor(mBackgroundColor);

        mTopText = (TextView) findViewById(R.id.roadblock_top_text);
        mTopText.setTextColor(mMainTextColor);

        mMainText = (TextView) findViewById(R.id.roadblock_main_text);
        // When the main-content extra is absent the field is null, and the text view shows
        // nothing.
        mMainText.setText(mMainContent);
        mMainText.setTextColor(mMainTextColor);

        mBottomText = (TextView) findViewById(R.id.roadblock_bottom_text);
        mBottomText.setTextColor(mMainTextColor);

        mRoadblockImageView = (ImageView) findViewById(R.id.roadblock_image_view);
        mRoadblockImageView.setImageDrawable(getResources().getDrawable(mRoadblockImage));
        mRoadblockButton = (Button) findViewById(R.id.roadblock_button);
        mRoadblockButton.setBackground((getResources().getDrawable(mButtonImage)));
        mRoadblockButton.setTextColor(mButtonTextColor);

        //ON CLICKS SHOULD SET RESULT AND RETURN TO ORIGIN APP
        mRoadblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(RESULT_INTENT_PERMISSIONS, "Accessing Permissions");
                // Result code 0 equals Activity.RESULT_CANCELED, the same code a back press
                // produces; back returns no data, so only the RESULT_INTENT_PERMISSIONS extra
                // distinguishes this tap.
                setResult(0, returnIntent);
                finish();

            }
        });

        mPhoneButton = (ImageButton) findViewById(R.id.roadblock_phone_button);
        mPhoneButton.setBackground(getResources().getDrawable(mPhoneImage));
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(RESULT_INTENT_CALL_HELP, "Calling for Help");
                // Result code 1 equals Activity.RESULT_FIRST_USER, so this choice is also
                // distinguishable by result code alone.
                setResult(1, returnIntent);
                finish();
            }
        });
    }
}
