package me.calrolix.standard2.fragments.activation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;

/*

    The first screen of a launch. Shows the app's name for a moment, then tells the parent
    activity that the splash time is over, so start-up can continue.

 */
public class SplashFragment extends BaseFragment {

    private static final long SPLASH_DURATION_MS = 1500;

    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Fires once; it is removed with the view, so a splash that goes away early never fires.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            mListener.splashTimeout();
        }
    };

    public SplashFragment() {
        // Required empty public constructor
    }

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHandler.postDelayed(mTimeout, SPLASH_DURATION_MS);
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacks(mTimeout);
        super.onDestroyView();
    }

    // communication with parent activity
    public interface OnFragmentInteractionListener {
        void splashTimeout();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
