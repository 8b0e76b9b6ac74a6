/*
 * Relays messaging events inside the app as local broadcasts. A received message goes out under
 * action "pushNotification" with its text in "message". A new token goes out under
 * "registrationComplete" in "token". Only receivers registered with LocalBroadcastManager in this
 * process get them.
 */
package com.torvonix.tataji;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands pushed messages and new tokens on to the open screens as local broadcasts.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent pushNotification = new Intent("pushNotification");
        // A notification message carries its text in the notification body. A data-only message is
        // read from its "message" key, which may be null.
        pushNotification.putExtra("message", remoteMessage.getNotification() != null
                ? remoteMessage.getNotification().getBody() : remoteMessage.getData().get("message"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }

    @Override
    public void onNewToken(String token) {
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
