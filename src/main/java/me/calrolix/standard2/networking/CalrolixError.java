/*
 * Turns an HTTP error response body into a CalrolixError by reading the code, message and display
 * fields of a top-level "error" JSON object with Gson. Fields that are missing or are not
 * primitives keep their defaults (0 or null). When the body cannot be read or parsed, the HTTP
 * status fills code instead.
 */
package me.calrolix.standard2.networking;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;

class CalrolixError {

    public int code;
    public String message;
    public String display;

    /**
     * Default Constructor
     */
    public CalrolixError() {
        // Do Nothing
    }


    /**
     * The body is read once as a string, and OkHttp response bodies can be consumed only once, so
     * it must not be read before this call. For example, {"error":{"code":42}} gives code 42 with
     * null message and display. Valid JSON with no "error" object leaves every field at its
     * default, and responseCode is then not used.
     */
    static CalrolixError jsonToSnapError(ResponseBody body, int responseCode) {

        CalrolixError calrolixError = new CalrolixError();

        try {
            String json = body.string();
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(json);

            if (jsonElement.isJsonObject()) {

                JsonElement jsonError = jsonElement.getAsJsonObject().get("error");

                if (jsonError != null && jsonError.isJsonObject()) {
                    JsonObject jsonObject = jsonError.getAsJsonObject();
                    JsonElement jsonCode = jsonObject.get("code");
                    JsonElement jsonMsg = jsonObject.get("message");
                    JsonElement jsonDisplay = jsonObject.get("display");

                    if (jsonCode != null && jsonCode.isJsonPrimitive()) {
                        calrolixError.code = jsonCode.getAsInt();
                    }
                    if (jsonMsg != null && jsonMsg.isJsonPrimitive()) {
                        calrolixError.message = jsonMsg.getAsString();
                    }
                    if (jsonDisplay != null && jsonDisplay.isJsonPrimitive()) {
                        calrolixError.display = jsonDisplay.getAsString();
                    }
                }
            }
        } catch (IOException | JsonParseException e) {
            // responseCode is used only when the body cannot be read or is not JSON, and
            // otherwise code comes from the JSON.
            calrolixError.code = responseCode;
        }
        return calrolixError;
    }
}
