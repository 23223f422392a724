/*
 * Unwraps a claim response nested under a claim key.
 */
package me.calrolix.standard2.networking;

class WrappedClaim {
    Claim claim;
}
