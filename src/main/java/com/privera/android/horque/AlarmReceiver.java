/*
 * Turns an alarm broadcast into a notification. It reads the title, message, id, deep link and
 * channel from the intent extras. It then builds a notification with the default sound, a short
 * vibration and expandable text. Tapping the notification opens HorqueActivity, with the deep link
 * passed along when one was given.
 */
package com.privera.android.horque;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

public class AlarmReceiver extends BroadcastReceiver
{
    // definition for how to show an alarm when we receive one

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The intent must carry extras. A missing id reads as 0, and the channel must already
        // exist for the notification to appear on Android 8 and later.
        Bundle extras = intent.getExtras();
        String title = extras.getString("title");
        String message = extras.getString("message");
        int id = extras.getInt("id");
        String deepLink = extras.getString("DeepLink");
        String channel = extras.getString("channel");

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large);

        // The vibration pattern {0, 500} starts at once and buzzes for 500 ms.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(bitmap)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 500})
        .setContentTitle(title)
        .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message));

        Intent resultIntent=new Intent(context, HorqueActivity.class);

        // An empty deep link is treated like none, so the activity starts without the extra.
        if(deepLink!=null && !deepLink.isEmpty()) {
            Bundle b=new Bundle();
            b.putString("DeepLink",deepLink);
            resultIntent.putExtras(b);
        }

        TaskStackBuilder stackBuilder=TaskStackBuilder.create(context);
        // Adding the parent stack makes Back from the opened activity follow its declared parent
        // activities.
        stackBuilder.addParentStack(HorqueActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The notification id is the request code, so each notification keeps its own deep link.
        PendingIntent resultPendingIntent=stackBuilder.getPendingIntent(id,PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(resultPendingIntent);

        //Display notification
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A later alarm posted with the same id replaces this notification.
        notifyManager.notify(id, notificationBuilder.build());
    }
}
