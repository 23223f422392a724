/*
 * Shows a list of FAQs in an expandable list and, on detach, tells the host which FAQs were opened
 * and which were rated. The list arrives in the arguments bundle built by newInstance. It is also
 * saved to and restored from the instance state under the same key. onCreateView reads the
 * arguments after onCreate has restored the state, so the arguments win whenever they are present.
 * onViewCreated then builds the adapter from whichever list is held.
 */
package me.calrolix.standard2.fragments.home;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Set;

import me.calrolix.standard2.R;
import me.calrolix.standard2.adapters.FAQAdapter;
import me.calrolix.standard2.networking.FAQ;
import me.calrolix.standard2.utilities.BaseFragment;

public class FAQFragment extends BaseFragment {

    private ExpandableListView mFaqListView;

    private OnFragmentInteractionListener mListener;

    private FAQAdapter mFaqAdapter;

    private ArrayList<FAQ> mFAQs;

    /**
     * Key for the FAQ list in both the arguments bundle and the saved state bundle.
     */
    public static String EXTRA_FAQS_KEY = "EXTRA_FAQS_KEY";

    private static final String TAG = "FAQFragment";

    public FAQFragment() {}

    /**
     * Passes the list through the arguments, which the framework keeps when it recreates the
     * fragment.
     */
    public static FAQFragment newInstance(ArrayList<FAQ> faqs) {
        FAQFragment faqFragment = new FAQFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(EXTRA_FAQS_KEY, faqs);
        faqFragment.setArguments(bundle);
        return faqFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the list after recreation; onCreateView runs later and replaces it when
        // arguments are present.
        if (savedInstanceState != null) {
            mFAQs = savedInstanceState.getParcelableArrayList(EXTRA_FAQS_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when there is no list, so after a restore mFAQs stays null unless the
        // arguments supply it.
        if (mFAQs != null) {
            outState.putParcelableArrayList(EXTRA_FAQS_KEY, mFAQs);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            mFAQs = arguments.getParcelableArrayList(EXTRA_FAQS_KEY);
        }

        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFaqListView = (ExpandableListView) view.findViewById(R.id.faqListView);

        configureFAQTable();

    }

    private void configureFAQTable() {
        // The adapter receives mFAQs as it stands, which is null when neither the arguments nor
        // the saved state held a list.
        mFaqAdapter = new FAQAdapter(getContext(), mFAQs);
        mFaqListView.setAdapter(mFaqAdapter);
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
        if (mListener != null) {
            // Sends the adapter's opened and rated sets while the listener is still set, before
            // the reference is dropped below.
            mListener.onLeavingFAQs(mFaqAdapter.getOpenedFAQs(), mFaqAdapter.getRatedFAQs());
        }
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * Called from onDetach with the opened set and the rating info gathered while the FAQs
         * were shown.
         */
        void onLeavingFAQs(Set<Integer> openedFaqs, Set<FAQ.FAQRatingInfo> ratedFaqs);
    }
}
