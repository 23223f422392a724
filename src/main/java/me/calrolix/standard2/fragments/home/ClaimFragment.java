/*
 * Shows the assignments held by the shared application object in one list, split into active and
 * past groups, and passes a tapped assignment to the host activity. onViewCreated first sorts the
 * assignments, then builds the adapter from the two resulting lists. Later calls to
 * initializeAssignmentList sort again and push the fresh lists into that same adapter. The host
 * activity must implement the listener interface, which onAttach checks.
 */
package me.calrolix.standard2.fragments.home;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import me.calrolix.standard2.R;
import me.calrolix.standard2.adapters.ClaimsAdapter;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.utilities.BaseFragment;

public class ClaimFragment extends BaseFragment {

    private ListView mClaimListView;

    private OnFragmentInteractionListener mListener;

    private ClaimsAdapter mClaimsAdapter;

    /**
     * Filled by initializeAssignmentList and handed to the adapter when the view is created; each
     * later refresh replaces both lists with new ones.
     */
    private ArrayList<Assignment> mActiveAssignments;

    private ArrayList<Assignment> mPastAssignments;

    private static final String TAG = "ClaimFragment";

    public ClaimFragment() {
    }

    public static ClaimFragment newInstance() {
        return new ClaimFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sorts the shared assignments again and, once the adapter exists, gives it the new lists;
     * before onViewCreated builds the adapter it only sets the two fields, which the adapter
     * constructor then reads.
     */
    public void initializeAssignmentList() {
        Pair<ArrayList<Assignment>, ArrayList<Assignment>> activePastAssignments = classifyCurrentAssignments();
        mActiveAssignments = activePastAssignments.first;
        mPastAssignments = activePastAssignments.second;
        if (mClaimsAdapter != null) {
            mClaimsAdapter.refreshData(false, mActiveAssignments, mPastAssignments);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_claim, container, false);
    }

    /**
     * Photo needed and in progress count as active, ready counts as active only until rating is
     * done, and every other status counts as past. For example, a ready assignment whose rating is
     * done goes to the past list. A null source gives two empty lists, so callers never receive
     * null.
     */
    private Pair<ArrayList<Assignment>, ArrayList<Assignment>> classifyCurrentAssignments() {
        ArrayList<Assignment> activeAssignments = new ArrayList<>();
        ArrayList<Assignment> pastAssignments = new ArrayList<>();
        ArrayList<Assignment> assignments = sharedApp().getAllAssignments();
        if (assignments == null) {
            return new Pair<>(activeAssignments, pastAssignments);
        }
        for (Assignment a : assignments) {
            Assignment.AssignmentActionStatus status = a.getActionStatus();
            switch (status) {
                case PHOTO_NEEDED:
                case IN_PROGRESS:
                    activeAssignments.add(a);
                    break;
                case READY:
                    if (!a.isDoneRating()) {
                        activeAssignments.add(a);
                    } else {
                        pastAssignments.add(a);
                    }
                    break;
                default:
                    pastAssignments.add(a);
            }
        }

        return new Pair<>(activeAssignments, pastAssignments);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the adapter is built, because the constructor below takes the two list
        // fields it fills.
        initializeAssignmentList();
        mClaimListView = (ListView)view.findViewById(R.id.claimsListView);
        mClaimsAdapter = new ClaimsAdapter(getContext(), mActiveAssignments, mPastAssignments);
        mClaimListView.setAdapter(mClaimsAdapter);
        mClaimListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Only items that are Assignments are passed on; anything else the adapter returns
                // at a position is ignored.
                Object item = mClaimsAdapter.getItem(pos);
                if (item instanceof Assignment) {
                    Assignment assignment = (Assignment)item;
                    mListener.viewClaim(assignment);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once if the host does not implement the listener, so the click handler can call
        // it without a type check.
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
    /**
     * Implemented by the host activity; receives the assignment the user tapped.
     */
    public interface OnFragmentInteractionListener {
        void viewClaim(Assignment assignment);
    }


}
