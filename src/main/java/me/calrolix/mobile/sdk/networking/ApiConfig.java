package me.calrolix.mobile.sdk.networking;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Used to configure the Calrolix SDK to specific API credentials and endpoints.
 *
 * <p>The class will automatically add API auth headers for convenience.
 *
 */
public class ApiConfig implements Parcelable {
    /**
     * Locale.US keeps the digits in ASCII whatever the device locale. Z prints a numeric zone
     * offset such as -0500.
     */
    static final DateFormat TIMESTAMPS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    private static final String BSB_SIG_HEADER = "x-ssm-signature";
    private static final String BSB_KEY_HEADER = "x-ssm-key";

    public static final Creator<ApiConfig> CREATOR = new Creator<ApiConfig>() {
        @Override
        public ApiConfig createFromParcel(Parcel in) {
            return new ApiConfig(in);
        }

        @Override
        public ApiConfig[] newArray(int size) {
            return new ApiConfig[size];
        }
    };

    final String baseUrl;
    final String providerState;
    final String providerKey;
    final String providerSecret;
    final String txKey;
    final String txURL;
    private OkHttpClient mOkHttpClient;
    private CalrolixAuth mAuth;

    /**
     * Constructor used to set remote api configuration information.
     *
     * @param baseUrl Base API (or web endpoint) endpoint. This may be the API when generating
     *                requests for an external app or the web host when creating the url to send
     *                a user to an app web view on the webside. For api endpoints, configure it to
     *                something like "https://example.com/api/v4".
     * @param apiKey  The api key used to communicate with Calrolix servers.
     * @param apiSecret The api secret used to communicate with Calrolix servers.
     * @param txKey The txKey  This is used by select webside integrations.
     * @param txURL The txURL  This is used by select webside integrations.
     */
    public ApiConfig(String baseUrl, String apiKey, String apiSecret, String txKey, String txURL) {
        this(baseUrl, "", apiKey, apiSecret, txKey, txURL);
    }

    /**
     * Primary constructor used to set remote api configuration information.
     *
     * @param baseUrl Base API (or web endpoint) endpoint. This may be the API when generating
     *                requests for an external app or the web host when creating the url to send
     *                a user to an app web view on the webside. For api endpoints, configure it to
     *                something like "https://example.com/api/v4".
     * @param providerState The state or area this provider is in. Only needed by providers with more
     *                      than one ApiConfig. This is not related to billing.
     * @param apiKey The api key used to communicate with Calrolix servers.
     * @param apiSecret The api secret used to communicate with Calrolix servers.
     * @param txKey The txKey  This is used by select webside integrations.
     * @param txURL The txURL  This is used by select webside integrations.
     */
    public ApiConfig(String baseUrl, String providerState, String apiKey, String apiSecret, String txKey, String txURL) {
        // Each check throws before any field is assigned. An empty providerState is accepted.
        if (TextUtils.isEmpty(baseUrl)) {
            throw new IllegalStateException("Base URL must not be null or empty!");
        }
        if (TextUtils.isEmpty(providerState)) {
        }
        if (TextUtils.isEmpty(apiKey)) {
            throw new IllegalStateException("Provider key must not be null or empty!");
        }
        if (TextUtils.isEmpty(apiSecret)) {
            throw new IllegalStateException("Provider secret must not be null or empty!");
        }
        if (!baseUrl.endsWith("/")) {
            this.baseUrl = baseUrl + "/";
        } else {
            this.baseUrl = baseUrl;
        }
        this.providerState = providerState;
        this.providerKey = apiKey;
        this.providerSecret = apiSecret;
        this.txKey = txKey;
        this.txURL = txURL;
        // Created only after every field is assigned, so it receives a fully populated config.
        mAuth = new CalrolixAuth(this);
    }

    /**
     * This constructor skips the validation and slash handling, and trusts values written by
     * writeToParcel in the same order. mAuth and the client are not restored; getSignature creates
     * mAuth when it is first needed.
     */
    public ApiConfig(Parcel in) {
        baseUrl = in.readString();
        providerState = in.readString();
        providerKey = in.readString();
        providerSecret = in.readString();
        txKey = in.readString();
        txURL = in.readString();
    }

    /**
     * Returns the base developer endpoint.
     * @return The api endpoint, always with a trailing /.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The client is built once and cached. Every request sent through it gets the Date, key and
     * signature headers added.
     */
    public OkHttpClient getClient() {
        if(mOkHttpClient == null) {
            OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
            okBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request originalRequest = chain.request();
                    // One timestamp feeds both the Date header and the signature, so the two
                    // always match for a request.
                    // The formatter is shared by every request thread and is not thread-safe.
                    String date;
                    synchronized (TIMESTAMPS) {
                        date = TIMESTAMPS.format(new Date());
                    }

                    // header() replaces any existing value with the same name rather than adding a
                    // second one.
                    Request.Builder builder = originalRequest
                            .newBuilder()
                            .header("Date", date)
                            .header(BSB_KEY_HEADER, providerKey)
                            .header(BSB_SIG_HEADER, getSignature(originalRequest, date));
                    Request newRequest = builder.build();
                    return chain.proceed(newRequest);
                }
            });
            mOkHttpClient = okBuilder.build();
        }

        return mOkHttpClient;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(baseUrl);
        dest.writeString(providerState);
        dest.writeString(providerKey);
        dest.writeString(providerSecret);
        dest.writeString(txKey);
        dest.writeString(txURL);
    }

    /**
     * The signature input is the method, the body content type (null for bodiless requests), the
     * date, the encoded path and the query. For "/api/v4/claims/7/photos?a=1", the path is
     * "/api/v4/claims/7/photos" and the query is "?a=1". With no query string, null is passed.
     */
    private String getSignature(Request request, String date) throws MalformedURLException {
        String type =  null;
        if (request.body() != null) { type = request.body().contentType().toString(); }
        HttpUrl httpUrl = request.url();

        String query = httpUrl.encodedQuery();
        if (query != null) { query = "?" + query; }

        // Instances restored from a Parcel arrive without mAuth.
        if (mAuth == null) { mAuth = new CalrolixAuth(this); }
        return mAuth.getSignature(request.method(), type, date, httpUrl.encodedPath(), query);
    }
}
