/*
 * Static helpers shared by the Robolectric tests. reset clears the singletons that survive between
 * tests. grant and signIn set up permissions and a signed-in phone, while image, contacts and the
 * Contacts provider supply the files and contacts the app reads. Asynchronous work is driven from
 * the test thread by idling the main looper, once through idle or repeatedly through waitFor, and
 * await, start, read and clickRow all build on these.
 */
package pririzo.rawmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.android.billingclient.api.BillingClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: the phone's part (permissions, a signed-in user) and a clean start, as
 * Robolectric keeps static singletons from one test to the next.
 */
public class TestSupport {

    public static final String MY_PHONE = "+15550000001";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void reset() throws Exception {
        FirebaseAuth.getInstance().signOut();
        BillingClient.setTestPurchases(new ArrayList<>());
        // Nulling these static instance fields makes the next getInstance call build a fresh
        // object. The names must match the fields exactly, or getDeclaredField throws
        // NoSuchFieldException.
        clearStatic(ContactsLoader.class, "instance");
        clearStatic(FirebaseDatabase.class, "instance");
        Global.getInstance().setInitialUri(null);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets reflection write the private static field; passing null as the target
        // object is how a static field is set.
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void grantBoth() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
    }

    /** The code that the Auth stand-in wrote to the log for the phone: what the SMS would say. */
    public static String smsCode(String phone) {
        // Scans the log from newest to oldest, so the latest code sent to that phone wins when
        // several were sent. The code is the last six characters of the message.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuthStandIn");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith("SMS to " + phone + ":"))
                return logs.get(i).msg.substring(logs.get(i).msg.length() - 6);
        }
        throw new AssertionError("no code was sent to " + phone);
    }

    /** Signs the user in through the Auth stand-in and stores the phone, as a finished login does. */
    public static void signIn(String phone) {
        // A one-element array lets the anonymous callback hand the verification id back out.
        final String[] id = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, java.util.concurrent.TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationFailed(com.google.firebase.FirebaseException e) {
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        id[0] = verificationId;
                    }
                });
        // The idle runs the posted verification callbacks, which must set id[0] before it is read
        // on the next line.
        idle();
        await(FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id[0], smsCode(phone))));
        new Client(app()).setPhone(phone);
    }

    /** A small JPEG-typed file of the given size. */
    public static Uri image(File folder, String name, int size) throws Exception {
        // The size must be at least 11, the header's length, or arraycopy throws
        // IndexOutOfBoundsException; the tests pass 100 and 300.
        byte[] bytes = new byte[size];
        byte[] header = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0};
        System.arraycopy(header, 0, bytes, 0, header.length);
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T await(Task<T> task) {
        // waitFor idles the looper while polling, which lets a task whose completion is posted to
        // the main thread finish. getResult then throws if the task failed.
        waitFor(task::isComplete);
        return task.getResult();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out");
                idle();
                // The short sleep gives background threads time to post their results before the
                // next idle.
                Thread.sleep(10);
            }
        } catch (RuntimeException | Error e) {
            // Runtime exceptions and errors, including assertion failures raised by the condition,
            // pass through unchanged.
            throw e;
        } catch (Exception e) {
            // Checked exceptions from call are wrapped, so the method needs no throws clause.
            throw new AssertionError(e);
        }
        // A final idle runs callbacks posted by the work that made the condition true.
        idle();
    }

    public static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    public static <A extends Activity> A start(Class<A> type, Intent intent) {
        // setup drives the activity through create, start, resume and visible, and the idle after
        // it runs the work those callbacks posted.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** The value at a database path, as a listener gets it. */
    public static Object read(String path) {
        // "not read" is returned when the listener has not fired during the idle, which keeps that
        // case apart from a stored null.
        final Object[] value = new Object[]{"not read"};
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** The texts of the views with that id in the list's rows, top to bottom, after a layout pass. */
    public static List<String> rows(RecyclerView list, int id) {
        layout(list);
        List<String> texts = new ArrayList<>();
        // Only rows attached after the layout pass are read, so a list taller than the laid-out
        // height returns fewer texts than its item count.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    public static void layout(View list) {
        // Exact measure specs give the view a fixed 1080 by 4000 pixel size; measuring and laying
        // out is what makes a RecyclerView create its row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    public static void clickRow(RecyclerView list, int position) {
        layout(list);
        // findViewHolderForAdapterPosition returns null for a position that isn't laid out, so
        // clicking a row outside the laid-out area throws.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Registers the phone's contacts, each given as name then number.
     */
    public static void contacts(String... namesAndNumbers) {
        // Rows are set before registration because the provider reads this static array at query
        // time; an odd-length list drops the last name.
        Contacts.rows = namesAndNumbers;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The phone's contacts provider: contact i has id i and one number. */
    public static class Contacts extends ContentProvider {
        static String[] rows = new String[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Phone lookups go to a path starting /data/phones, with the contact id as the first
            // selection argument; the selection text itself is ignored.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Contact id n maps to rows[2n+1]. With Zed, number, Amy, number, id 1 gives Amy's
                // number.
                phones.addRow(new Object[]{ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, rows[2 * Integer.parseInt(args[0]) + 1]});
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // Every contact is reported as having a phone number, and its id is its position among
            // the names in rows.
            for (int i = 0; i < rows.length / 2; i++)
                contacts.addRow(new Object[]{String.valueOf(i), rows[2 * i], "1"});
            return contacts;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
