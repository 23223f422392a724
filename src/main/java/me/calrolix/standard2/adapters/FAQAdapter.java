/*
 * Shows FAQs as an expandable list in which each question expands to a single answer row with yes
 * and no buttons. A tap on either button goes through AnswerViewHolderListener to onRate. onRate
 * stores the rating on the FAQ, records it in the rated set and redraws the list, so bindFAQ marks
 * the chosen button. Callers read what was rated through the two getters.
 */
package me.calrolix.standard2.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import me.calrolix.standard2.R;
import me.calrolix.standard2.networking.FAQ;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

public class FAQAdapter extends BaseExpandableListAdapter implements AnswerViewHolderListener {
    private Context mContext;
    private ArrayList<FAQ> mFAQs;
    /**
     * Ids of FAQs the user has rated; within this class only onRate adds to it.
     */
    private Set<Integer> mOpenedFAQs = new HashSet<>();
    /**
     * One entry per FAQ (FAQRatingInfo is equal by id); a later tap replaces the earlier entry.
     */
    private Set<FAQ.FAQRatingInfo> mRatedFAQs = new HashSet<>();

    public FAQAdapter(Context context, ArrayList<FAQ> faqs) {
        this.mContext = context;
        this.mFAQs = faqs;
    }

    /**
     * Both getters return the live sets, so a caller sees later ratings and can change the
     * contents.
     */
    public Set<Integer> getOpenedFAQs() { return mOpenedFAQs; }
    public Set<FAQ.FAQRatingInfo> getRatedFAQs() { return mRatedFAQs; }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mFAQs.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every question has exactly one child, its answer row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mFAQs.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mFAQs.get(groupPosition).getAnswer();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        QuestionViewHolder groupViewHolder;
        // An expanded group shows the close icon and a collapsed one shows the open icon.
        int image = isExpanded ? R.drawable.faq_close : R.drawable.faq_open;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.faq_header, null);
            groupViewHolder = new QuestionViewHolder(convertView);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (QuestionViewHolder) convertView.getTag();
        }

        groupViewHolder.questionView.setText(mFAQs.get(groupPosition).getTitle());
        groupViewHolder.toggleImage.setImageResource(image);

        return convertView;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        AnswerViewHolder childViewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.faq_answer, null);
            childViewHolder = new AnswerViewHolder(convertView, this);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (AnswerViewHolder)convertView.getTag();
        }

        // Rebinding on every call points a recycled holder at the current FAQ, so a later tap
        // rates the right one.
        childViewHolder.bindFAQ(mFAQs.get(groupPosition));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * If FAQ 7 gets yes and then no, the first tap adds (7, yes). The second builds (7, no),
     * removes the equal-by-id (7, yes) and adds the new entry. The remove must come first, because
     * HashSet.add keeps an existing equal element and the new answer would be lost.
     * notifyDataSetChanged rebinds the row so the selected button matches.
     */
    @Override
    public void onRate(AnswerViewHolder answerViewHolder, boolean helpful) {
        FAQ faq = answerViewHolder.faq;

        mOpenedFAQs.add(faq.getId());
        faq.setRating(helpful ? FAQ.FAQRating.HELPFUL : FAQ.FAQRating.NOT_HELPFUL);
        FAQ.FAQRatingInfo ratingInfo = new FAQ.FAQRatingInfo(faq.getId(), helpful);
        mRatedFAQs.remove(ratingInfo);
        mRatedFAQs.add(ratingInfo);

        notifyDataSetChanged();
    }

    private class QuestionViewHolder {
        public final TextView questionView;
        public final ImageView toggleImage;

        public QuestionViewHolder(View view) {
            questionView = (TextView)view.findViewById(R.id.faqQuestion);
            toggleImage = (ImageView)view.findViewById(R.id.faqToggleButton);
        }
    }

    /**
     * Kept package-visible because AnswerViewHolderListener names this type in onRate.
     */
    class AnswerViewHolder implements View.OnClickListener {
        public final Button mYesButton;
        public final Button mNoButton;
        public final TextView mAnswerView;
        private AnswerViewHolderListener mListener;

        private FAQ faq;

        public AnswerViewHolder(View view, AnswerViewHolderListener listener) {
            mListener = listener;
            mAnswerView = (TextView)view.findViewById(R.id.faqAnswer);
            mNoButton = (Button)view.findViewById(R.id.faqNoButton);
            mYesButton = (Button)view.findViewById(R.id.faqYesButton);

            mYesButton.setOnClickListener(this);
            mNoButton.setOnClickListener(this);
            setTypefaces();
        }

        private void setTypefaces() {
            Typeface quicksandRegularTypeface = ((CalrolixStandardApp) mContext.getApplicationContext()).mQuicksandRegular;

            mAnswerView.setTypeface(quicksandRegularTypeface);
            mNoButton.setTypeface(quicksandRegularTypeface);
            mYesButton.setTypeface(quicksandRegularTypeface);
        }

        public void bindFAQ(FAQ faq) {
            this.faq = faq;

            mAnswerView.setText(faq.getAnswer());

            // An unrated FAQ clears both buttons. A rated one selects exactly the button that
            // matches its rating, so a recycled row never keeps the other FAQ's choice.
            if (faq.getRating() == FAQ.FAQRating.NOT_YET_RATED) {
                mYesButton.setSelected(false);
                mNoButton.setSelected(false);
            } else {
                mYesButton.setSelected(faq.getRating() == FAQ.FAQRating.HELPFUL);
                mNoButton.setSelected(faq.getRating() == FAQ.FAQRating.NOT_HELPFUL);
            }
        }

        @Override
        public void onClick(View v) {
            // The yes button counts as helpful; any other button, meaning the no button, counts as
            // not helpful.
            if (v instanceof Button) {
                mListener.onRate(this, v == mYesButton);
            }
        }

    }
}
