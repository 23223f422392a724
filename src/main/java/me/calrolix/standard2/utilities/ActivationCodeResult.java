/*
 * Maps three activation-code lookup outcomes to the lowercase strings that toString returns, such
 * as NOT_FOUND to not_found.
 */
package me.calrolix.standard2.utilities;

public enum ActivationCodeResult {
    FOUND("found"),
    NOT_FOUND("not_found"),
    ERROR("error");

    private final String result;

    ActivationCodeResult(final String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return result;
    }
}
