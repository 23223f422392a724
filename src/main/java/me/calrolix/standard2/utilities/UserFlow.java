/*
 * Sorts the app's screens into named user flows. Each constant carries a lowercase string, which
 * toString returns. A static map ties fragment and activity classes to constants, so that flowName
 * can report which flow a screen class belongs to, with NONE for any class not registered. Several
 * classes share one flow, so the lookup is many-to-one and cannot be reversed to a single screen.
 */
package me.calrolix.standard2.utilities;

import java.util.HashMap;
import java.util.Map;

import me.calrolix.standard2.activities.EmailActivity;
import me.calrolix.standard2.activities.FeedbackActivity;
import me.calrolix.standard2.activities.FeedbackCommentsActivity;
import me.calrolix.standard2.activities.FeedbackCompleteActivity;
import me.calrolix.standard2.activities.WebViewActivity;
import me.calrolix.standard2.fragments.activation.CodeInputFragment;
import me.calrolix.standard2.fragments.activation.CreateAccountFragment;
import me.calrolix.standard2.fragments.activation.ExistingAccountFragment;
import me.calrolix.standard2.fragments.activation.ForgotPasswordFragment;
import me.calrolix.standard2.fragments.activation.InitialChoiceFragment;
import me.calrolix.standard2.fragments.activation.LoginFragment;
import me.calrolix.standard2.fragments.activation.UpdateRequestFragment;
import me.calrolix.standard2.fragments.emailEstimate.EmailOptionFragment;
import me.calrolix.standard2.fragments.home.ClaimFragment;
import me.calrolix.standard2.fragments.home.EstimateFragment;
import me.calrolix.standard2.fragments.home.FAQFragment;
import me.calrolix.standard2.fragments.home.HomeInProgressFragment;
import me.calrolix.standard2.fragments.home.PendingLiabilityFragment;
import me.calrolix.standard2.fragments.home.SupplementInfoFragment;
import me.calrolix.standard2.fragments.photos.AdditionalPhotosFragment;
import me.calrolix.standard2.fragments.photos.PhotoCompletionFragment;
import me.calrolix.standard2.fragments.photos.PhotoIntroFragment;
import me.calrolix.standard2.fragments.photos.PhotoReviewFragment;
import me.calrolix.standard2.fragments.preferences.PreferencesFragment;
import me.calrolix.standard2.fragments.vin.VinEntryFragment;
import me.calrolix.standard2.fragments.vin.VinPhotoIntroFragment;
import me.calrolix.standard2.fragments.vin.VinProcessOverviewFragment;
import me.calrolix.standard2.fragments.vin.VinTransitionFragment;

public enum UserFlow {

    NONE("none"), // No matching flow

    /**
     * flowName never returns these three constants or NONE's peers, since no class maps to them;
     * they are reachable only by naming them directly.
     */
    DEEP_LINK_RESET_PASSWORD("deep_link_reset_password"),
    DEEP_LINK_ACTIVATION_CODE("deep_link_activation_code"),
    PUSH_NOTIFICATION_TAPPED("push_notification_tapped"),

    INITIAL("initial"),
    NEW_INSPECTION("new_inspection"),
    LOGIN("login"),

    VIN("vin"),

    PHOTOS("photos"),
    REQUESTED_PHOTOS("requested_photos"),

    HOME("home"),
    PREFERENCES("preferences"),
    FAQS("faqs"),

    CLAIM_DETAIL("claim_detail"),
    SUPPLEMENT_INFO("supplement_info"),
    ESTIMATE("estimate"),

    FEEDBACK("feedback"),

    TERMS_AND_CONDITIONS("terms_and_conditions");

    /**
     * Holds the string form that toString returns; name() still gives the uppercase constant name.
     */
    private final String flowName;

    UserFlow(final String flowName) {

        this.flowName = flowName;
    }

    /**
     * String concatenation and String.valueOf(Object) yield this value, e.g. "claim_detail" for
     * CLAIM_DETAIL, while UserFlow.valueOf expects "CLAIM_DETAIL".
     */
    @Override
    public String toString() {

        return flowName;
    }


    /**
     * Double-brace initialization builds an anonymous HashMap subclass whose instance initializer
     * fills it once, when the enum class loads. Lookup uses Class equality, so a subclass of a
     * listed screen is not matched.
     */
    private static Map<Class, UserFlow> flowMap = new HashMap<Class, UserFlow>() {
        {
            put(InitialChoiceFragment.class, UserFlow.INITIAL);

            put(CodeInputFragment.class, UserFlow.NEW_INSPECTION);
            put(CreateAccountFragment.class, UserFlow.NEW_INSPECTION);
            put(ExistingAccountFragment.class, UserFlow.NEW_INSPECTION);
            put(UpdateRequestFragment.class, UserFlow.NEW_INSPECTION);

            put(LoginFragment.class, UserFlow.LOGIN);
            put(ForgotPasswordFragment.class, UserFlow.LOGIN);

            put(VinProcessOverviewFragment.class, UserFlow.VIN);
            put(VinEntryFragment.class, UserFlow.VIN);
            put(VinPhotoIntroFragment.class, UserFlow.VIN);
            put(VinTransitionFragment.class, UserFlow.VIN);

            put(PhotoIntroFragment.class, UserFlow.PHOTOS);
            put(PhotoReviewFragment.class, UserFlow.PHOTOS);
            put(PhotoCompletionFragment.class, UserFlow.PHOTOS);
            put(AdditionalPhotosFragment.class, UserFlow.PHOTOS);

            // EmailActivity falls under PREFERENCES, while EmailOptionFragment below falls under
            // ESTIMATE.
            put(PreferencesFragment.class, UserFlow.PREFERENCES);
            put(EmailActivity.class, UserFlow.PREFERENCES);

            // ClaimFragment is the only class mapped to HOME; HomeInProgressFragment maps to
            // CLAIM_DETAIL.
            put(ClaimFragment.class, UserFlow.HOME);
            put(FAQFragment.class, UserFlow.FAQS);
            put(WebViewActivity.class, UserFlow.TERMS_AND_CONDITIONS);

            put(HomeInProgressFragment.class, UserFlow.CLAIM_DETAIL);
            put(PendingLiabilityFragment.class, UserFlow.CLAIM_DETAIL);
            put(SupplementInfoFragment.class, UserFlow.SUPPLEMENT_INFO);
            put(EstimateFragment.class, UserFlow.ESTIMATE);
            put(EmailOptionFragment.class, UserFlow.ESTIMATE);

            put(FeedbackActivity.class, UserFlow.FEEDBACK);
            put(FeedbackCommentsActivity.class, UserFlow.FEEDBACK);
            put(FeedbackCompleteActivity.class, UserFlow.FEEDBACK);
        }};


    /**
     * For example, flowName(VinEntryFragment.class) returns VIN, and an unlisted class returns
     * NONE. So does null, because HashMap.containsKey(null) is false when no null key was put.
     */
    public static UserFlow flowName(Class fragClass) {

        // Checking containsKey first means callers never receive null for an unknown class.
        return flowMap.containsKey(fragClass) ? flowMap.get(fragClass) : NONE;
    }
}
