/*
 * Schedules NotificationWorker to run periodically under one unique work name, so calling start
 * repeatedly leaves a single schedule.
 */
package pririzo.rawmessenger.notif;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class PerNotif {

    public static void start(Context c) {
        try {
            // Fifteen minutes is WorkManager's shortest allowed periodic interval.
            PeriodicWorkRequest notificationWork = new PeriodicWorkRequest.Builder(NotificationWorker.class, 15, TimeUnit.MINUTES)
                    .addTag(NotificationWorker.TAG)
                    .setConstraints(new Constraints.Builder().setRequiresCharging(false).build())
                    .build();
            // KEEP leaves an already scheduled run in place, so calling this again does not
            // restart its timer.
            WorkManager.getInstance(c)
                    .enqueueUniquePeriodicWork(NotificationWorker.TAG, ExistingPeriodicWorkPolicy.KEEP, notificationWork);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
