/*
 * Checks phone login on MainActivity under Robolectric, reading each SMS code from the log through
 * smsCode. A right code must store the phone and token and bring up the tabs. A malformed number
 * or a wrong code must leave an error on the login form. A new messaging token must be posted to a
 * token server that the test starts.
 */
package pririzo.rawmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static pririzo.rawmessenger.TestSupport.*;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tokenserver.UpdateTokensServer;

@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {

    @Before
    public void setUp() throws Exception {
        reset();
        grantBoth();
    }

    /**
     * The same login button submits both the phone step and the code step, so each entry is
     * followed by a click and an idle.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        activity.findViewById(R.id.login).performClick();
        idle();
    }

    private static String error(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.error)).getText().toString();
    }

    @Test
    public void rightCodeStoresPhoneAndTokenAndShowsTabs() {
        MainActivity activity = start(MainActivity.class, launcherIntent());
        // The formatted number is expected to be stored as +15550000002, the form that smsCode is
        // later asked for.
        type(activity, R.id.phone, "+1 (555) 000-0002");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.code).getVisibility());

        type(activity, R.id.code, smsCode("+15550000002"));
        waitFor(() -> activity.findViewById(R.id.tabs) != null);
        Client client = new Client(activity);
        assertEquals("+15550000002", client.getPhone());
        assertNotNull(client.getToken());
        assertNotNull(activity.getCurrentUser());
    }

    @Test
    public void malformedNumberAndWrongCodeStayOnLoginWithError() {
        MainActivity activity = start(MainActivity.class, launcherIntent());
        type(activity, R.id.phone, "12");
        assertEquals(activity.getString(R.string.wrong_phone), error(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.code).getVisibility());

        type(activity, R.id.phone, "+15550000003");
        String right = smsCode("+15550000003");
        // Picks a six-digit code that always differs from the right one: 000001 if the right code
        // happens to be 000000, otherwise 000000.
        type(activity, R.id.code, right.equals("000000") ? "000001" : "000000");
        assertEquals(activity.getString(R.string.wrong_code), error(activity));
        assertNull(activity.findViewById(R.id.tabs));
        assertNull(activity.getCurrentUser());
        assertNull(new Client(activity).getPhone());
    }

    @Test
    public void newFcmTokenIsPostedWithUserTokenToServer() throws Exception {
        // The server listens on the port taken from Client.SERVER, and the finally block stops it
        // so the port is free for later tests.
        UpdateTokensServer server = new UpdateTokensServer(Uri.parse(Client.SERVER).getPort());
        try {
            new Client(app()).setToken("user-token");
            MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
            service.onNewToken("fcm-token");
            // Polls until the server holds an FCM token for user-token, then checks both that
            // value and the client's stored copy.
            waitFor(() -> server.fcmToken("user-token") != null);
            assertEquals("fcm-token", server.fcmToken("user-token"));
            assertEquals("fcm-token", new Client(app()).getFcmToken());
        } finally {
            server.stop();
        }
    }
}
