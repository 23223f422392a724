package me.calrolix.mobile.sdk.networking;

/**
 * Constants related to Retrofit Api configuration.
 */
class ConfigurationConstants {
    /**
     * These are host-only URLs; API calls append CALROLIX_API_BASE_PATH.
     */
    protected static String CALROLIX_URL_PRODUCTION = "https://www.calrolix.me";
    protected static String CALROLIX_URL_STAGE = "https://calrolix-stage.herokuapp.com";

    protected static String CALROLIX_API_BASE_PATH = "/api/v4";
}
