package me.calrolix.standard2.networking;

import com.google.gson.annotations.SerializedName;

/**
 * The activation code the server kept for this device (GET activation/device_activation_code),
 * used when the app was installed from an activation link. An empty code means none was found.
 */
public class ActivationCode {

    @SerializedName("activation_code")
    private String activationCode = "";

    /**
     * Never null: a missing or null code in the response gives "".
     */
    public String getActivationCode() {
        return activationCode == null ? "" : activationCode;
    }
}
