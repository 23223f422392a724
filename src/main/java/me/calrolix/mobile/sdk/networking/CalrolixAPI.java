/*
 * Builds Retrofit clients for the SDK's HTTP API and exposes payout, user-log and photo-upload
 * calls that report results asynchronously. Each full constructor derives a base URL, stores the
 * result in the static sApiConfig shared by every instance, then builds the adapter from
 * getClient(). getClient() adds a User-Agent interceptor when a subclass implements
 * CustomUserAgent, and that string is cached statically for the process. The bank deposit payout
 * runs in two stages: it gets a bank account token from a separate payments service, then posts
 * the payout with that token. Photo uploads are handed to PhotoService through intents that carry
 * the shared config and the auth token.
 */
package me.calrolix.mobile.sdk.networking;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import me.calrolix.mobile.BuildConfig;
import me.calrolix.mobile.sdk.base.SnapApplication;
import me.calrolix.mobile.sdk.model.AccountType;
import me.calrolix.mobile.sdk.model.Photo;
import me.calrolix.mobile.sdk.model.UserLog;
import me.calrolix.mobile.sdk.tools.OverlayImageCache;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CalrolixAPI {


    /**
     * Each full constructor overwrites this, so getConfig() and the photo intents see the
     * configuration of the most recently built instance.
     */
    private static ApiConfig sApiConfig;
    /**
     * Used only by the static GSON below, which serves the payments service adapter; the main
     * adapter's converter does not use this format.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    public static final int ESTIMATE_BUFFER_SIZE = 16384;
    /**
     * Nothing shown assigns this, and while it is null createUserLog posts every log regardless of
     * level.
     */
    private static UserLog.UserLogLevel mRemoteLogLevel;


    private final OkHttpClient mClient;
    public static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    /**
     * Sent as the payment provider value in the second stage of takePayoutDeposit.
     */
    private static final String SVB_PAYMENTS = "svb_payments";
    /**
     * Built once, on the first getClient() call by a CustomUserAgent instance, and then reused for
     * the rest of the process.
     */
    private static String mCustomUserAgent;
    private static String TAG = "CalrolixAPI";

    public static String getCustomUserAgent() {
        return mCustomUserAgent;
    }

    /**
     * Result contract: onSuccess for a 2xx response, onFailure with the HTTP code and message for
     * a non-2xx response, and onError for transport errors or thrown exceptions.
     */
    public interface Callback<T> {
        void onSuccess(T result, int statusCode);

        void onFailure(int rcode, String message);

        void onError(String message);
    }

    protected final Retrofit mAdapter;
    private final Api mApi;

    private final Context mContext;
    public static OverlayImageCache sOverlayImageCache = new OverlayImageCache();

    /**
     * Stores only the context; mClient, mAdapter and mApi stay null and sApiConfig is not set.
     */
    public CalrolixAPI(Context context) {
        mContext = context;
        mClient = null;
        mApi = null;
        mAdapter = null;

    }

    public CalrolixAPI(Context context, boolean sandbox, String providerKey, String providerSecret) {
        // Keeping the application context means the long-lived instance holds no Activity.
        mContext = context.getApplicationContext();

        // For example, sandbox true on a device whose language is "de" gives the stage URL, then
        // "/de", then the API base path.
        String baseUrl = (sandbox ? ConfigurationConstants.CALROLIX_URL_STAGE : ConfigurationConstants.CALROLIX_URL_PRODUCTION) +
                "/" + Locale.getDefault().getLanguage() + ConfigurationConstants.CALROLIX_API_BASE_PATH;
        sApiConfig = new ApiConfig(baseUrl, providerKey, providerSecret, "", "");
        mClient = sApiConfig.getClient();
        // getClient() reads mClient, so mClient must be assigned before this builder runs.
        mAdapter = new Retrofit.Builder()
                .baseUrl(sApiConfig.baseUrl)
                .addConverterFactory(buildGsonConverter())
                .client(getClient())
                .build();
        mApi = mAdapter.create(Api.class);

    }

    public CalrolixAPI(Context context, String sandbox_url, String providerKey, String providerSecret) {
        mContext = context.getApplicationContext();

        // Same layout as the previous constructor, but the caller supplies the host instead of a
        // choice between stage and production.
        String baseUrl = sandbox_url + "/" + Locale.getDefault().getLanguage() + ConfigurationConstants.CALROLIX_API_BASE_PATH;
        sApiConfig = new ApiConfig(baseUrl, providerKey, providerSecret, "", "");
        mClient = sApiConfig.getClient();
        mAdapter = new Retrofit.Builder()
                .baseUrl(sApiConfig.baseUrl)
                .addConverterFactory(buildGsonConverter())
                .client(getClient())
                .build();
        mApi = mAdapter.create(Api.class);

    }

    public CalrolixAPI(Context context, String sandbox_url, boolean withLanguage, String providerName, String companyName, String providerKey, String providerSecret) {
        mContext = context.getApplicationContext();

        // For example, withLanguage true, language "de", providerName "p" and companyName "c" give
        // sandbox_url + "/de/p/c/"; the trailing slash ends the path as Retrofit requires of a
        // base URL.
        String baseUrl = withLanguage ? sandbox_url + "/" + Locale.getDefault().getLanguage() : sandbox_url;
        baseUrl += "/" + providerName + "/" + companyName + "/";
        sApiConfig = new ApiConfig(baseUrl, providerKey, providerSecret, "", "");
        mClient = sApiConfig.getClient();
        mAdapter = new Retrofit.Builder()
                .baseUrl(sApiConfig.baseUrl)
                .addConverterFactory(buildGsonConverter())
                .client(getClient())
                .build();
        mApi = mAdapter.create(Api.class);

    }

    public static ApiConfig getConfig() {
        return sApiConfig;
    }

    /**
     * Subclasses can override this hook; the default uses a plain Gson and not the dated GSON
     * instance.
     */
    protected GsonConverterFactory buildGsonConverter() {
        return GsonConverterFactory.create();
    }

    /**
     * Unlike uploadPhotos, this passes no claim id and does not check connectivity before starting
     * the service.
     */
    public void uploadPendingPhotosWithAuth(String authToken) {
        Intent intent = new Intent(mContext, PhotoService.class);
        intent.putExtra(PhotoService.EXTRA_CONFIG, sApiConfig);
        intent.putExtra(PhotoService.EXTRA_TOKEN, authToken);
        mContext.startService(intent);
    }

    /**
     * With CustomUserAgent, every call returns a new client derived from mClient through
     * newBuilder(), so it shares mClient's pool and settings and adds the interceptor.
     */
    public OkHttpClient getClient() {
        if (this instanceof CustomUserAgent) {
            if (mCustomUserAgent == null) {
                CustomUserAgent appInfo = (CustomUserAgent) this;
                // User-Agent: AppName/Version(
                //	application_id;
                // versionCode: 0;
                //	Android: 5.5.1, API Level: 22;
                //	Device: {Manufacturer} {Model}
                //)
                String appName = SnapApplication.getApplicationName();
                String applicationId = appInfo.getApplicationId();
                // A typical result is "App/1.2(app.id; versionCode: 12; Android: 9, API Level: 28;
                // Device: Maker Model)".
                mCustomUserAgent = String.format("%s/%s(%s; versionCode: %s; %s; %s)", appName, appInfo.getVersionName(), applicationId, String.valueOf(appInfo.getVersionCode()), String.format("Android: %s, API Level: %d", Build.VERSION.RELEASE, Build.VERSION.SDK_INT), String.format("Device: %s %s", Build.MANUFACTURER, Build.MODEL));
            }
            // mCustomUserAgent is non-null here, so the interceptor never falls back to its
            // BuildConfig default on this path.
            UserAgentInterceptor interceptor = new UserAgentInterceptor(mCustomUserAgent);

            return mClient.newBuilder()
                    .addInterceptor(interceptor)
                    .build();
        } else {
            return mClient;
        }
    }

    /**
     * A fresh Retrofit is built on each call; the path is always "en/api/v1/" appended directly to
     * txURL, so txURL must end with "/".
     */
    private SnapTX snapTXPaymentsApi() {
        String txURL = sApiConfig.txURL + "en/api/v1/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(txURL)
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .client(getClient())
                .build();

        return retrofit.create(SnapTX.class);

    }

    public void createUserLog(UserLog userLog) {
        if (mRemoteLogLevel != null) {
            // A log is dropped only when its level value is below the remote level; for example,
            // with a remote value of 2, a log of 1 is skipped and a log of 2 is sent.
            if (userLog.logLevel.getValue() < mRemoteLogLevel.getValue()) {
                Log.d(TAG, "createUserLog: SKIPPING USERLOG WITH INSUFFICIENT LOG LEVEL");
                return;
            }
        }
        // The outcome is only logged, and callers get no notice of success or failure.
        retrofit2.Callback<Void> callback = new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Log.d(TAG, "createUserLog: USER LOG POSTING SUCCESSFULLY");
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d(TAG, "createUserLog: USER LOG POSTING FAILED");
            }

        };
        mApi.createUserLog(userLog).enqueue(callback);
    }

    public void takePayoutDeposit(final String authToken, final long estimateID, final AccountType accountType,
                                  final String routingNumber, final String accountNumber, final String accountHolderName,
                                  final Callback<Boolean> aCallback) {
        // Stage one: the payments service turns the bank details into an account token, and stage
        // two runs only when that token arrives.
        retrofit2.Callback<Api.BankAccountToken> callback = new retrofit2.Callback<Api.BankAccountToken>() {
            @Override
            public void onResponse(Call<Api.BankAccountToken> call, Response<Api.BankAccountToken> response) {
                // A missing body is possible on both 2xx and non-2xx responses, which is why the
                // else branch checks isSuccessful().
                if (response.body() != null) {
                    try {
                        // Stage two posts the payout for this estimate with SVB_PAYMENTS and the
                        // token; its own outcome is mapped onto aCallback by the nested callback.
                        mApi.takePayoutDeposit(estimateID, authToken, SVB_PAYMENTS, response.body().account_token)
                                .enqueue(new retrofit2.Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response1) {
                                        if(response1.isSuccessful()){
                                            aCallback.onSuccess(true, response1.code());

                                        } else {
                                            aCallback.onFailure(response1.code(), response1.message());

                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        aCallback.onError(t.getMessage());
                                    }
                                });
                    } catch (Throwable th) {
                        Log.d(TAG, "takePayoutDeposit: Couldn't run second stage of takeoutdeposit!");
                        Log.d(TAG, "takePayoutDeposit: " + th.getMessage());
                        // Reports the stage-one HTTP code together with the message of the
                        // exception raised while starting stage two.
                        aCallback.onFailure(response.code(), th.getMessage());
                    }
                } else {
                    Log.d(TAG, "takePayoutDeposit: " + response.message());
                    if (response.isSuccessful()) {
                        Log.d(TAG, "takePayoutDeposit: was successful but no bank account token!");
                        // A 2xx response with no token is reported through onError with a fixed
                        // message, since no HTTP failure code applies.
                        aCallback.onError(("Payment unsuccessful"));
                    } else {
                        Log.d(TAG, "takePayoutDeposit: Wasn't successful and no bank account token!");
                        aCallback.onFailure(response.code(), response.message());
                    }
                }

            }

            @Override
            public void onFailure(Call<Api.BankAccountToken> call, Throwable t) {
                aCallback.onError(t.getMessage());
            }
        };

        // Lowercasing with Locale.US keeps the enum name independent of the device locale; for
        // example, a constant named SAVINGS is sent as "savings".
        snapTXPaymentsApi().createBankAccount(accountType.name().toLowerCase(Locale.US), sApiConfig.txKey, accountHolderName, routingNumber, accountNumber).enqueue(callback);

    }

    public void takePayoutCheck(final String authToken, final long estimateID, final String address1, final String city, final String state,
                                final String zipCode, final Callback<Void> aCallback) {
        retrofit2.Callback<Void> callback = new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()){
                    // The result is null because the response carries no body.
                    aCallback.onSuccess(null, response.code());
                } else {
                    aCallback.onFailure(response.code(), response.message());

                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                aCallback.onError(t.getMessage());
            }
        };
        // Errors thrown while creating or enqueueing the call reach onError instead of propagating
        // to the caller.
        try{
            // The status "payout_taken" and method "check" are fixed, and only the mailing address
            // varies.
            mApi.takePayoutCheck(estimateID, authToken, "payout_taken", "check", address1, city, state, zipCode ).enqueue(callback);
        } catch(Throwable t){
            aCallback.onError(t.getMessage());
        }
    }

    public void uploadPhotos(String authToken, int... claimIds) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no active network, which the next line
        // treats as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        // When offline, nothing is started, queued or reported back.
        if (isConnected) {
            // Starts the service once per claim id, so an empty argument list starts nothing.
            for (int id : claimIds) {
                Intent intent = new Intent(mContext, PhotoService.class);
                intent.putExtra(PhotoService.EXTRA_CLAIM_ID, id);
                intent.putExtra(PhotoService.EXTRA_CONFIG, getConfig());
                intent.putExtra(PhotoService.EXTRA_TOKEN, authToken);
                mContext.startService(intent);
            }
        }
    }

    /**
     * Returns null, not an empty list, for null or empty input; wrappers whose photo is null are
     * dropped, so three wrappers with one null photo yield a list of two.
     */
    public static ArrayList<Photo> unwrapPhotos(ArrayList<Photo.WrappedPhoto> photos) {
        if (photos == null || photos.size() == 0) return null;
        final ArrayList<Photo> unwrappedPhotos = new ArrayList<>(photos.size());
        for (Photo.WrappedPhoto wrappedPhoto : photos) {
            if (wrappedPhoto.photo != null) {
                unwrappedPhotos.add(wrappedPhoto.photo);
            }
        }
        return unwrappedPhotos;
    }

    /**
     * Meant for subclasses of CalrolixAPI; getClient() detects it with instanceof and builds the
     * User-Agent from these values.
     */
    public interface CustomUserAgent {
        String getVersionName();

        Integer getVersionCode();

        String getApplicationId();
    }

    public static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        /**
         * The fallback string uses this module's BuildConfig values in the same format that
         * getClient() builds.
         */
        public UserAgentInterceptor(String userAgent) {
            // Use supplied userAgent, generate one if not specified
            this.userAgent = userAgent == null ?
                    String.format("%s/%s(%s; versionCode: %s; %s; %s)", SnapApplication.getApplicationName(), BuildConfig.VERSION_NAME, BuildConfig.APPLICATION_ID, String.valueOf(BuildConfig.VERSION_CODE), String.format("Android: %s, API Level: %d", Build.VERSION.RELEASE, Build.VERSION.SDK_INT), String.format("Device: %s %s", Build.MANUFACTURER, Build.MODEL)) :
                    userAgent;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // header() replaces any existing User-Agent, so the previous value is kept by
            // appending it; for example, "ours" and an existing "lib/x" become "ours lib/x".
            String prevUseragent = originalRequest.header("User-Agent");
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", prevUseragent != null ? userAgent + " " + prevUseragent : userAgent)
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }


}
