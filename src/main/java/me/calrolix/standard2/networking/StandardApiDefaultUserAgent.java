/*
 * Extends the CalrolixAPI base client so it also exposes StandardAPIInterface, which either
 * constructor builds from the inherited mAdapter. getClient adds three things to the base client:
 * a user-agent interceptor, 60-second connect and read timeouts, and a session interceptor. The
 * session interceptor records in mCancelable whether the latest request carried the non-cancelable
 * header. On a 440 reply it cancels the call and posts a session-expiration event on the default
 * EventBus. getUserActivationCode shows the call pattern: enqueue the Retrofit call, translate its
 * result into the caller's Callback, and keep the call in mCurrentCall.
 */
package me.calrolix.standard2.networking;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.R;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

/**
 * Adds the StandardAPIInterface endpoints on top of CalrolixAPI and keeps the last enqueued call.
 */
public class StandardApiDefaultUserAgent extends CalrolixAPI {

    protected Context mContext;
    private String mProviderCode;
    private StandardAPIInterface mStandardAPIInterface;
    /**
     * Used for both the connect and read timeouts, in seconds.
     */
    private static long CONNECTION_TIMEOUT = 60; // 60 seconds
    /**
     * Set by the interceptor as each request passes through, so it reflects only the latest
     * request.
     */
    public boolean mCancelable = true;
    /**
     * Overwritten by each method that enqueues a call, so earlier calls are no longer referenced
     * here.
     */
    public Call mCurrentCall;
    /**
     * The interceptor in getClient treats a 440 reply as an expired session.
     */
    public static int HTTP_CODE_UNAUTHORIZED = 440;
    public static int HTTP_CODE_INVALID_CREDENTIALS = 401;

    public StandardApiDefaultUserAgent(Context context, boolean useSandbox, String providerKey, String providerSecret) {
        super(context, useSandbox, providerKey, providerSecret);
        // Keeping the application context rather than the passed one means this object holds no
        // reference to an activity.
        mContext = context.getApplicationContext();
        mStandardAPIInterface = mAdapter.create(StandardAPIInterface.class);
    }

    /**
     * Talks to the server named in the app's settings.
     */
    public StandardApiDefaultUserAgent(Context context) {
        super(context, context.getString(R.string.api_host), context.getString(R.string.api_provider_key),
                context.getString(R.string.api_provider_secret));
        mContext = context.getApplicationContext();
        mStandardAPIInterface = mAdapter.create(StandardAPIInterface.class);
    }

    public StandardAPIInterface getStandardApiInterface() {
        return mStandardAPIInterface;
    }

    @Override
    public OkHttpClient getClient() {
        OkHttpClient client = super.getClient();
        String userAgent =  String.format("I'm a custom agent") ;
        // Added before the session interceptor, so it runs first on each request.
        CalrolixAPI.UserAgentInterceptor interceptor = new CalrolixAPI.UserAgentInterceptor(userAgent);
        client = client.newBuilder().addInterceptor(interceptor).build();
        // newBuilder copies the client's settings and interceptors, so the user-agent interceptor
        // carries into the final client.
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS);

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // If NON-CANCELABLE exists then network is not cancelable
                Request request = chain.request();
                String cancelOnLogout = request.header(StandardAPIInterface.NON_CANCELABLE_HEADER_KEY);
                // Any header value counts: a missing header gives true, and a present one gives
                // false.
                mCancelable = cancelOnLogout == null;

                Response response = chain.proceed(request);
                // Checked after proceed, so the request has already completed. cancel marks the
                // call canceled, the event tells the rest of the app to log out, and the
                // interceptor still returns the response.
                if (response.code() == HTTP_CODE_UNAUTHORIZED) {
                    // Logout the user in the rest of the application.
                    Log.e("SESSION", "Session expired. Logging out...");
                    chain.call().cancel();
                    EventBus.getDefault().post(new StandardAPI.SessionExpirationEvent());
                }
                return response;
            } // -- intercept
        });

        return builder.build();
    }


    /**
     * provides an empty Event to inform of session expiration
     */
    public static class SessionExpirationEvent {
        public SessionExpirationEvent() {
        }
    }


    public void getUserActivationCode(final Callback<ActivationCode> activationFeedback) {
        retrofit2.Callback<ActivationCode> callback = new retrofit2.Callback<ActivationCode>() {
            @Override
            public void onResponse(Call<ActivationCode> call, retrofit2.Response<ActivationCode> response) {
                // A 2xx reply with an empty body is treated as a failure, not as a success with
                // null.
                if (response.isSuccessful() && response.body() != null) {
                    ActivationCode activationCode = response.body();
                    int httpResponseCode = response.code();
                    activationFeedback.onSuccess(activationCode, httpResponseCode);
                } else {
                    activationFeedback.onFailure(response.code(),
                            "Something went wrong, body NULL or response not successful");
                }
            }

            @Override
            public void onFailure(Call<ActivationCode> call, Throwable t) {
                // Network or conversion errors carry no HTTP code, so they go to onError, and the
                // Throwable is not passed on.
                activationFeedback.onError("Unable to get the activation code of the user");
            }
        };

        Call<ActivationCode> call = mStandardAPIInterface.fetchUserActivationCode();
        call.enqueue(callback);
        // Stored after enqueue so the latest request can be reached later through mCurrentCall.
        mCurrentCall = call;
    }


    private static class ApiParameters {
        private static Pair<String, Boolean> FEEDBACK_NPS_RATING = new Pair<>("nps_rating", true);

    }

}
