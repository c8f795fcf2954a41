package pririzo.rawmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.android.billingclient.api.BillingClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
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
        clearStatic(ContactsLoader.class, "instance");
        clearStatic(FirebaseDatabase.class, "instance");
        Global.getInstance().setInitialUri(null);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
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
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuthStandIn");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith("SMS to " + phone + ":"))
                return logs.get(i).msg.substring(logs.get(i).msg.length() - 6);
        }
        throw new AssertionError("no code was sent to " + phone);
    }

    /** Signs the user in through the Auth stand-in and stores the phone, as a finished login does. */
    public static void signIn(String phone) {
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
        idle();
        await(FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id[0], smsCode(phone))));
        new Client(app()).setPhone(phone);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T await(Task<T> task) {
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
                Thread.sleep(10);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    public static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    public static <A extends Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }
}
