/*
 * Stand-in for Firebase Cloud Messaging's service base class. The push server can't be reached
 * here, so nothing delivers messages or tokens on its own: the app's subclass receives them when
 * a caller hands them to onMessageReceived / onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
