/*
 * Robolectric tests of how the networking layer reads server data. They cover CalrolixError
 * parsing of error bodies, Gson parsing with Parcel round-trips of Claim and Estimate settlement
 * options, and live calls from StandardAPI and StandardApiDefaultUserAgent built from the app
 * context alone. The API calls are asynchronous: `into()` stores the success value in an
 * AtomicReference that `waitFor` polls, and any failure or error callback fails the test.
 */
package me.calrolix.standard2.networking;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.AppHarness;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The app's server answers as its models and API objects read them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {

    /**
     * Wraps the body as a JSON response body and parses it with the given HTTP status, as an error
     * response would be.
     */
    private static CalrolixError error(int status, String body) {
        return CalrolixError.jsonToSnapError(ResponseBody.create(MediaType.parse("application/json"), body), status);
    }

    private static <T> CalrolixAPI.Callback<T> into(AtomicReference<T> result) {
        return new CalrolixAPI.Callback<T>() {
            @Override public void onSuccess(T value, int code) { result.set(value); }
            @Override public void onFailure(int code, String message) { fail(code + " " + message); }
            @Override public void onError(String message) { fail(message); }
        };
    }

    @Test
    public void errorBodyWithoutAnErrorObjectLeavesTheFieldsEmpty() {
        CalrolixError error = error(422, "{\"status\":\"failed\"}");

        // Without an "error" object the code stays 0 rather than taking the 422 status, and the
        // message stays null.
        assertEquals(0, error.code);
        assertNull(error.message);
    }

    @Test
    public void errorObjectWithOnlyAMessageKeepsIt() {
        CalrolixError error = error(401, "{\"error\":{\"message\":\"Invalid token\"}}");

        // Only the message is taken from the error object; the code stays 0 and the display text
        // null.
        assertEquals("Invalid token", error.message);
        assertEquals(0, error.code);
        assertNull(error.display);
    }

    @Test
    public void errorPageThatIsNotJsonGivesTheStatusCode() {
        // A body that is not JSON falls back to the HTTP status, so the code becomes 502.
        assertEquals(502, error(502, "<html><body>Bad Gateway</body></html>").code);
    }

    @Test
    public void claimWithATenDigitContactPhoneParsesAndParcels() {
        // The contact phone arrives as a JSON number above the int maximum of 2147483647, so it
        // must parse and parcel as a long.
        Claim claim = new Gson().fromJson("{\"id\":201,\"claim_number\":\"CLM-1003\",\"contact_phone\":5551230001}", Claim.class);

        Parcel parcel = Parcel.obtain();
        claim.writeToParcel(parcel, 0);
        // Rewinding to position 0 is required; otherwise reading starts at the end of what was
        // written.
        parcel.setDataPosition(0);
        Claim copy = Claim.CREATOR.createFromParcel(parcel);
        assertEquals(5551230001L, copy.contactPhone);
        assertEquals("CLM-1003", copy.claimNumber);
    }

    @Test
    public void settlementOptionsComeBackFromABundle() {
        Estimate estimate = new Gson().fromJson("{\"id\":301,\"settlement_options\":{\"check\":true,\"eft\":false,\"shop\":true}}", Estimate.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("options", estimate.settlementOptions);

        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // `readBundle` needs Estimate's class loader to find the SettlementOptions class when
        // unparcelling.
        Estimate.SettlementOptions options = parcel.readBundle(Estimate.class.getClassLoader()).getParcelable("options");
        // All three flags must come back as written: check true, eft false, shop true.
        assertTrue(options.check && !options.eft && options.shop);
    }

    @Test
    public void apiMadeFromTheContextAloneFetchesTheAssignments() {
        // The server is set up before the login, whose token authorizes the fetch.
        AppHarness.server();
        CustomerUser user = AppHarness.logIn("5551230001", "dana-pass1");
        AtomicReference<ArrayList<Assignment>> assignments = new AtomicReference<>();

        new StandardAPI(app()).fetchAssignments(user.authentication_token, into(assignments));
        waitFor(() -> assignments.get() != null);
        // The first assignment in the server's order must be claim CLM-1003.
        assertEquals("CLM-1003", assignments.get().get(0).claimNumber);
    }

    @Test
    public void defaultUserAgentMadeFromTheContextAloneFetchesTheDeferredCode() {
        // The server records a deferred activation code, which the user agent fetches without any
        // login token.
        AppHarness.server().recordDeferredActivationCode("T4RZ9B");
        AtomicReference<ActivationCode> code = new AtomicReference<>();

        new StandardApiDefaultUserAgent(app()).getUserActivationCode(into(code));
        waitFor(() -> code.get() != null);
        assertEquals("T4RZ9B", code.get().getActivationCode());
    }

    @Test
    public void defaultUserAgentClientWaitsAMinute() {
        // 60000 ms is one minute of read timeout.
        assertEquals(60000, new StandardApiDefaultUserAgent(app()).getClient().readTimeoutMillis());
    }
}
