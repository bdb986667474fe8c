// Stands in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging).
// A plain stand-in with empty callbacks; no cloud service calls them here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
