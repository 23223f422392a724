/*
 * Fixed input identifiers whose toString returns a lowercase string such as "vin" instead of the
 * constant's name.
 */
package me.calrolix.standard2.utilities;

public enum InputName {
    CODE_ENTRY ("code_entry"),
    NEW_ACTIVATION_PASSWORD("new_activation_password"),
    LOGIN("login"),
    VIN("vin"),
    EMAIL_PREFS_ENTRY("email_prefs_entry");

    private final String inputName;
    private InputName(String inputName) {
        this.inputName = inputName;
    }

    @Override
    public String toString() {
        return inputName;
    }

}
