/*
 * Base fragment that copies the application's three Quicksand typefaces into fields in onCreate.
 * It also offers helpers that apply one typeface to a list of text views and that reach the
 * application object. Both onCreate and sharedApp cast getActivity's application, so both need the
 * fragment to be attached to an activity.
 */
package me.calrolix.standard2.utilities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {

    protected Typeface mRegularQuicksand, mLightQuicksand, mBoldQuicksand;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CalrolixStandardApp sharedApp = (CalrolixStandardApp) getActivity().getApplication();
        mLightQuicksand = sharedApp.mQuicksandLight;
        mRegularQuicksand = sharedApp.mQuicksandRegular;
        mBoldQuicksand = sharedApp.mQuicksandBold;
    }

    protected void setTextViewTypefaces(final ArrayList<TextView> list, final Typeface typeface) {
        for (final TextView textView : list) {
            textView.setTypeface(typeface);
        }
    }

    protected CalrolixStandardApp sharedApp() {
        return (CalrolixStandardApp) getActivity().getApplication();
    }
}
