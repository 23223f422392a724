package me.calrolix.standard2.networking;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
     * Parses a body shaped {"error": {"code", "message", "display"}}, and fields that are not
     * found keep 0 or null. body.string() consumes the body, so it cannot be read again
     * afterwards.
     */
    static CalrolixError jsonToSnapError(ResponseBody body, int responseCode) {

        CalrolixError calrolixError = new CalrolixError();

        try {
            String json = body.string();
            JsonParser parser = new JsonParser();
            JsonElement jsonElement = parser.parse(json);

            if (jsonElement.isJsonObject()) {

                JsonElement jsonError = jsonElement.getAsJsonObject().get("error");

                if (jsonError.isJsonObject()) {
                    JsonObject jsonObject = jsonError.getAsJsonObject();
                    JsonElement jsonCode = jsonObject.get("code");
                    JsonElement jsonMsg = jsonObject.get("message");
                    JsonElement jsonDisplay = jsonObject.get("display");

                    if (jsonCode.isJsonPrimitive()) {
                        calrolixError.code = jsonCode.getAsInt();
                    }
                    if (jsonMsg.isJsonPrimitive()) {
                        calrolixError.message = jsonMsg.getAsString();
                    }
                    if (jsonDisplay.isJsonPrimitive()) {
                        calrolixError.display = jsonDisplay.getAsString();
                    }
                }
            }
        } catch (IOException e) {
            // responseCode is used only when reading the body fails, and otherwise code comes from
            // the JSON.
            calrolixError.code = responseCode;
        }
        return calrolixError;
    }
}
