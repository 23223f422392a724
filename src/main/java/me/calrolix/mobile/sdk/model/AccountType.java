package me.calrolix.mobile.sdk.model;

/**
 * Account type enum
 */
public enum AccountType {
    /**
     * There are exactly two constants, so a switch over this type needs only these two cases.
     */
    CHECKING,
    SAVING;
}
