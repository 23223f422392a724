/*
 * Checks the request signing done by ApiConfig's OkHttp client. Each test sends a request through
 * that client, with an interceptor added that records the outgoing request and answers it locally.
 * It then recomputes an HMAC-SHA1 keyed with the API key and compares it with the x-ssm-signature
 * header. The signed text is joined with no separators: method, content type when the request has
 * a body, the Date header, the URL path, the query with its question mark, and then the secret.
 */
package me.calrolix.mobile.sdk;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.calrolix.mobile.sdk.networking.ApiConfig;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiConfigSigningTest {

    /** Sends the request through ApiConfig's client and returns it as it would leave the device. */
    private static Request signed(ApiConfig config, Request request) throws Exception {
        AtomicReference<Request> seen = new AtomicReference<>();
        // The interceptor is added after the client's existing application interceptors, so the
        // request it records is the one those have already changed. Because it builds the response
        // itself, no connection is opened and the unreachable localhost:1 base URL is never
        // contacted.
        OkHttpClient client = config.getClient().newBuilder().addInterceptor(chain -> {
            seen.set(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("text/plain"), "")).build();
        }).build();
        // Only the captured request matters; close releases the empty response body.
        client.newCall(request).execute().close();
        return seen.get();
    }

    private static String hmac(String key, String message) throws Exception {
        // The key bytes are UTF-8, and the digest is Base64 with NO_WRAP so it has no line breaks
        // and can match a single header value.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    @Test
    public void formRequestIsSignedOverMethodTypeDatePathQueryAndSecret() throws Exception {
        // This base URL has no trailing slash, while the one in the next test has one. Both tests
        // append a relative path straight to getBaseUrl and expect /en/api/v4/..., so getBaseUrl
        // must end in a slash either way.
        ApiConfig config = new ApiConfig("http://localhost:1/en/api/v4", "key-1", "secret-1", "", "");
        Request request = new Request.Builder()
                .url(config.getBaseUrl() + "claims/7/photos?x=1")
                .post(new FormBody.Builder().add("set_id", "16").build())
                .build();

        Request sent = signed(config, request);

        String date = sent.header("Date");
        assertNotNull(date);
        assertEquals("key-1", sent.header("x-ssm-key"));
        // The date is taken from the sent header, so the test does not fix its format. For this
        // request the signed text reads POST, then application/x-www-form-urlencoded, the date,
        // /en/api/v4/claims/7/photos, ?x=1 and secret-1, all run together.
        String expected = hmac("key-1", "POST" + "application/x-www-form-urlencoded" + date
                + "/en/api/v4/claims/7/photos" + "?x=1" + "secret-1");
        assertEquals(expected, sent.header("x-ssm-signature"));
    }

    @Test
    public void bodilessRequestLeavesTypeAndQueryOut() throws Exception {
        ApiConfig config = new ApiConfig("http://localhost:1/en/api/v4/", "key-2", "secret-2", "", "");
        Request sent = signed(config, new Request.Builder().url(config.getBaseUrl() + "providers").build());

        // A GET with no body contributes no content type, and with no query the path is followed
        // directly by secret-2.
        String expected = hmac("key-2", "GET" + sent.header("Date") + "/en/api/v4/providers" + "secret-2");
        assertEquals(expected, sent.header("x-ssm-signature"));
    }

    @Test
    public void requestsSentAtOnceAreEachSignedOverTheirOwnDate() throws Exception {
        ApiConfig config = new ApiConfig("http://localhost:1/en/api/v4", "key-3", "secret-3", "", "");
        OkHttpClient client = config.getClient().newBuilder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("No Content")
                .body(ResponseBody.create(null, "")).build()).build();
        // Eight threads send 2000 requests. Each request must carry a Date that parses and a
        // signature computed over that same Date.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Request>> sent = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            sent.add(pool.submit(() -> client.newCall(new Request.Builder().url(config.getBaseUrl() + "providers").build()).execute().request()));
        }
        // The pattern has a numeric zone offset; parse throws if a Date header does not match it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        for (Future<Request> future : sent) {
            String date = future.get().header("Date");
            // Each Date must lie within 60000 ms, one minute, of the test's clock.
            assertTrue(date, Math.abs(format.parse(date).getTime() - System.currentTimeMillis()) < 60000);
            assertEquals(hmac("key-3", "GET" + date + "/en/api/v4/providers" + "secret-3"), future.get().header("x-ssm-signature"));
        }
        pool.shutdown();
    }
}
