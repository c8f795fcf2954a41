/*
 * Turns Firebase Cloud Messaging data messages into high-priority notifications that name the
 * sender by a contact name looked up from the phone number. A new FCM token is saved and sent
 * through Client. Tapping a notification opens MainActivity with the "isMessage" extra set. Both
 * the notification id and the PendingIntent request code come from the hash of the sender name, so
 * a newer message from the same sender replaces the earlier notification.
 */
package pririzo.rawmessenger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ContactsLoader contactsLoader = ContactsLoader.getInstance(getApplicationContext());
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Only messages with a data payload produce a notification. A missing or empty "text"
        // means a photo message.
        if (remoteMessage.getData().size() > 0) {
            String text = remoteMessage.getData().get("text");
            if (StringUtils.isEmpty(text))
                text = getString(R.string.photo);
            // The looked-up name, not the raw number, is what sendNotification receives as
            // phoneFrom and shows in the notification text.
            sendNotification(text, contactsLoader.getName(remoteMessage.getData().get("phoneFrom")));
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // On token refresh the new token is stored in Client and then pushed asynchronously.
        Client client = new Client(getApplicationContext());
        client.setFcmToken(token);
        client.updateTokensAsynch();
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param text FCM message body received.
     */
    private void sendNotification(String text, String phoneFrom) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isMessage", true);
        // CLEAR_TOP reuses an existing MainActivity by clearing the activities above it instead of
        // stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; the request code keeps one per sender.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, phoneFrom.hashCode() , intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id must match the channel created below for Oreo and later. The vibration
        // pattern waits 1000 ms, then alternates 1000 ms of vibration and 1000 ms of pause. The
        // light blinks red for 3000 ms on and 3000 ms off.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "photo_messenger")
                        .setSmallIcon(R.drawable.ic_baseline_camera_alt_24)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(phoneFrom + ": " + text)
                        .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setLights(Color.RED, 3000, 3000)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not replace it, so running this for
            // every message keeps the first settings.
            NotificationChannel channel = new NotificationChannel("photo_messenger",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Because the id is the same for a given sender name, a new message replaces that sender's
        // previous notification instead of adding a second one.
        notificationManager.notify(phoneFrom.hashCode(), notificationBuilder.build());
    }

    public void vibrate() {
        // Gives a short buzz: 50 ms through a one-shot effect on Oreo and later, and 30 ms on
        // older versions.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
            // Android O and later take a VibrationEffect.
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else {
            vibrator.vibrate(30);
        }
    }

}
