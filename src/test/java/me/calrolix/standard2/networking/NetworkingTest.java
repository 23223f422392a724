package me.calrolix.standard2.networking;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's server answers as its models and API objects read them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {

    private static CalrolixError error(int status, String body) {
        return CalrolixError.jsonToSnapError(ResponseBody.create(MediaType.parse("application/json"), body), status);
    }

    @Test
    public void errorBodyWithoutAnErrorObjectLeavesTheFieldsEmpty() {
        CalrolixError error = error(422, "{\"status\":\"failed\"}");

        assertEquals(0, error.code);
        assertNull(error.message);
    }

    @Test
    public void errorObjectWithOnlyAMessageKeepsIt() {
        CalrolixError error = error(401, "{\"error\":{\"message\":\"Invalid token\"}}");

        assertEquals("Invalid token", error.message);
        assertEquals(0, error.code);
        assertNull(error.display);
    }

    @Test
    public void errorPageThatIsNotJsonGivesTheStatusCode() {
        assertEquals(502, error(502, "<html><body>Bad Gateway</body></html>").code);
    }

    @Test
    public void claimWithATenDigitContactPhoneParsesAndParcels() {
        Claim claim = new Gson().fromJson("{\"id\":201,\"claim_number\":\"CLM-1003\",\"contact_phone\":5551230001}", Claim.class);

        Parcel parcel = Parcel.obtain();
        claim.writeToParcel(parcel, 0);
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
        Estimate.SettlementOptions options = parcel.readBundle(Estimate.class.getClassLoader()).getParcelable("options");
        assertTrue(options.check && !options.eft && options.shop);
    }
}
