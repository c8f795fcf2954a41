/*
 * Checks the app's notification paths under Robolectric. The messaging service must turn a data
 * message into a notification that opens MainActivity. MainActivity must enqueue the unique
 * NotificationWorker job. The worker must notify exactly once for an image added after its earlier
 * scans. Posted notifications are read back from the shadow of the NotificationManager fetched in
 * setUp.
 */
package pririzo.rawmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pririzo.rawmessenger.TestSupport.*;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import pririzo.rawmessenger.notif.NotificationWorker;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        reset();
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Collects each posted notification's body text; String.valueOf turns a missing text into
     * "null" instead of throwing.
     */
    private static List<String> texts(NotificationManager manager) {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications())
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return texts;
    }

    @Test
    public void dataMessageNotifiesWithNameAndOpensChats() {
        grant(Manifest.permission.READ_CONTACTS);
        contacts("Alice", "+15550000010");
        // Contacts are loaded first so the sender's number can be matched to Alice's name, as the
        // "Alice: hi" assertion requires.
        ContactsLoader.getInstance(app()).load();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("text", "hi").addData("phoneFrom", "+15550000010").build());
        // An empty text from a number not in the contacts is expected to show the raw number and
        // "Photo".
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("text", "").addData("phoneFrom", "+15550000099").build());

        assertTrue(texts(notifications).containsAll(List.of("Alice: hi", "+15550000099: Photo")));
        // Alice's notification is looked up by the id "Alice".hashCode(), which the service is
        // expected to use.
        Notification first = shadowOf(notifications).getNotification("Alice".hashCode());
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("isMessage", false));
    }

    @Test
    public void mainActivityEnqueuesThePeriodicScan() throws Exception {
        start(MainActivity.class, launcherIntent());
        // Unique work is looked up by NotificationWorker.TAG, and exactly one enqueued entry is
        // expected.
        List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(NotificationWorker.TAG).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void workerIsSilentOnFirstScanAndNotifiesOnceForNewImage() throws Exception {
        // The worker is built directly with empty input data and no tags, so each doWork call runs
        // on the test thread.
        NotificationWorker worker = new NotificationWorker(app(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, null, null, null, null, null));
        image(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "first.jpg", 100);
        // Neither this run without storage permission nor the next one after granting may post
        // anything for the image already present.
        worker.doWork();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        worker.doWork();
        assertEquals(0, shadowOf(notifications).size());

        image(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "second.jpg", 100);
        // Two runs after a new image give exactly one notification, so the second run does not
        // repeat it.
        worker.doWork();
        worker.doWork();
        assertEquals(1, shadowOf(notifications).size());
        // The notification with id 0 is expected to carry the notif_title string.
        assertEquals(app().getString(R.string.notif_title),
                shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
