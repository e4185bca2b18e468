/*
 * Handles Firebase Cloud Messaging events. A new registration token is saved to the "PushInfo"
 * preferences alongside a device id, and a data message becomes a system notification. Tapping
 * that notification opens GateWayActivity with the pushed link as its data URI, and
 * GateWayActivity forwards the link to MainActivity. sendNotification is called from
 * onMessageReceived and downloads the optional image on the calling thread before posting. The
 * bigPicture field is reset on every call and is not carried between messages.
 */
package com.fenralio.android.allways.Push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fenralio.android.allways.Gateway.GateWayActivity;
import com.fenralio.android.allways.R;
import com.fenralio.android.allways.Url.allways;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.fenneren.Request.DeviceUtil;
import net.fenneren.Util.LogUtil;

import org.json.JSONObject;

public class PushInstanceMessageService extends FirebaseMessagingService {

    private final String TAG = "PushInstanceMessageService";
    Bitmap bigPicture;

    @Override
    public void onNewToken(String s) {
        try{
            // The token is written only when it is non-null. commit() is synchronous, so
            // receivedPushInfo, which reads the same file, sees the new value.
            SharedPreferences pushInfo = getApplicationContext().getSharedPreferences("PushInfo",MODE_PRIVATE);
            SharedPreferences.Editor editorPushInfo = pushInfo.edit();

            String tempPushToken = s;

            if(tempPushToken != null){
                editorPushInfo.putString("pushToken", tempPushToken);
                LogUtil.e(TAG, tempPushToken);
                editorPushInfo.commit();
            }

            try {
                receivedPushInfo();
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Makes sure a device id exists next to the token. A missing id is generated, but the editor
     * is committed only when a token is also stored, so with no token the generated id is
     * discarded and a new one is generated on the next call.
     */
    public void receivedPushInfo() {
        try {
            SharedPreferences pushInfo = getSharedPreferences("PushInfo", MODE_PRIVATE);
            SharedPreferences.Editor editorPushInfo = getApplicationContext().getSharedPreferences("PushInfo", MODE_PRIVATE).edit();

            String pushToken = pushInfo.getString("pushToken", null);
            String deviceId = pushInfo.getString("deviceId", null);

            if (deviceId == null) {
                deviceId = DeviceUtil.generateDeviceID(getApplicationContext());
                editorPushInfo.putString("deviceId", deviceId);
            }

            if (pushToken != null && deviceId != null) {

                LogUtil.e(TAG, "##deviceId = " + deviceId + " " + "##Push Token = " + pushToken);
                editorPushInfo.commit();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try{
            // Data payloads drive the notification. A message with only a notification part is
            // just logged, and any exception thrown by either branch is caught below.
            if(remoteMessage.getData().size() > 0){
                JSONObject data = new JSONObject(remoteMessage.getData());

                sendNotification(data);

                LogUtil.e(TAG, data.toString());

            }else if(remoteMessage.getNotification().getBody() != null){
                LogUtil.e(TAG, remoteMessage.getNotification().getBody());
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
    }


    protected void sendNotification(JSONObject data) {
        try {
            // Each getString throws if its key is missing, so a payload lacking message, title,
            // myUrl or myImg posts nothing. The myUrl and myImg values are appended to
            // allways.DOMAIN.
            String strMessage = data.getString("message");
            String strTitle = data.getString("title");
            String strUrl = allways.DOMAIN+data.getString("myUrl");
            String strImg = allways.DOMAIN+data.getString("myImg");

            if (strUrl.equals("")) {
                strUrl = "https://mall.example/m/index.php";
            }

            Intent intent = new Intent(getApplicationContext(), GateWayActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.parse(strUrl));

            // Using the current time as the request code gives each notification its own
            // PendingIntent, so FLAG_UPDATE_CURRENT does not rewrite an earlier notification's
            // target, even when two pushes carry the same URL.
            int notiId = (int) System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O onward. Creating the same channel id on every
            // message is allowed and keeps the existing channel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("allwaysNoti", "allwaysNotificatioChannel", NotificationManager.IMPORTANCE_HIGH));
            }

            NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext(), "allwaysNoti");

            //BigPicture setting
            bigPicture = null;
            // If the image download fails, bigPicture stays null and the notification is still
            // posted.
            try{
                URL mUrl = new URL(strImg);

                URLConnection conn = mUrl.openConnection();
                InputStream is = conn.getInputStream();

                bigPicture = BitmapFactory.decodeStream(is);
                is.close();
            }catch (Exception e) {
                e.printStackTrace();
            }

            nb.setSmallIcon(R.drawable.push_icon);

            // The large icon is added only on API levels above Lollipop, while the small icon is
            // set on all levels.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
                nb.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.push_icon));
            }

            nb.setWhen(System.currentTimeMillis());
            nb.setContentTitle(strTitle);
            nb.setContentText(strMessage);
            nb.setDefaults(Notification.DEFAULT_SOUND);
            nb.setContentIntent(pendingIntent);
            nb.setAutoCancel(true);

            //bigPicture 설정해주는 부분
            nb.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setBigContentTitle(strTitle).setSummaryText(strMessage));

            // The fixed id 0 makes each new push replace the notification already shown instead of
            // stacking.
            notificationManager.notify(0, nb.build());

        }catch(Throwable t){
            t.printStackTrace();
        }
    }


}
