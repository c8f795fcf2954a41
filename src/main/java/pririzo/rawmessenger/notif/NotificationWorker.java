/*
 * Runs as periodic background work that looks at the camera images, records each image URI in
 * private shared preferences with the time it was first seen, and posts a notification when new
 * images appear. doWork needs read-storage permission, splits the loaded URIs using getTime and
 * setTime, and passes the first new image to showNotif as a decoded bitmap. showNotif registers
 * the channel on Android O and later and builds a notification that opens MainActivity with an
 * extra flag. Each run returns success, so the schedule keeps going.
 */
package pririzo.rawmessenger.notif;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pririzo.rawmessenger.MainActivity;
import pririzo.rawmessenger.R;
import pririzo.rawmessenger.gallery.CameraLoader;

public class NotificationWorker extends Worker {

    public static final String TAG = "werg4werh";
    public static final String CHANNEL_ID = "wefth675rty";

    public NotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // Without storage permission nothing is scanned, yet the run still reports success, so
        // later runs try again.
        if (getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            List<Uri> uris = CameraLoader.load();
            List<Uri> justNew = new ArrayList<>();
            boolean allNew = true;

            // A stored value of -1 means the URI string has never been recorded. Recording it
            // right away means later runs no longer count it as new.
            for (Uri u : uris) {
                if (getTime(u.toString()) == -1) {
                    justNew.add(u);
                    setTime(u.toString());
                } else {
                    allNew = false;
                }
            }

            // Only notify once previously seen images exist, so the first scan stays silent
            if (!allNew && justNew.size() > 0)
                showNotif(bitmapFromUri(justNew.get(0)));
        }

        // Returning success even when nothing was posted keeps WorkManager from retrying early.
        return Result.success();
    }

    /**
     * Interruptions and other exceptions are printed and swallowed, so the caller cannot tell a
     * full sleep from a cut-short one.
     */
    private void sleep(final long m) {
        try {
            Thread.sleep(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotif(Bitmap bmp) {

        // Logs an analytics event once for each notification posted, before anything is built.
        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("notification_show_gallery_new", null);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("notification_interactive", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every post reuse one PendingIntent and
        // refresh its extras instead of piling up new ones.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationManager notifManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Android O the empty id is passed on, since channels do not exist there.
        String channelId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notifManager);
        }

        // setOngoing is called twice and the later false wins, so together with auto-cancel a tap
        // dismisses the notification.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_baseline_camera_alt_24)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setOngoing(false)
                .setLargeIcon(bmp)
                .setContentTitle(getApplicationContext().getString(R.string.notif_title))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(resultPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .build();

        // The fixed id 0 makes each new notification replace the one already shown.
        notifManager.notify(0, notification);
    }

    /**
     * Returns null if the stream cannot be opened or decoded. The finally block closes the stream
     * again on the path where an exception skipped the close in the try.
     */
    private Bitmap bitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        InputStream input = null;
        try {
            input = getApplicationContext().getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeInputStream(input);
        }
        return bitmap;
    }

    private void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




    public boolean isInteractive() {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public String createNotificationChannel(NotificationManager notificationManager) {
        String channelName = getApplicationContext().getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel is built with HIGH and lowered to DEFAULT before registration, so DEFAULT is
        // what gets registered.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
        return CHANNEL_ID;
    }

    /**
     * True for hours 8 through 22 in local time, for example 7 gives false, 8 gives true and 23
     * gives false.
     */
    public static boolean isDay() {
        Calendar rightNow = Calendar.getInstance();
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);

        if (hour > 7 && hour < 23)
            return true;
        return false;
    }

    /**
     * The full URI string is the preference key, and commit writes synchronously, which is
     * acceptable on this worker thread.
     */
    public void setTime(String uri) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("refrg", Context.MODE_PRIVATE);
        sharedPref.edit().putLong(uri, System.currentTimeMillis()).commit();
    }

    public long getTime(String uri) {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("refrg", Context.MODE_PRIVATE);
        return sharedPref.getLong(uri, -1);
    }
}
