package me.calrolix.mobile.sdk.base;

import android.app.Application;

/**
 * Base application of the SDK. It keeps the running instance so that SDK code without a Context
 * (the networking User-Agent) can read the application's label.
 */
public class SnapApplication extends Application {

    private static SnapApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static String getApplicationName() {
        return sInstance.getApplicationInfo().loadLabel(sInstance.getPackageManager()).toString();
    }
}
