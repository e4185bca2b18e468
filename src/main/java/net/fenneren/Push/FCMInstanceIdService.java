/*
 * Receives FCM token refreshes and hands the new token to a server hook, an optional listener and
 * PushManager, in that order. The listener is static, so one set through any instance, including
 * the plain object getInstance creates, is the one used by whichever service instance gets the
 * refresh callback.
 */
package net.fenneren.Push;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "FCMInstanceIdService";
    protected String mToken = null;
    /**
     * Static so it is shared by every instance of this class, not tied to the one it was set on.
     */
    private static FCMInstanceIdServiceListener listener;
    public static FCMInstanceIdService instance;

    public static FCMInstanceIdService getInstance() {
        if (instance == null) {
            instance = new FCMInstanceIdService();
        }
        return instance;
    }

    public void setListener(FCMInstanceIdServiceListener listener) {
        FCMInstanceIdService.listener = listener;
    }

    public interface FCMInstanceIdServiceListener {
        public void onTokenRefresh(String token);
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        mToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + mToken);

        sendRegistrationToServer(mToken);
        if (listener != null) {
            listener.onTokenRefresh(mToken);
        }

        // Saving the token here makes PushManager.pushRegistState report a registered state even
        // before any server registration succeeds.
        PushManager.getInstance().setPushToken(getApplicationContext(), mToken);
    }

    /**
     * Hook for sending the token to a server. Does nothing by default.
     *
     * @param token The new token.
     */
    protected void sendRegistrationToServer(String token) {
        // Add custom implementation, as needed.
    }
}
