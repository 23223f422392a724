/*
 * Wraps the app's REST endpoints behind asynchronous methods that run through a Retrofit interface
 * built from the base CalrolixAPI adapter. Each public request method builds a retrofit2 callback
 * that maps the result onto the caller's Callback. A successful response goes to onSuccess with
 * the body and status code, and an HTTP error goes to onFailure with the code or to onError with a
 * fixed message, depending on the method. Transport failures go to onError, and most methods
 * return silently when the call was canceled. Every request method stores its call in mCurrentCall
 * after enqueueing it. The client adds timeouts and an interceptor that records cancelability and
 * turns a 440 status into a SessionExpirationEvent.
 */
package me.calrolix.standard2.networking;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.R;
import me.calrolix.standard2.custom_views.FeedbackSlider;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class StandardAPI extends CalrolixAPI implements CalrolixAPI.CustomUserAgent {

    /**
     * Holds request-body keys paired with the fixed value sent under that key; first is the JSON
     * key and second is the value.
     */
    private static class ApiParameters {
        /**
         * submitFeedback always adds this pair to the rating map, so every feedback body carries
         * "nps_rating" set to true.
         */
        private static Pair<String, Boolean> FEEDBACK_NPS_RATING = new Pair<>("nps_rating", true);
    }

    /**
     * Talks to the server named in the app's settings.
     */
    public StandardAPI(Context context) {
        // Reads the host and the provider key and secret from string resources and passes them to
        // the four-argument constructor.
        this(context, context.getString(R.string.api_host), context.getString(R.string.api_provider_key),
                context.getString(R.string.api_provider_secret));
    }

    /**
     * The superclass constructor runs first and sets up mAdapter, which is used below to create
     * the endpoint interface.
     */
    public StandardAPI(Context context, String host, String providerKey, String providerSecret) {
        super(context, host, providerKey, providerSecret);
        // The application context is kept because the request methods cast mContext to
        // CalrolixStandardApp to read device and Firebase tokens. Those casts only succeed when
        // the application class is CalrolixStandardApp.
        this.mContext = context.getApplicationContext();
        // Retrofit turns StandardAPIInterface into a live implementation here. Every request
        // method in this class calls through this proxy, so it must be created before any of them
        // runs.
        mStandardAPIInterface = mAdapter.create(StandardAPIInterface.class);
    }

    // region Members
    private static long CONNECTION_TIMEOUT = 60;

    /**
     * Retrofit proxy for the endpoints; assigned once in the constructor.
     */
    private StandardAPIInterface mStandardAPIInterface;
    /**
     * Rewritten by the interceptor on every request: true unless that request carries a
     * NON-CANCELABLE header. Because one field serves all calls, concurrent requests overwrite
     * each other and the value reflects whichever request passed the interceptor last.
     */
    public boolean mCancelable = true;
    /**
     * Filled only by getStandardProvider, and only with a non-null, non-empty provider code. An
     * empty or missing code leaves the previous value in place.
     */
    private String mProviderCode;

    /**
     * Every request method overwrites this after enqueueing, so it refers only to the most
     * recently started request. Earlier calls that are still in flight are no longer reachable
     * through it.
     */
    public Call mCurrentCall;

    protected Context mContext;

    /**
     * Status code that represents the session has expired.
     */
    public static int HTTP_CODE_UNAUTHORIZED = 440;

    /**
     * Standard HTTP 401 status, kept as a separate constant from the 440 session-expiry code.
     */
    public static int HTTP_CODE_INVALID_CREDENTIALS = 401;

    /**
     * Empty marker event posted on the default EventBus when a response comes back with status
     * 440. Subscribers receive no data beyond the event itself.
     */
    public static class SessionExpirationEvent {
    }

    /**
     * Exposes the raw Retrofit interface. Calls made through it skip this class's callback
     * mapping, its cancel checks and the mCurrentCall bookkeeping.
     */
    public StandardAPIInterface getStandardApiInterface() {
        return mStandardAPIInterface;
    }

    /**
     * Adds the connection timeouts and a session-expiration interceptor to the base client.
     * @return OkHttpClient - OkHttpClient object to be used
     */
    @Override
    public OkHttpClient getClient() {
        // newBuilder keeps the base client's configuration and interceptors, so the settings below
        // are added on top of what CalrolixAPI sets up.
        OkHttpClient okHttpClient =  super.getClient();
        // The builder copies the base client, so the base client itself is left unchanged and the
        // result is a new instance.
        OkHttpClient.Builder builder = okHttpClient.newBuilder();

        // 60-second connect timeout, taken from CONNECTION_TIMEOUT.
        builder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        // The read timeout uses the same 60 seconds; the write timeout is not set here and stays
        // as the base builder has it.
        builder.readTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);

        // Added with addInterceptor, so it runs once per call around the whole exchange and sees
        // the final response code.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // The header's value does not matter; any request that has the header counts as
                // non-cancelable.
                String nonCancelableHeader =  request.header("NON-CANCELABLE");
                // Written before the network call, so mCancelable already reflects this request
                // while it is in flight.
                mCancelable = (nonCancelableHeader == null);

                // The request goes on unchanged; this interceptor only inspects the response code
                // afterwards.
                Response response = chain.proceed(request);
                // Only status 440 starts the logout path. A 401 passes through like any other
                // code.
                if (response.code() == HTTP_CODE_UNAUTHORIZED) {
                    Log.e("SESSION", "Session expired. Logging out...");
                    // This cancels the call that got the 440. Its onFailure then sees isCanceled()
                    // and, in most methods, returns without notifying the caller, so the
                    // SessionExpirationEvent is the caller's only signal.
                    chain.call().cancel();
                    // Posted after the cancel, so subscribers see the event while the call's own
                    // callback takes the canceled path.
                    EventBus.getDefault().post(new SessionExpirationEvent());
                } else {
                    return response;
                }
                // The 440 response is still returned to the chain even though the call was
                // canceled above.
                return response;
            }
        });

        // Returns a fresh client each time getClient is called; the settings above are not cached.
        return builder.build();
    }

    @Override
    public Integer getVersionCode() {
        return 13;
    }

    @Override
    public String getVersionName() {
        return "1.9.0";
    }

    @Override
    public String getApplicationId() {
        return "me.calrolix.example2";
    }

    //endregion

    public void getStandardProvider(final Callback<Provider> providerCallback) {
        // The body is unwrapped from ProviderResponse.provider. A successful response is assumed
        // to carry a body, because a null body would throw on this field access.
        retrofit2.Callback<Provider.ProviderResponse> serverResponseCallback =
                new retrofit2.Callback<Provider.ProviderResponse>() {
                    @Override
                    public void onResponse(Call<Provider.ProviderResponse> call, retrofit2.Response<Provider.ProviderResponse> response) {
                        if (response.isSuccessful()) {
                            Provider providerResponse = response.body().provider;
                            // Example: a provider code of "" or null keeps the old mProviderCode,
                            // while "abc" replaces it. The provider object is passed to the caller
                            // either way.
                            if (providerResponse.providerCode != null && !providerResponse.providerCode.equals(""))
                                mProviderCode = providerResponse.providerCode;

                            providerCallback.onSuccess(providerResponse, response.code());
                        } else {
                            // An HTTP error passes the status code and Retrofit's response message
                            // to onFailure.
                            providerCallback.onFailure(response.code(), response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<Provider.ProviderResponse> call, Throwable t) {
                        // A call canceled through mCurrentCall, or by the 440 interceptor, ends
                        // here without notifying the caller.
                        if(call.isCanceled())
                            return;
                        providerCallback.onError("Failed to fetch provider");
                    }
                };

        Call<Provider.ProviderResponse> call = mStandardAPIInterface.getProvider();
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Sends the activation string and gets back the server's ActivationCodeResponse unchanged.
     */
    public void checkActivationCode(final String activationString, final Callback<ActivationCodeResponse> activationCallback) {
        retrofit2.Callback<ActivationCodeResponse> serverResponseCallback = new retrofit2.Callback<ActivationCodeResponse>() {

            @Override
            public void onResponse(Call<ActivationCodeResponse> call, retrofit2.Response<ActivationCodeResponse> response) {
                if (response.isSuccessful()) {
                    ActivationCodeResponse activationCodeResponse = response.body();
                    activationCallback.onSuccess(activationCodeResponse, response.code());
                } else {
                    // Any non-2xx status goes to onError with a fixed message, so the caller never
                    // sees the status code of a rejected activation code.
                    activationCallback.onError("Invalid Activation Code");
                }
            }

            @Override
            public void onFailure(Call<ActivationCodeResponse> call, Throwable t) {
                if(call.isCanceled())
                    return;
                activationCallback.onError("Invalid Activation Code");
            }
        };
        // The endpoint receives an empty provider code here; the cached mProviderCode is not used
        // by this request.
        String providerCode = "";
        Call<ActivationCodeResponse> call = mStandardAPIInterface.checkActivationCode(activationString, providerCode);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Registers a new user and ties it to this device through the device token read from the
     * application object.
     */
    public void createUser(String phone, String password, String passwordConfirmation, String activationCode, final Callback<CustomerUser> activationCallback) {
        retrofit2.Callback<CustomerUser.CustomerUserResponse> serverResponseCallback = new retrofit2.Callback<CustomerUser.CustomerUserResponse>() {

            @Override
            public void onResponse(Call<CustomerUser.CustomerUserResponse> call, retrofit2.Response<CustomerUser.CustomerUserResponse> response) {
                if (response.isSuccessful()) {
                    CustomerUser user = response.body().customer_user;
                    activationCallback.onSuccess(user, response.code());
                } else {
                    // A rejected registration reports only a fixed message; the status code and
                    // server message are dropped.
                    activationCallback.onError("User could not be created");
                }
            }

            @Override
            public void onFailure(Call<CustomerUser.CustomerUserResponse> call, Throwable t) {
                if(call.isCanceled())
                    return;
                activationCallback.onError("User could not be created");
            }
        };
        // This cast needs the application context set in the constructor; it is read on the
        // calling thread before the request is enqueued.
        String deviceToken = ((CalrolixStandardApp)mContext).getDeviceToken();
        Call<CustomerUser.CustomerUserResponse> call = mStandardAPIInterface.createUser(
                deviceToken, phone, password, passwordConfirmation, activationCode);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Needs the user's token and current password; the callback receives a null body on success.
     */
    public void changePassword(String userToken, String currentPassword, String newPassword, final Callback<Void> changePasswordCallback) {
        retrofit2.Callback<Void> serverResponseCallback = new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                // Only an exact 200 counts as success. Another 2xx code, such as 204, goes to
                // onFailure with that code.
                if (response.code() == 200) {
                    changePasswordCallback.onSuccess(null, response.code());
                } else {
                    changePasswordCallback.onFailure(response.code(), "Unable to change password");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if(call.isCanceled())
                    return;
                changePasswordCallback.onError("Check network connection");
            }
        };
        // The new password is sent both as the password and as its confirmation
        Call<Void> call = mStandardAPIInterface.changePassword(userToken, newPassword, newPassword, currentPassword);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Builds an HTTP Basic Authorization value from the two strings. Example: "a" and "b" become
     * "a:b", whose UTF-8 bytes encode to "YTpi", giving "Basic YTpi".
     */
    private static String getBasicAuth(String email, String password) {
        // Locale.US keeps the formatting independent of the device locale; a null argument is
        // formatted as the text "null".
        String authString = String.format(Locale.US, "%s:%s", email, password);
        try {
            byte[] data = authString.getBytes("UTF-8");
            // Base64.DEFAULT wraps long output and ends it with a newline. Removing every "\n"
            // keeps the header value on one line, which HTTP headers require.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT).replace("\n", "");
            authString = "Basic " + base64;
        } catch (UnsupportedEncodingException e) {
            Log.e("CalrolixAPI", "Failed to encode the given phone and password");
        }

        return authString;
    }

    /**
     * Logs in with phone and password sent as a Basic Authorization value instead of a stored user
     * token.
     */
    public void loginUser(String phone, String password, final Callback<CustomerUser> loginCallback) {
        retrofit2.Callback<CustomerUser.CustomerUserResponse> serverResponseCallback = new retrofit2.Callback<CustomerUser.CustomerUserResponse>() {
            @Override
            public void onResponse(Call<CustomerUser.CustomerUserResponse> call, retrofit2.Response<CustomerUser.CustomerUserResponse> response) {
                if (response.isSuccessful()) {
                    CustomerUser user = response.body().customer_user;
                    loginCallback.onSuccess(user, response.code());
                } else {
                    loginCallback.onFailure(response.code(), "Failed to log-in user");
                }
            }

            @Override
            public void onFailure(Call<CustomerUser.CustomerUserResponse> call, Throwable t) {
                if(call.isCanceled())
                    return;
                loginCallback.onError("Failed to log-in user, check connection");
            }
        };
        String userToken = getBasicAuth(phone, password);
        // The second argument is passed as an empty string.
        Call<CustomerUser.CustomerUserResponse> call = mStandardAPIInterface.loginUser(userToken, "");
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * The server answers with a list of wrapped assignments, and the caller receives only the
     * first unwrapped one.
     */
    public void linkAssignment(String userToken, String activationCode, final Callback<Assignment> linkCallback) {
        retrofit2.Callback<ArrayList<WrappedAssignment>> serverResponseCallback = new retrofit2.Callback<ArrayList<WrappedAssignment>>() {
            @Override
            public void onResponse(Call<ArrayList<WrappedAssignment>> call, retrofit2.Response<ArrayList<WrappedAssignment>> response) {
                if (response.isSuccessful()) {
                    ArrayList<WrappedAssignment> assignments = response.body();
                    // get(0) needs at least one element. An empty list throws
                    // IndexOutOfBoundsException inside onResponse, and no callback method is
                    // called.
                    Assignment assignment = unwrapAssignments(assignments).get(0);
                    linkCallback.onSuccess(assignment, response.code());
                } else {
                    linkCallback.onFailure(response.code(), "Couldn't link assignment to user");
                }
            }

            @Override
            public void onFailure(Call<ArrayList<WrappedAssignment>> call, Throwable t) {
                if(call.isCanceled())
                    return;
                linkCallback.onError("Couldn't link assignment to user, check connection");
            }
        };
        // The activation code is passed first and the user token second, matching the interface's
        // parameter order.
        Call<ArrayList<WrappedAssignment>> call = mStandardAPIInterface.linkAssignment(activationCode, userToken);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Asks the server to start a password reset for the given phone; no user token is needed.
     */
    public void requestResetPassword(String phone, final Callback<Void> resetCallback) {
        retrofit2.Callback<Void> serverResponseCallback = new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                if (response.isSuccessful()) {
                    resetCallback.onSuccess(response.body(), response.code());
                } else {
                    // Any non-2xx status reports only a fixed message through onError.
                    resetCallback.onError("Failed to reset password");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if(call.isCanceled())
                    return;
                resetCallback.onError("Failed to reset password, check connection");
            }
        };
        Call<Void> call = mStandardAPIInterface.requestResetPassword(phone);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Looks up vehicle data for a VIN within one assignment and hands the server's VINResponse to
     * the caller unchanged.
     */
    public void checkVin(long assignmentId, String vin, final Callback<VINResponse> vehicleCallback) {
        retrofit2.Callback<VINResponse> serverResponseCallback = new retrofit2.Callback<VINResponse>() {
            @Override
            public void onResponse(Call<VINResponse> call, retrofit2.Response<VINResponse> response) {
                if (response.isSuccessful()) {
                    VINResponse vinResponse = response.body();
                    vehicleCallback.onSuccess(vinResponse, response.code());
                } else {
                    vehicleCallback.onFailure(response.code(), "Failed to find fullVehicle for vin");
                }
            }

            @Override
            public void onFailure(Call<VINResponse> call, Throwable t) {
                if(call.isCanceled())
                    return;
                vehicleCallback.onError("Failed to find fullVehicle, check connection");
            }
        };
        // The interface takes the VIN first and the assignment id second, which is the reverse of this
        // method's parameter order.
        Call<VINResponse> call = mStandardAPIInterface.checkVin(vin, assignmentId);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Fetches all of the user's assignments and strips the wrapper from each before handing over
     * the list.
     */
    public void fetchAssignments(String userToken, final Callback<ArrayList<Assignment>> assignmentsCallback) {
        retrofit2.Callback<ArrayList<WrappedAssignment>> serverResponseCallback = new retrofit2.Callback<ArrayList<WrappedAssignment>>() {
            @Override
            public void onResponse(Call<ArrayList<WrappedAssignment>> call, retrofit2.Response<ArrayList<WrappedAssignment>> response) {
                if (response.isSuccessful()) {
                    ArrayList<WrappedAssignment> assignmentsWrapped = response.body();
                    // Keeps the server's order. An empty response list gives an empty list to
                    // onSuccess.
                    ArrayList<Assignment> assignments = unwrapAssignments(assignmentsWrapped);
                    assignmentsCallback.onSuccess(assignments, response.code());
                } else {
                    assignmentsCallback.onFailure(response.code(), "Unable to fetch assignments");
                }
            }

            @Override
            public void onFailure(Call<ArrayList<WrappedAssignment>> call, Throwable t) {
                if(call.isCanceled())
                    return;
                assignmentsCallback.onError("Unable to fetch assignments, check connection");
            }
        };
        Call<ArrayList<WrappedAssignment>> call = mStandardAPIInterface.fetchAssignments(userToken);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Fetches a single assignment by id; the server returns it as a one-element wrapped list.
     */
    public void fetchAssignment(String userToken, long assignmentId, final Callback<Assignment> assignmentCallback) {
        retrofit2.Callback<ArrayList<WrappedAssignment>> serverResponseCallback = new retrofit2.Callback<ArrayList<WrappedAssignment>>() {
            @Override
            public void onResponse(Call<ArrayList<WrappedAssignment>> call, retrofit2.Response<ArrayList<WrappedAssignment>> response) {
                // Success here means exactly 200, unlike most methods, which accept any 2xx
                // status.
                if (response.code() == 200) {
                    ArrayList<WrappedAssignment> assignmentsWrapped = response.body();
                    // As in linkAssignment, an empty list makes get(0) throw inside onResponse
                    // before any callback is called.
                    Assignment assignment = unwrapAssignments(assignmentsWrapped).get(0);
                    assignmentCallback.onSuccess(assignment, response.code());
                } else {
                    assignmentCallback.onFailure(response.code(), "Unable to fetch assignments");
                }
            }

            @Override
            public void onFailure(Call<ArrayList<WrappedAssignment>> call, Throwable t) {
                if(call.isCanceled())
                    return;
                assignmentCallback.onError("Unable to fetch assignments, check connection");
            }
        };
        Call<ArrayList<WrappedAssignment>> call = mStandardAPIInterface.fetchAssignment(assignmentId, userToken);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Opens a claim from the assignment's claim number and the vehicle's VIN, year, make, model
     * and trim, together with this device's token.
     */
    public void createClaim(String userToken, Vehicle vehicle, Assignment assignment, final Callback<Claim> claimCallback) {
        retrofit2.Callback<WrappedClaim> serverResponseCallback = new retrofit2.Callback<WrappedClaim>() {
            @Override
            public void onResponse(Call<WrappedClaim> call, retrofit2.Response<WrappedClaim> response) {
                if (response.isSuccessful()) {
                    WrappedClaim wrappedClaim = response.body();
                    Claim claim = wrappedClaim.claim;
                    claimCallback.onSuccess(claim, response.code());
                } else {
                    // A rejected claim reports only a fixed message; the status code is not passed
                    // on.
                    claimCallback.onError("Unable to create claim");
                }
            }

            @Override
            public void onFailure(Call<WrappedClaim> call, Throwable t) {
                if(call.isCanceled())
                    return;
                claimCallback.onError("Unable to create claim, check connection");
            }
        };

        String deviceToken = ((CalrolixStandardApp)mContext).getDeviceToken();

        // Literal zeros are sent for the two arguments that follow the claim number; only the
        // vehicle fields and claimNumber come from the parameters.
        Call<WrappedClaim> call = mStandardAPIInterface.createClaim(userToken, deviceToken, assignment.claimNumber, 0,
                0, vehicle.vin, vehicle.year, vehicle.make, vehicle.model, vehicle.trim);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Sends a single rating value for a claim; the callback receives a null body on success.
     */
    public void submitPhotoRating(String userToken, int claimId, int ratingValue, final Callback<Void> photoRatingCallback) {
        retrofit2.Callback<Void> serverResponseCallback = new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                if (response.isSuccessful()) {
                    photoRatingCallback.onSuccess(null, response.code());
                } else {
                    photoRatingCallback.onError("Unable to submit photo rating");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if(call.isCanceled())
                    return;
                photoRatingCallback.onError("Unable to submit photo rating, check connection");
            }
        };

        // The claim id comes first and the user token second, the reverse of this method's
        // parameter order.
        Call<Void> call = mStandardAPIInterface.submitPhotoRating(claimId, userToken, ratingValue);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Sends two ratings and a message for a claim in one request. The message is passed as given,
     * including null or empty.
     */
    public void submitNonPhotoRating(String userToken, int claimId, int rating, int calrolixRating, String message, final Callback<Void> ratingCallback) {
        retrofit2.Callback<Void> serverResponseCallback = new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                if (response.isSuccessful()) {
                    ratingCallback.onSuccess(null, response.code());
                } else {
                    ratingCallback.onError("Unable to submit photo rating");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if(call.isCanceled())
                    return;
                ratingCallback.onError("Unable to submit photo rating, check connection");
            }
        };

        // All five values go to the endpoint unchanged; no score is filtered out here, unlike in
        // submitFeedback.
        Call<Void> call = mStandardAPIInterface.submitNonPhotoRating(claimId, userToken, rating, calrolixRating, message);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Updates text, push and email preferences together and returns the updated user from the
     * response's customer_user field.
     */
    public void updateUserNotificationPreferences(String userToken, String email,
                                                  boolean textEnabled, boolean pushEnabled,
                                                  boolean emailEnabled, final Callback<CustomerUser> notificationCallback) {
        retrofit2.Callback<CustomerUser.CustomerUserResponse> serverResponseCallback = new retrofit2.Callback<CustomerUser.CustomerUserResponse>() {
            @Override
            public void onResponse(Call<CustomerUser.CustomerUserResponse> call, retrofit2.Response<CustomerUser.CustomerUserResponse> response) {
                if (response.isSuccessful()) {
                    // A successful response is assumed to carry a body, because response.body() is
                    // dereferenced without a null check.
                    notificationCallback.onSuccess(response.body().customer_user, response.code());
                } else {
                    notificationCallback.onFailure(response.code(), "Unable to submit notification preferences");
                }
            }

            @Override
            public void onFailure(Call<CustomerUser.CustomerUserResponse> call, Throwable t) {
                if(call.isCanceled())
                    return;
                notificationCallback.onError("Unable to submit notification preferences, check connection");
            }
        };

        String deviceToken;
        String firebaseToken;

        // Device and Firebase tokens are sent only when pushEnabled is true; otherwise both are null
        // and only the preference flags change.
        if(pushEnabled) {
            deviceToken = ((CalrolixStandardApp)mContext).getDeviceToken();
            firebaseToken = ((CalrolixStandardApp)mContext).getFirebaseToken();
        } else {
            deviceToken = null;
            firebaseToken = null;
        }

        Call<CustomerUser.CustomerUserResponse> call = mStandardAPIInterface.updateUserNotificationPreferences(
                userToken, email, textEnabled, emailEnabled, deviceToken, firebaseToken, pushEnabled);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Changes only the push setting. The callback may be null, in which case the request is still
     * sent and its result is discarded.
     */
    public void updateUserPushNotification(boolean pushEnabled,
            String userToken,
            final Callback<Void> notificationCallback) {
        retrofit2.Callback<Void> serverResponseCallback = new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                // A null callback makes both outcomes no-ops, so a caller can update the setting
                // without listening.
                if (notificationCallback == null)
                    return;
                if (response.isSuccessful()) {
                    notificationCallback.onSuccess(null, response.code());
                } else {
                    notificationCallback.onError("Unable to submit notification preferences");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (notificationCallback == null)
                    return;
                // Unlike most methods, a canceled call is still reported here, through onError
                // with the throwable's own message in place of the fixed text.
                if(call.isCanceled())
                    notificationCallback.onError(t.getMessage());
                else
                    notificationCallback.onError("Unable to submit notification preferences, check connection");
            }
        };

        // Starts as null so that it only needs assigning in the pushEnabled branch. When push is
        // off, both tokens go out as null.
        String deviceToken = null;
        String firebaseToken;

        if(pushEnabled) {
            deviceToken = ((CalrolixStandardApp) mContext).getDeviceToken();
            firebaseToken = ((CalrolixStandardApp) mContext).getFirebaseToken();
        } else {
            firebaseToken = null;
        }

        // The tokens are sent only when pushEnabled is true, the same rule as in
        // updateUserNotificationPreferences.
        Call<Void> call = mStandardAPIInterface.updateUserPushNotification(
                userToken, deviceToken, firebaseToken, pushEnabled);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Maps each wrapper to its inner assignment, one to one and in order. An empty input yields an
     * empty list; a null list or a null wrapper throws NullPointerException.
     */
    private ArrayList<Assignment> unwrapAssignments(ArrayList<WrappedAssignment> wrappedAssignments) {

        ArrayList<Assignment> assignments = new ArrayList<>();
        for (int i = 0; i < wrappedAssignments.size(); i++) {
            Assignment assignment = wrappedAssignments.get(i).assignment;
            assignments.add(assignment);
        }

        return assignments;
    }

    /**
     * Sends the set of FAQ ids for one assignment id so the server can set up their ratings; the
     * set is passed to the endpoint as given.
     */
    public void initializeFAQRating(String userToken, final long id,
                                    final Set<Integer> faqSet, final Callback<Void> faqRatingCallback) {
        retrofit2.Callback<Void> serverResponseCallback = new retrofit2.Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                if (response.isSuccessful()) {
                    faqRatingCallback.onSuccess(null, response.code());
                } else {
                    faqRatingCallback.onError("Unable to initialize FAQ Ratings");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if(call.isCanceled())
                    return;
                faqRatingCallback.onError("Unable to initialize FAQ Ratings, check connection");
            }
        };

        // The id comes first and the token second, the reverse of this method's parameter order.
        Call<Void> call = mStandardAPIInterface.initializeFAQRating(id, userToken, faqSet);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Sends the user's rating for each FAQ of an assignment as a list of faq_id and rating pairs.
     */
    public void updateFAQRating(String userToken, final long assignmentId,
                                final Set<FAQ.FAQRatingInfo> faqRatingInfoSet, final Callback<Void> faqRatingCallback) {
        retrofit2.Callback<Void> serverResponseCallback = new retrofit2.Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                if (response.isSuccessful()) {
                    faqRatingCallback.onSuccess(null, response.code());
                } else {
                    faqRatingCallback.onError("Unable to submit FAQs Rating");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if(call.isCanceled())
                    return;
                faqRatingCallback.onError("Unable to submit FAQ Ratings, check connection");
            }
        };

        // Each rating becomes a small map. Two infos with the same faq_id and rating produce equal
        // maps, so the HashSet keeps only one of them, and the order of entries is not fixed.
        Set<HashMap<String, Object>> updateParamSet = new HashSet<>();
        for (FAQ.FAQRatingInfo faqRatingInfo : faqRatingInfoSet) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("faq_id", faqRatingInfo.getFaqId());
            params.put("rating", faqRatingInfo.isRating());
            // Example: infos (3, true) and (7, false) give two maps, {faq_id=3, rating=true} and
            // {faq_id=7, rating=false}.
            updateParamSet.add(params);
        }

        // Wraps the set under the "ratings" key, so the example above is sent as ratings holding
        // those two maps. An empty input set sends an empty ratings collection.
        HashMap<String, Set<HashMap<String, Object>>> finalParams = new HashMap<>();
        finalParams.put("ratings", updateParamSet);

        // The assignment id comes first and the token second; the wrapped map is the request
        // payload.
        Call<Void> call =  mStandardAPIInterface.updateFAQRating(assignmentId, userToken, finalParams);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Asks the server to email the PDF of an estimate to the given address; nothing is returned on
     * success.
     */
    public void emailEstimatePDF(String userToken, int estimateId, String email, final Callback<Void> emailEstimateCallback) {
        retrofit2.Callback<Void> serverResponseCallback = new retrofit2.Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                if (response.isSuccessful()) {
                    emailEstimateCallback.onSuccess(null, response.code());
                } else {
                    emailEstimateCallback.onError("Unable to Email Estimate");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if(call.isCanceled())
                    return;
                emailEstimateCallback.onError("Unable to Email Estimate, check connection");
            }
        };

        // The estimate id comes first, then the token, then the address.
        Call<Void> call = mStandardAPIInterface.emailEstimatePDF(estimateId, userToken, email);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Submits the feedback for a user assignment.
     * @param userToken String token used for authentication
     * @param claimId int id of the assignment's claim
     * @param npsRating int the rating that a user gives the assignment
     * @param calrolixRating int rating the user give calrolix
     * @param comments String comments that the user wants to provide along with the rating
     * @param feedbackCallback Callback that define what to do when feedback submission succeeds
     *                         or fails.
     *
     */
    public void submitFeedback(String userToken, int claimId, int npsRating, int calrolixRating, String comments,
                               final Callback<Void> feedbackCallback) {
        retrofit2.Callback<Void> serverResponseCallback = new retrofit2.Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                if (response.isSuccessful()) {
                    feedbackCallback.onSuccess(null, response.code());
                } else {
                    feedbackCallback.onFailure(response.code(), "Unable to Email Estimate");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if(call.isCanceled())
                    return;
                feedbackCallback.onError("Unable to Email Estimate, check connection");
            }
        };

        // Inner map for the "rating" object; its keys depend on which scores and comments are
        // present.
        HashMap<String, Object> ratingParams = new HashMap<>();

        // A score equal to FeedbackSlider.NA_SCORE is left out of the body. The same check applies
        // to calrolixRating, independently.
        if (npsRating != FeedbackSlider.NA_SCORE) {
            ratingParams.put("rating", npsRating);
        }

        if (calrolixRating != FeedbackSlider.NA_SCORE) {
            ratingParams.put("calrolix_rating", calrolixRating);
        }

        // A null or empty comment string is omitted from the body instead of being sent as empty.
        if (comments != null && !comments.isEmpty()) {
            ratingParams.put("comments", comments);
        }

        // Added unconditionally, so even a submission with both scores set to NA and no comment
        // carries this key. Example: npsRating 9, calrolixRating at NA_SCORE and no comment give
        // {rating=9, nps_rating=true}.
        ratingParams.put(ApiParameters.FEEDBACK_NPS_RATING.first, ApiParameters.FEEDBACK_NPS_RATING.second);

        HashMap<String, Object> params = new HashMap<>();
        // Nests the scores under a top-level "rating" key, so the example above goes out as rating
        // holding {rating=9, nps_rating=true}.
        params.put("rating", ratingParams);

        // The claim id, then the token, then the nested map.
        Call<Void> call = mStandardAPIInterface.submitFeedback(claimId, userToken, params);
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }

    /**
     * Fetches the user's activation code from the servers.
     *
     * @param activationFeedback A callback object that specifies what to do with feedback received.
     */
    public void getUserActivationCode(final Callback<ActivationCode> activationFeedback) {
        retrofit2.Callback<ActivationCode> serverResponseCallback = new retrofit2.Callback<ActivationCode>() {
            @Override
            public void onResponse(Call<ActivationCode> call, retrofit2.Response<ActivationCode> response) {
                // Success needs both a 2xx status and a non-null body, so onSuccess never receives
                // null here. A 2xx response without a body goes to onFailure with its status code.
                if(response.isSuccessful() && response.body() != null) {
                    activationFeedback.onSuccess(response.body(), response.code());
                } else {
                    activationFeedback.onFailure(response.code(), "Something went wrong, body NULL or response not successful");
                }
            }

            @Override
            public void onFailure(Call<ActivationCode> call, Throwable t) {
                // Every transport failure, including a canceled call, is reported through onError
                // here, since this callback has no isCanceled check.
                activationFeedback.onError("Unable to get the activation code of the user");
            }
        };
        Call<ActivationCode> call = mStandardAPIInterface.fetchUserActivationCode();
        call.enqueue(serverResponseCallback);
        mCurrentCall = call;
    }
}
