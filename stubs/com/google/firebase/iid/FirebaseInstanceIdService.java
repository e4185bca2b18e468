/*
 * Stand-in for Firebase's (long retired) instance id service: no Firebase backend is reachable,
 * so onTokenRefresh runs only when a caller starts it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
