/*
 * Opens the SDK's private SharedPreferences file under one fixed name.
 */
package me.calrolix.mobile.sdk.networking;

import android.content.Context;
import android.content.SharedPreferences;

class Tools {
    static final String SS_CONFIG = "ss_config";

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SS_CONFIG, Context.MODE_PRIVATE);
    }

}
