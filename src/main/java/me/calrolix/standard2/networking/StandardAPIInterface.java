/*
 * Declares the Retrofit endpoints for activation, accounts, assignments, claims, VIN checks, FAQ
 * ratings, logs and ratings. Each method only describes a request and returns an unexecuted Call,
 * which the caller must enqueue or execute. StandardApiDefaultUserAgent builds the implementation
 * from its Retrofit adapter, and StandardEvent sends logs through postUserLog. Most authenticated
 * calls send the session token under the shared TOKEN name: as a query parameter on GET and
 * JSON-body calls, and as a form field on form-encoded ones. The NON_CANCELABLE header pair ties
 * an endpoint to the client interceptor that reads it.
 */
package me.calrolix.standard2.networking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface StandardAPIInterface {

    /**
     * Parameter name for the session token, so every endpoint sends the token under the same key
     * whether it is a query parameter or a form field.
     */
    String TOKEN = "access_token";
    String NON_CANCELABLE_HEADER = "NON-CANCELABLE: TRUE";
    /**
     * Header name the client interceptor looks up; only its presence is checked, so the value
     * after the colon is never read.
     */
    String NON_CANCELABLE_HEADER_KEY = "NON-CANCELABLE";

    @FormUrlEncoded
    @PUT("activation/{activation_code}")
    Call<ActivationCodeResponse> checkActivationCode(@Path("activation_code") String activationCode,
                                                     @Field("provider_code") String provider);

    @GET("activation/device_activation_code")
    Call<ActivationCode> fetchUserActivationCode();

    /**
     * Returns a list of wrapped assignments; the token goes in the form body, not the query.
     */
    @FormUrlEncoded
    @PUT("link/{activation_code}")
    Call<ArrayList<WrappedAssignment>> linkAssignment(@Path("activation_code") String activationCode,
                                                      @Field(TOKEN) String token);

    /**
     * Bracketed keys such as customer_user[phone] are sent as literal form names, so all user
     * fields share one customer_user prefix.
     */
    @FormUrlEncoded
    @POST("customer_users")
    Call<CustomerUser.CustomerUserResponse> createUser(@Field("customer_user[device_token]") String deviceToken,
                                                       @Field("customer_user[phone]") String phone,
                                                       @Field("customer_user[password]") String password,
                                                       @Field("customer_user[password_confirmation]") String passwordConfirmation,
                                                       @Field("activation_code") String activationCode);

    @GET("assignments")
    Call<ArrayList<WrappedAssignment>> fetchAssignments(@Query(TOKEN) String token);

    /**
     * Fetches one assignment by id, but the response type is still a list of wrapped assignments.
     */
    @GET("assignments/{assignment_id}")
    Call<ArrayList<WrappedAssignment>> fetchAssignment(@Path("assignment_id") long id,
                                                       @Query(TOKEN) String token);

    @FormUrlEncoded
    @PUT("customer_users/secure_update")
    Call<Void> changePassword(@Field(TOKEN) String token,
                                   @Field("customer_user[password]") String password,
                                   @Field("customer_user[password_confirmation]") String passwordConfirmation,
                                   @Field("current_password") String currentDevicePassword);

    /**
     * Sends no session token; the assignment id goes in the query string next to the VIN path
     * segment.
     */
    @GET("vin/{vin_number}")
    Call<VINResponse> checkVin(@Path("vin_number") String vinNumber,
                               @Query("assignment_id") long assignmentId);

    /**
     * Vehicle details are nested two levels deep by their key names, e.g.
     * claim[vehicle_attributes][vin], and the int fields are sent as decimal text.
     */
    @FormUrlEncoded
    @POST("claims")
    Call<WrappedClaim> createClaim(@Field(TOKEN) String token,
                               @Field("device_token") String deviceToken,
                               @Field("claim[claim_number]") String claimNumber,
                               @Field("claim[vehicle_type_id]") int vehicleType,
                               @Field("claim[provider_id]") int providerId,
                               @Field("claim[vehicle_attributes][vin]") String vin,
                               @Field("claim[vehicle_attributes][year]") int year,
                               @Field("claim[vehicle_attributes][make]") String make,
                               @Field("claim[vehicle_attributes][model]") String model,
                               @Field("claim[vehicle_attributes][trim]") String trim);

    @FormUrlEncoded
    @POST("customer_users/recover_password")
    Call<Void> requestResetPassword(@Field("customer_user[phone]") String phone);

    /**
     * Boxed Long ids let a caller pass null, and Retrofit leaves out a form field whose value is
     * null; StandardEvent uses this to omit zero ids.
     */
    @FormUrlEncoded
    @POST("user_logs")
    Call<Void> postUserLog(@Field("user_log[device_timestamp]") Long timestamp,
                           @Field("user_log[device_token]") String deviceToken,
                           @Field("user_log[log_level]") String logLevel,
                           @Field("user_log[log_tag]") String logTag,
                           @Field("user_log[log_details]") String logDetails,
                           @Field("user_log[assignment_id]") Long assignmentId,
                           @Field("user_log[customer_user_id]") Long customerUserId);

    @PUT("assignments/{assignment_id}/faq_ratings")
    Call<Void> updateFAQRating(@Path("assignment_id") long assignmentId,
                               @Query(TOKEN) String token,
                               @Body HashMap<String, Set<HashMap<String, Object>>> faq_ratings_attributes);

    /**
     * Retrofit writes one faq_ids[] pair for each element of the set, so an empty set sends only
     * the token.
     */
    @FormUrlEncoded
    @POST("assignments/{assignment_id}/faq_ratings")
    Call<Void> initializeFAQRating(@Path("assignment_id") long assignmentId,
                                  @Field(TOKEN) String token,
                                  @Field("faq_ids[]") Set<Integer> faqIds);

    /**
     * Credentials go in the HTTP_AUTHORIZATION header, and the String body is passed to the
     * adapter's converter.
     */
    @POST("customer_users/login")
    Call<CustomerUser.CustomerUserResponse> loginUser(@Header("HTTP_AUTHORIZATION") String auth, @Body String body);

    @GET("providers")
    Call<Provider.ProviderResponse> getProvider();

    @GET("estimates/{estimate_id}/email")
    Call<Void> emailEstimatePDF(@Path("estimate_id") int estimate_id,
                               @Query(TOKEN) String token,
                               @Query("email") String email);

    /**
     * submitFeedback, submitNonPhotoRating and submitPhotoRating all post to the same rating path.
     * The first sends a converted body map; the other two send form fields under the rating[...]
     * prefix.
     */
    @POST("claims/{claim_id}/rating")
    Call<Void> submitFeedback(@Path("claim_id") int claim_id,
                              @Query(TOKEN) String token,
                              @Body HashMap<String, Object> params);

    @FormUrlEncoded
    @POST("claims/{claim_id}/rating")
    Call<Void> submitNonPhotoRating(@Path("claim_id") int claim_id,
                                    @Field(TOKEN) String token,
                                    @Field("rating[rating]") int stars,
                                    @Field("rating[calrolix_rating]") int npsScore,
                                    @Field("rating[comments]") String comment);

    @FormUrlEncoded
    @POST("claims/{claim_id}/rating")
    Call<Void> submitPhotoRating(@Path("claim_id") int claim_id,
                                 @Field(TOKEN) String token,
                                 @Field("rating[photos_rating]") int photoRating);

    /**
     * Booleans are sent as the text true or false. This variant returns the updated user, unlike
     * updateUserPushNotification below, which uses the same path.
     */
    @FormUrlEncoded
    @PUT("customer_users")
    Call<CustomerUser.CustomerUserResponse> updateUserNotificationPreferences(@Field(TOKEN) String token,
                                                                              @Field("customer_user[email]") String email,
                                                                              @Field("customer_user[send_text_message]") boolean sendTextMessage,
                                                                              @Field("customer_user[send_email]") boolean sendEmail,
                                                                              @Field("customer_user[device_token]") String deviceToken,
                                                                              @Field("customer_user[push_notification_token]") String pushNotificationToken,
                                                                              @Field("customer_user[send_push_notification]") boolean sendPushNotification);

    /**
     * The interceptor in StandardApiDefaultUserAgent finds this header and sets its mCancelable
     * flag to false while this request passes through.
     */
    @Headers({NON_CANCELABLE_HEADER}) // Marks the call as non-cancelable.
    @FormUrlEncoded
    @PUT("customer_users")
    Call<Void> updateUserPushNotification(@Field(TOKEN) String token,
                                          @Field("customer_user[device_token]") String deviceToken,
                                          @Field("customer_user[push_notification_token]") String pushNotificationToken,
                                          @Field("customer_user[send_push_notification]") boolean sendPushNotification);
}
