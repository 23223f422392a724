/*
 * Robolectric tests of the rating flow that opens from the estimate's next button.
 * FeedbackActivity asks two questions, each scored on a FeedbackSlider that runs from not
 * applicable through 0 to 10; FeedbackCommentsActivity edits an optional comment. When the rating
 * is submitted, the stub server stores it, and claimRating reads it back. Robolectric does not run
 * the activity stack, so each next screen is started by hand with EstimateScreens.next, and
 * results are passed back with returnResult. The press helper repeats clicks; from unrated, the
 * first plus lands on 0, so n plus presses give a score of n minus 1.
 */
package me.calrolix.standard2.estimate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.FeedbackActivity;
import me.calrolix.standard2.activities.FeedbackCommentsActivity;
import me.calrolix.standard2.activities.FeedbackCompleteActivity;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.custom_views.FeedbackSlider;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static me.calrolix.standard2.estimate.EstimateScreens.next;
import static me.calrolix.standard2.estimate.EstimateScreens.returnResult;
import static me.calrolix.standard2.estimate.EstimateScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void nextStepsRatesTheClaimThenThanksAndHidesTheNextButton() {
        // The server is kept so the submitted rating can be read back from it.
        StubServer server = AppHarness.server();
        HomeActivity home = EstimateScreens.estimate();
        FeedbackActivity feedback = nextSteps(home);

        assertTrue(text(feedback, R.id.questionTextView).contains("Calrolix Stub Insurance"));
        // The comment button is hidden on the first question and appears only on the second.
        assertEquals(View.GONE, feedback.findViewById(R.id.addCommentButton).getVisibility());
        // Eight presses from unrated: the first reaches 0 and the other seven raise it to 7, the
        // rating checked below.
        press(feedback, R.id.plusButton, 8);
        feedback.findViewById(R.id.nextButton).performClick();
        // On the second question the next button becomes the submit button and reads Done.
        assertEquals("Done", text(feedback, R.id.nextButton));
        // Ten presses give 9, the second score checked below.
        press(feedback, R.id.plusButton, 10);
        FeedbackCommentsActivity comments = openComments(feedback);
        ((EditText) comments.findViewById(R.id.commentEditText)).setText("Quick and friendly");
        comments.findViewById(R.id.saveButton).performClick();
        // Robolectric does not deliver activity results, so the comment is passed back to the
        // feedback screen by hand.
        returnResult(comments, feedback);
        assertEquals("Edit comment", text(feedback, R.id.addCommentButton));
        feedback.findViewById(R.id.nextButton).performClick();

        // Submitting runs in the background, so the test waits for the activity to finish before
        // it reads the stored rating.
        waitFor(feedback::isFinishing);
        Map<String, Object> rating = server.claimRating(203);
        assertEquals(7, rating.get("rating"));
        assertEquals(9, rating.get("calrolix_rating"));
        assertEquals("Quick and friendly", rating.get("comments"));
        assertEquals(true, rating.get("nps_rating"));
        assertTrue(app().getCurrentAssignment().isDoneRating());
        // The completion screen is what the feedback activity started last before finishing.
        FeedbackCompleteActivity complete = next(feedback, FeedbackCompleteActivity.class);
        complete.findViewById(R.id.viewMyEstimateButton).performClick();
        assertTrue(complete.isFinishing());
        // Home gets the feedback result and hides its next button with INVISIBLE, which keeps its
        // layout space.
        returnResult(feedback, home);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.estimateNextButton).getVisibility());
    }

    @Test
    public void sliderRunsFromNotApplicableThroughZeroToTen() {
        AppHarness.server();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View next = feedback.findViewById(R.id.nextButton);
        // Next stays disabled until a score, even 0, is chosen.
        assertFalse(next.isEnabled());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.slideToRateTextView).getVisibility());

        press(feedback, R.id.plusButton, 1);
        assertEquals("0", text(feedback, R.id.scoreTextView));
        assertEquals(View.INVISIBLE, feedback.findViewById(R.id.minusButton).getVisibility());
        assertTrue(next.isEnabled());
        // Eleven presses from 0 stop at 10, so the top end holds and the plus button is hidden
        // there.
        press(feedback, R.id.plusButton, 11);
        assertEquals("10", text(feedback, R.id.scoreTextView));
        assertEquals(View.INVISIBLE, feedback.findViewById(R.id.plusButton).getVisibility());
        // performClick fires even on a hidden button, so the eleventh minus press, made at 0 where
        // minus is hidden, takes the slider back to not applicable.
        press(feedback, R.id.minusButton, 11);
        assertEquals(View.INVISIBLE, feedback.findViewById(R.id.accessoryView).getVisibility());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.slideToRateTextView).getVisibility());

        next.performClick();
        assertFalse("the second question starts unrated", next.isEnabled());
        // Back from the second question returns to the first, where the comment button is gone
        // again.
        feedback.findViewById(R.id.backButton).performClick();
        assertEquals(View.GONE, feedback.findViewById(R.id.addCommentButton).getVisibility());
        // Back on the first question leaves the flow and finishes the activity.
        feedback.findViewById(R.id.backButton).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void draggingTheThumbALittleKeepsTheScoreTheButtonsSet() {
        AppHarness.server();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Six presses set the score to 5.
        press(feedback, R.id.plusButton, 6);
        // The thumb must be laid out away from the left edge before its on-screen rectangle gives
        // coordinates to touch.
        waitFor(() -> feedback.findViewById(R.id.sliderThumb).getLeft() > 0);

        Rect thumb = new Rect();
        feedback.findViewById(R.id.sliderThumb).getGlobalVisibleRect(thumb);
        FeedbackSlider slider = feedback.findViewById(R.id.feedbackSlider);
        // Touch down at the thumb's center, then move one pixel; such a small drag must not
        // replace the score the buttons set.
        slider.onTouch(slider, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.centerY(), 0));
        slider.onTouch(slider, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, thumb.centerX() + 1, thumb.centerY(), 0));
        assertEquals("5", text(feedback, R.id.scoreTextView));
    }

    @Test
    public void sliderMadeInCodeTakesAScore() {
        // A slider built in code with only a context still inflates its score label, and setScore
        // takes the score itself rather than a count of presses.
        FeedbackSlider slider = new FeedbackSlider(app());
        slider.setScore(3);
        assertEquals("3", ((TextView) slider.findViewById(R.id.scoreTextView)).getText().toString());
    }

    @Test
    public void notApplicableScoreAndNoCommentAreLeftOutOfTheRating() {
        StubServer server = AppHarness.server();
        FeedbackActivity feedback = nextSteps(EstimateScreens.estimate());

        // One plus reaches 0 and one minus goes back to not applicable for the first question.
        press(feedback, R.id.plusButton, 1);
        press(feedback, R.id.minusButton, 1);
        feedback.findViewById(R.id.nextButton).performClick();
        // Four presses give 3 for the second question.
        press(feedback, R.id.plusButton, 4);
        feedback.findViewById(R.id.nextButton).performClick();

        waitFor(feedback::isFinishing);
        Map<String, Object> rating = server.claimRating(203);
        // A missing key and a stored null both read as null here; either way, no value was sent
        // for the not-applicable score or the missing comment.
        assertNull(rating.get("rating"));
        assertEquals(3, rating.get("calrolix_rating"));
        assertNull(rating.get("comments"));
    }

    @Test
    public void cancellingCommentEditsAsksBeforeDiscardingThem() {
        AppHarness.server();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The lowest score is enough to enable next, which leads to the second question where
        // comments can be added.
        press(feedback, R.id.plusButton, 1);
        feedback.findViewById(R.id.nextButton).performClick();
        FeedbackCommentsActivity comments = openComments(feedback);
        Button save = comments.findViewById(R.id.saveButton);
        // Save stays disabled while the field is empty.
        assertFalse(save.isEnabled());
        ((EditText) comments.findViewById(R.id.commentEditText)).setText("Fast");
        save.performClick();
        returnResult(comments, feedback);

        comments = openComments(feedback);
        EditText field = comments.findViewById(R.id.commentEditText);
        // Reopening the screen fills the field with the comment saved before.
        assertEquals("Fast", field.getText().toString());
        field.setText("Slow");
        comments.findViewById(R.id.cancelButton).performClick();
        Dialog discard = ShadowDialog.getLatestDialog();
        assertEquals(comments.getString(R.string.discard_alert_label_header), ((TextView) discard.findViewById(R.id.phoneDialogTopText)).getText().toString());
        // The dialog's bottom button keeps the user editing, so the screen stays open.
        discard.findViewById(R.id.modal_bottom_button).performClick();
        assertFalse(comments.isFinishing());
        comments.findViewById(R.id.cancelButton).performClick();
        // The top button discards the edit; the result still carries the earlier saved comment,
        // not the discarded text.
        ShadowDialog.getLatestDialog().findViewById(R.id.modal_top_button).performClick();
        assertTrue(comments.isFinishing());
        assertEquals("Fast", shadowOf(comments).getResultIntent().getStringExtra(FeedbackCommentsActivity.EXTRA_COMMENTS));

        comments = openComments(feedback);
        ((EditText) comments.findViewById(R.id.commentEditText)).setText("");
        comments.findViewById(R.id.cancelButton).performClick();
        // When the field has been emptied, cancelling needs no confirmation, and the saved comment
        // is still returned.
        assertTrue("an emptied field leaves without asking", comments.isFinishing());
        assertEquals("Fast", shadowOf(comments).getResultIntent().getStringExtra(FeedbackCommentsActivity.EXTRA_COMMENTS));
    }

    private static FeedbackActivity nextSteps(HomeActivity home) {
        home.findViewById(R.id.estimateNextButton).performClick();
        return next(home, FeedbackActivity.class);
    }

    private static FeedbackCommentsActivity openComments(FeedbackActivity feedback) {
        feedback.findViewById(R.id.addCommentButton).performClick();
        return next(feedback, FeedbackCommentsActivity.class);
    }

    /**
     * Clicks the same button the given number of times, looking it up again before each click.
     */
    private static void press(Activity activity, int button, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(button).performClick();
        }
    }
}
