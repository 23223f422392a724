/*
 * Inflates the home header layout into this LinearLayout and keeps the result in rootView; it adds
 * no behavior of its own.
 */
package me.calrolix.standard2.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import me.calrolix.standard2.R;

public class HomeHeaderView extends LinearLayout {

    View rootView;

    public HomeHeaderView(Context context) {
        super(context);        init(context);
    }

    public HomeHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Because this view is passed as the parent, inflate returns it, so rootView refers to
        // this view.
        rootView = inflate(context, R.layout.home_header_view, this);
    }
}
