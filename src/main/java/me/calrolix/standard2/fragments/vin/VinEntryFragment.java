/*
 * Collects a VIN typed by the user and hands it to the host activity when the keyboard's editor
 * action fires. Two input filters shape the text as it is entered: one caps it at 17 characters,
 * and one drops the letters I, O and Q in either case. A phone button forwards to the host, and
 * clearVIN lets the host empty the field. onAttach requires the host to implement
 * OnFragmentInteractionListener.
 */
package me.calrolix.standard2.fragments.vin;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;

public class VinEntryFragment extends BaseFragment {
    // Local vars
    private EditText mVinEntryEditText;
    private ImageButton mVinEntryPhoneButton;
    private OnFragmentInteractionListener mListener;

    private TextView mVinEntryHeader;
    private TextView mVinEntryDescription;

    /**
     * Letters the char filter drops, listed in both lower and upper case, since indexOf matches
     * exactly.
     */
    private String vinBlockCharacterSet = "iIoOqQ";
    /**
     * Filled in onViewCreated and handed to the EditText. setFilters replaces any filters the
     * field already had, so every filter it needs must be in this array.
     */
    private InputFilter[] filters = new InputFilter[2];
    /**
     * Caps the field at 17 characters; input beyond the cap is cut off rather than rejected with
     * an error.
     */
    private InputFilter lengthFilter = new InputFilter.LengthFilter(17);
    private InputFilter charFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Each inserted character of the set is dropped, so a typed "o" gives "" and a pasted
            // "1Oq2" gives "12", while null keeps input with none of them unchanged. Deletions
            // pass an empty source, which is kept as it is and so still deletes.
            StringBuilder kept = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (vinBlockCharacterSet.indexOf(source.charAt(i)) < 0) kept.append(source.charAt(i));
            }
            return kept.length() == end - start ? null : kept;
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment VinEntryFragment.
     */
    public static VinEntryFragment newInstance() {
        // No arguments Bundle is set, so getArguments() stays null for this fragment.
        return new VinEntryFragment();
    }

    public VinEntryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vin_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both filters are built as fields and only joined into the array here, before setFilters
        // uses it below.
        filters[0] = lengthFilter; filters[1] = charFilter;

        mVinEntryPhoneButton = (ImageButton) view.findViewById(R.id.vinEntryPhoneButton);
        mVinEntryPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.callFromVinEntry();
            }
        });

        mVinEntryEditText = (EditText) view.findViewById(R.id.VinEntryEditText);
        // From here on every change to the field, typed, pasted or set in code, passes through
        // both filters.
        mVinEntryEditText.setFilters(filters);
        mVinEntryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Empty text is not submitted. Any other length up to 17 is passed on, since
                // nothing here requires exactly 17.
                if (textView.getText().length() > 0) {
                    mListener.vinEntrySubmission(textView.getText().toString());
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for it still runs.
                return false;
            }
        });

        mVinEntryDescription = (TextView) view.findViewById(R.id.vinEntryInstructions);
        mVinEntryHeader = (TextView) view.findViewById(R.id.vinEntryHeader);
        setTypefaces();
    }

    private void setTypefaces() {
        ArrayList<TextView> regularTextViewList = new ArrayList<>(Arrays.asList(
                mVinEntryDescription,
                mVinEntryHeader
        ));
        setTextViewTypefaces(regularTextViewList, mRegularQuicksand);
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

    /**
     * The empty text still passes through the filters, which keep deletions. mVinEntryEditText is
     * set only in onViewCreated, so call this only after the view exists.
     */
    public void clearVIN() {
        mVinEntryEditText.setText("");
    }

    /**
     * vinEntrySubmission receives the filtered text as typed; callFromVinEntry answers the phone
     * button.
     */
    public interface OnFragmentInteractionListener {
        void callFromVinEntry();
        void vinEntrySubmission(String vinNumber);
    }
}
