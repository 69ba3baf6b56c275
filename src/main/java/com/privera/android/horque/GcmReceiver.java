/*
 * Receives Firebase data messages. When the activity is absent or paused, it shows the text as a
 * notification with the default title. On Android 8 and later, it first creates a high-importance
 * channel if that channel is missing. Tapping the notification opens HorqueActivity and carries
 * the message's deep link if there is one. While the activity is present and not paused, the
 * message is only logged and dropped.
 */
package com.privera.android.horque;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GcmReceiver extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        String msg = data.get("message");
        String deepLink = data.get("DeepLink");

        // Messages without a message field produce nothing.
        if(msg ==null) {
            return;
        }

        // A null instance and a paused one are handled alike: both lead to a notification. A
        // present, unpaused activity gets nothing from this path.
        if (HorqueActivity.getInstance()==null || HorqueActivity.getInstance().isPaused())
        {
            Log.d("Horque-GCM", "SENDING NOTIFICATION");
            showNotification(DefaultConfig.defaultTitle, msg, deepLink);
        }
        else
        {
            Log.d("Horque-GCM", "NOT SENDING NOTIFICATION");
        }
    }

    private void showNotification(String title, String message, String deepLink)
    {
        // The same string serves as the channel's id, name and description.
        String channelID = "General Notifications";

        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on, so older versions rely on the sound and vibration
        // set on the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Creating the channel only when it is missing leaves an existing channel's settings
            // as they are.
            if (notifyManager.getNotificationChannel(channelID) == null)
            {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(channelID, channelID, importance);
                channel.setDescription(channelID);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 500});
                notifyManager.createNotificationChannel(channel);
            }
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_large);

        // Unlike the alarm notification, this one is dismissed when tapped, because of
        // setAutoCancel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(bitmap)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 500})
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));

        Intent resultIntent=new Intent(this, HorqueActivity.class);
        // Here an empty deep link is still attached; only null is skipped, unlike in
        // AlarmReceiver.
        if(deepLink!=null)
            resultIntent.putExtra("DeepLink",deepLink);
        TaskStackBuilder stackBuilder=TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HorqueActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        int NOTIFY_ID = 1;
        // The notification id is the request code, as in AlarmReceiver, so a push and an alarm
        // shown at once keep their own deep links.
        PendingIntent resultPendingIntent=stackBuilder.getPendingIntent(NOTIFY_ID,PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);

        //Display notification
        // The fixed id 1 makes each push replace the previous one, and can also replace an alarm
        // posted with id 1.
        notifyManager.notify(NOTIFY_ID, notificationBuilder.build());
    }
}
