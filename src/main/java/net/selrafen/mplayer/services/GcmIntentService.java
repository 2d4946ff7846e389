/*
 * Handles push messages delivered through Google Cloud Messaging on the IntentService worker
 * thread, turning each plain message into a notification that opens LauncherActivity on an album.
 * onHandleIntent reads the message type, waits, then calls sendNotification with the title,
 * subtitle, albumID and albumURL extras, and finally hands the intent to
 * GcmBroadcastReceiver.completeWakefulIntent. sendNotification loads the album image synchronously
 * and posts the notification under one fixed id.
 */
package net.selrafen.mplayer.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.LauncherActivity;
import net.selrafen.mplayer.receivers.GcmBroadcastReceiver;

public class GcmIntentService extends IntentService {
    private NotificationManager mNotificationManager;
    String TAG = "MMP3GCM";
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions ILoptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageOnLoading(R.drawable.ic_launcher)
            .showImageForEmptyUri(R.drawable.ic_launcher)
            .showImageOnFail(R.drawable.ic_launcher)
            .build();
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras skips all handling but still reaches completeWakefulIntent
        // below.
        if (!extras.isEmpty()) {
            // Send-error and deleted-message types are accepted without posting anything; only
            // MESSAGE_TYPE_MESSAGE leads to a notification.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Five sleeps of 5000 ms hold the notification back about 25 seconds; an interrupt
                // ends only the current sleep and the loop carries on with the next one.
                for (int i = 0; i < 5; i++) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }sendNotification(extras.getString("title"),extras.getString("subtitle"),extras.getString("albumID"),extras.getString("albumURL"),extras.getString("tickerText"));

            }
        }
        // Runs whether or not a notification was posted, so the receiver that started this service
        // can close out its wakeful start.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    // Put the message into a notification and post it.
    private void sendNotification(String title,String subtitle,String albumID,String albumImage,String tickerText) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        Intent showIntent = new Intent(this, LauncherActivity.class);
        // LauncherActivity receives the OPEN_ALBUM action and ALBUM_ID extra to pick the album;
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking a new one.
        showIntent.setAction("OPEN_ALBUM");
        showIntent.putExtra("ALBUM_ID",albumID);
        showIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent whose extras are
        // replaced by the latest album id.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                showIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // This call blocks until the image is loaded; it runs on the IntentService worker thread,
        // so the UI thread is not held up.
        Bitmap bitmap = imageLoader.loadImageSync(albumImage);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_gcm)
                        .setLargeIcon(bitmap)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(subtitle))
                        .setContentText(subtitle);

        mBuilder.setContentIntent(contentIntent);
        // The fixed id 1 makes each new notification replace the one already shown rather than
        // adding another.
        mNotificationManager.notify(1, mBuilder.build());
    }
}
