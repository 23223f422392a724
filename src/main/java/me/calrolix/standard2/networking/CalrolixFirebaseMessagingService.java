/*
 * Extends Firebase's messaging service without overrides, keeping all inherited behaviour.
 */
package me.calrolix.standard2.networking;

import com.google.firebase.messaging.FirebaseMessagingService;

public class CalrolixFirebaseMessagingService extends FirebaseMessagingService {
}
