/*
 * Checks the paywall on the attach screen. setUp signs in, loads the remote config defaults and
 * pushes the counters to 11 messages sent and 10 attachments today. With those counts, a send
 * without a purchase must open PremiumActivity and write nothing, while a registered test purchase
 * lets the message through to the database.
 */
package pririzo.rawmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pririzo.rawmessenger.TestSupport.*;

import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    private static final Contact ALICE = new Contact("Alice", "+15550000010");

    @Before
    public void setUp() throws Exception {
        reset();
        grantBoth();
        signIn(MY_PHONE);
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
        // The tests expect 10 to be the daily free limit, as the paywall text shows.
        Counter counter = new Counter(app());
        for (int i = 0; i < 11; i++)
            counter.incValue(Counter.TOTAL_MESSAGES_SENT);
        counter.setTodayValue(Counter.VALUE_ATTACHMENTS_DAILY, 10);
    }

    /** Sends a shared image to Alice from the attach screen; gives the screen. */
    private AttachActivity send() throws Exception {
        // The image goes into Global as a mutable one-element list before the screen starts; the
        // wait below ends once the screen has taken it and cleared the field.
        Global.getInstance().setInitialUri(new ArrayList<>(Collections.singletonList(
                image(new File(app().getFilesDir(), "shared"), "a.jpg", 100))));
        AttachActivity attach = start(AttachActivity.class, new Intent(app(), AttachActivity.class).putExtra("contact", ALICE));
        waitFor(() -> Global.getInstance().getInitialUri() == null);
        attach.findViewById(R.id.send).performClick();
        // Idling runs the send's posted work before the caller checks finishing, the database and
        // started activities.
        idle();
        return attach;
    }

    @Test
    public void pastTheLimitUnpaidSendOpensPaywallAndStoresNothing() throws Exception {
        AttachActivity attach = send();
        assertFalse(attach.isFinishing());
        // A null value means nothing is stored at the sender's message path.
        assertNull(read("messages/" + MY_PHONE));
        Intent paywall = shadowOf(attach).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), paywall.getComponent().getClassName());

        PremiumActivity premium = start(PremiumActivity.class, paywall);
        assertEquals("Attachments a day, free: 10", ((TextView) premium.findViewById(R.id.message)).getText().toString());
        // The texts are compared exactly, including the space before the comma and the double
        // space before the price.
        assertEquals("free 7 days , 1 month  $2.99", ((TextView) premium.findViewById(R.id.price)).getText().toString());
        assertTrue(((TextView) premium.findViewById(R.id.time)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // Pressing get unlimited without a purchase must leave the screen open; only close
        // finishes it.
        premium.findViewById(R.id.get_unlimited).performClick();
        idle();
        assertFalse(premium.isFinishing());
        premium.findViewById(R.id.close).performClick();
        assertTrue(premium.isFinishing());
    }

    @Test
    public void autoRenewingSubscriptionLetsTheSendThrough() throws Exception {
        // Registers one test purchase before sending; reset empties the list again for the next
        // test.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("token", true)));
        AttachActivity attach = send();
        assertTrue(attach.isFinishing());
        // Exactly one message is expected under the sender's phone, then under Alice's.
        assertEquals(1, ((Map<?, ?>) read("messages/" + MY_PHONE + "/" + ALICE.getPhone())).size());
    }
}
