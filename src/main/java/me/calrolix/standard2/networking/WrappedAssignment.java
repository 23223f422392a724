/*
 * Unwraps JSON in which an assignment is nested under an assignment key.
 */
package me.calrolix.standard2.networking;

class WrappedAssignment {
    Assignment assignment;
}
