/*
 * Robolectric tests of text messages and the chats list. Contacts are seeded with formatted
 * numbers while ALICE and BOB hold the bare forms, so the shown names depend on phone
 * normalisation matching the database keys. The tests check the writes made for a sent message,
 * that empty text writes nothing, the newest-first order of the chats list, and that a database
 * update after the list's screen is destroyed raises no failure.
 */
package pririzo.rawmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pririzo.rawmessenger.TestSupport.*;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String ALICE = "+15550000010";
    private static final String BOB = "+15550000011";

    @Before
    public void setUp() throws Exception {
        reset();
        grantBoth();
        contacts("Alice", "+1 555 000 0010", "Bob", "+1-555-000-0011");
        signIn(MY_PHONE);
    }

    /**
     * Page 1 is the chats fragment, as set in MainAdapter.
     */
    private static MainActivity chatsTab() {
        MainActivity main = start(MainActivity.class, launcherIntent());
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        return main;
    }

    /**
     * Picks the ChatsFragment among the pager's fragments; the result is null if that fragment has
     * not been created.
     */
    private static RecyclerView chatsList(MainActivity main) {
        RecyclerView list = null;
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof pririzo.rawmessenger.chats.ChatsFragment)
                list = fragment.getView().findViewById(R.id.recyclerView);
        }
        return list;
    }

    private static ChatActivity openChat(Contact contact) {
        MainActivity main = start(MainActivity.class, launcherIntent());
        ChatActivity.go(main, contact);
        return start(ChatActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sentTextShowsInChatReachesReceiverAndChatsList() {
        ChatActivity chat = openChat(new Contact("Alice", ALICE));
        EditText text = chat.findViewById(R.id.text);
        text.setText("hello");
        chat.findViewById(R.id.send).performClick();
        idle();

        assertEquals("", text.getText().toString());
        assertEquals(Arrays.asList("hello"), rows(chat.findViewById(R.id.recyclerView), R.id.text));
        Map<String, Object> received = (Map<String, Object>) ((Map<String, Object>) read("messages/" + ALICE + "/" + MY_PHONE)).values().iterator().next();
        assertEquals("hello", received.get("text"));
        assertEquals(MY_PHONE, received.get("from"));
        // The sender's last entry has no "from" key, unlike the receiver's copy.
        assertNull(((Map<String, Object>) read("last/" + MY_PHONE + "/" + ALICE)).get("from"));

        MainActivity main = chatsTab();
        RecyclerView list = chatsList(main);
        // The list fills from the database asynchronously, hence the wait.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Alice"), rows(list, R.id.name));
        assertEquals(Arrays.asList("hello"), rows(list, R.id.text));
        clickRow(list, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The tapped row opens the chat with a contact equal in both name and phone.
        assertEquals(new Contact("Alice", ALICE), opened.getSerializableExtra("contact"));
    }

    @Test
    public void emptyTextSendsNothing() {
        ChatActivity chat = openChat(new Contact("Alice", ALICE));
        chat.findViewById(R.id.send).performClick();
        idle();
        // Neither a messages path nor a last entry is created.
        assertNull(read("messages/" + MY_PHONE));
        assertNull(read("last/" + ALICE));
    }

    /**
     * Writes a last entry directly, without dbAddMessage, so it has no "from" key and no
     * attachments.
     */
    private static void lastMessage(String contact, String text, long time) {
        Map<String, Object> message = new HashMap<>();
        message.put("text", text);
        message.put("time", time);
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("last").child(MY_PHONE).child(contact).setValue(message);
    }

    @Test
    public void chatsListShowsNewestConversationFirst() {
        lastMessage(ALICE, "older", 1000);
        lastMessage(BOB, "newer", 2000);
        MainActivity main = chatsTab();
        RecyclerView list = chatsList(main);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Bob's time of 2000 is newer than Alice's 1000, so Bob comes first.
        assertEquals(Arrays.asList("Bob", "Alice"), rows(list, R.id.name));
        assertEquals(Arrays.asList("newer", "older"), rows(list, R.id.text));
    }

    @Test
    public void chatsListStopsListeningWhenItsScreenIsGone() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        RecyclerView list = chatsList(controller.get());
        waitFor(() -> list.getAdapter() != null);
        // The screen goes through pause, stop and destroy before the next database write.
        controller.pause().stop().destroy();
        // A listener left behind runs on the destroyed screen and fails there.
        lastMessage(ALICE, "late", 3000);
        // The test passes if delivering this update after destruction throws nothing.
        idle();
    }
}
