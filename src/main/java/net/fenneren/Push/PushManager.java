/*
 * Registers a push token with a server through a URL template and keeps the token in private
 * shared preferences. The preferences file is named by TAG and the key is PUSH_TOKEN. pushRegist
 * fills the template and runs a RequestLoadTask in the background. It saves the token only when
 * the request succeeds; errors and cancellation are only logged. pushRegistState counts any
 * non-empty stored token as registered.
 */
package net.fenneren.Push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import net.fenneren.Request.DataLoadTask;
import net.fenneren.Request.ErrorCode;
import net.fenneren.Request.RequestLoadTask;
import net.fenneren.Util.LogUtil;

public class PushManager {

    public static PushManager instance;
    public static PushManager getInstance() {
        if(instance == null){
            instance = new PushManager();
        }
        return instance;
    }

    public final String TAG = "PushManager";

    public final String PUSH_TOKEN = "PushToken";

    public void pushRegist(final Context context, String url_format, String strUuid, final String pushToken)
    {
        // Fill the placeholders of the URL template.
        String url = url_format.replace("${uuid}", strUuid).replace("${pushToken}", pushToken);

        // The caller is null, so the callbacks always receive a null caller.
        RequestLoadTask task = new RequestLoadTask(context, url, null, new DataLoadTask.RequestListener() {
            @Override
            public void onSuccessLoadRequest(Object caller, DataLoadTask.RequestType requestType, String uri, HashMap option, Object data) {
                LogUtil.e(TAG, "data = " + data);
                // Stored only after the server accepted the request, so a failed call leaves the
                // earlier stored token in place.
                setPushToken(context, pushToken);
            }

            @Override
            public void onErrorLoadRequest(Object caller, ErrorCode errCode, String errMessage, DataLoadTask.RequestType requestType, String uri, HashMap option, Object data) {
                LogUtil.e(TAG, "onErrorLoadRequest = " + data);

            }

            @Override
            public void onCancelledLoadData(Object caller, DataLoadTask.RequestType requestType, String uri, HashMap option) {
                LogUtil.e(TAG, "onCancelledLoadData = " + android.R.attr.data);
            }
        });

        task.setTag(0);

        task.execute();
    }

    public void setPushToken(Context context, String pushToken) {
        // TAG serves as the preferences file name. commit writes synchronously before returning.
        SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PUSH_TOKEN, pushToken);
        editor.commit();
    }

    public String getPushToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(TAG, context.MODE_PRIVATE);
        // Returns "" when no token has ever been saved, which pushRegistState reads as not
        // registered.
        return pref.getString(PUSH_TOKEN, "");
    }

    public boolean pushRegistState(Context context) {
        return !getPushToken(context).equals("");
    }
}
