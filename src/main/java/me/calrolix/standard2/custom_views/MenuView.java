/*
 * Builds the menu from a layout and exposes its dismiss button, item rows, claims alert icon,
 * log-out button and heading as public fields, so callers can attach click handling. init inflates
 * the layout, looks up the views and then styles their text. showClaimsAlertView is the only
 * behavior beyond that: it toggles the alert icon.
 */
package me.calrolix.standard2.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

public class MenuView extends RelativeLayout {

    View rootView;
    public ImageButton mMenuDismissButton;
    public LinearLayout mMenuTermsLayout;
    public LinearLayout mMenuNewInspectionLayout;
    public LinearLayout mMenuClaimsLayout;
    public LinearLayout mMenuNotificationsLayout;
    public ImageView mMenuClaimsAlertView;
    public LinearLayout mMenuFAQLayout;
    public Button mMenuLogOutButton;
    public TextView mMenuMainLabel;

    public MenuView(Context context) {
        super(context);
        init(context);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflates into this view, so the lookups below find the menu's children.
        rootView = inflate(context, R.layout.menu_view, this);

        mMenuDismissButton = (ImageButton) findViewById(R.id.menuDismissButton);
        mMenuTermsLayout = (LinearLayout) findViewById(R.id.menuTermsLayout);
        mMenuNewInspectionLayout = (LinearLayout) findViewById(R.id.menuInspectionLayout);
        mMenuClaimsLayout = (LinearLayout) findViewById(R.id.menuClaimsLayout);
        mMenuClaimsAlertView = (ImageView) findViewById(R.id.menuAlertView);
        mMenuNotificationsLayout = (LinearLayout) findViewById(R.id.menuNotificationsLayout);
        mMenuFAQLayout = (LinearLayout) findViewById(R.id.menuFAQLayout);
        mMenuLogOutButton = (Button) findViewById(R.id.menuLogOutButton);
        mMenuMainLabel = (TextView) findViewById(R.id.menuLabel);

        setTypefaces();
    }

    private void setTypefaces() {
        // The application object must be a CalrolixStandardApp, or this cast throws.
        Typeface quicksandRegular = ((CalrolixStandardApp) getContext().getApplicationContext()).mQuicksandRegular;
        Typeface quicksandBold = ((CalrolixStandardApp) getContext().getApplicationContext()).mQuicksandBold;
        // The heading uses the regular face, and each item's label uses bold.
        mMenuMainLabel.setTypeface(quicksandRegular);
        ((TextView)mMenuClaimsLayout.getChildAt(1)).setTypeface(quicksandBold);
        ((TextView)mMenuNewInspectionLayout.getChildAt(1)).setTypeface(quicksandBold);
        ((TextView)mMenuTermsLayout.getChildAt(1)).setTypeface(quicksandBold);
        ((TextView)mMenuNotificationsLayout.getChildAt(1)).setTypeface(quicksandBold);
        ((TextView)mMenuFAQLayout.getChildAt(1)).setTypeface(quicksandBold);


    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the icon keeps its space and the row's layout
     * does not shift when the alert toggles.
     */
    public void showClaimsAlertView(boolean show) {
        mMenuClaimsAlertView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
