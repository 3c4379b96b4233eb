/*
 * Receives the daily broadcast scheduled by JNIcalls and posts one reminder notification that
 * brings the game activity back when tapped. On Android 8 and later it first registers the channel
 * the builder refers to, as those systems require a registered channel; registering the same id
 * again only updates it. The fixed notification id 1 makes each new reminder replace one still
 * shown.
 */
package org.libsdl.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import game.match.star.jewel.pzla.R;

public class NotificationPublisher extends BroadcastReceiver {

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    
    public static boolean IS_RUNNING = false;

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	Intent notificationIntent = new Intent(context, SDLActivity.class);
        // REORDER_TO_FRONT brings a running game activity forward instead of starting another, and
        // the app_notification extra marks the launch as coming from this notification.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notificationIntent.putExtra("app_notification", true);
        // CANCEL_CURRENT discards any earlier pending intent with request code 0, so the tap
        // carries this intent and its extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	
    	final int NOTIFY_ID = 1;

        // The channel id is used both for registration and by the builder below; the two must
        // match or the notification is not shown on Android 8 and later.
        String id = "0";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        	String channelName = "Channel name"; // The user-visible name of the channel.
        	String channelDescription = "Channel description"; // The user-visible description of the channel.
        	int importance = NotificationManager.IMPORTANCE_DEFAULT;
        	
            NotificationManager channelManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(id, channelName, importance);

            // Configure the notification channel.
            notificationChannel.setDescription(channelDescription);

            channelManager.createNotificationChannel(notificationChannel);
        }

        // Auto-cancel removes the notification once the user taps it.
        Notification notification = new NotificationCompat.Builder(context, id)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Ready to have Fun?")
         		.setContentText("Come play exciting levels!")
         		.setPriority(NotificationCompat.PRIORITY_DEFAULT)
         		.setContentIntent(pendingIntent)
         		.setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID, notification);
    }
}
