/*
 * Checks SelectContactActivity's contact list under Robolectric, using four contacts whose numbers
 * are written in different formats. The list is expected to show three of them, leaving out Local,
 * with numbers reduced to + and digits and the most recent contact first. It also checks the
 * search filter, the reload panel after a denied permission, and a shared image passing through
 * ChatActivity to AttachActivity.
 */
package pririzo.rawmessenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pririzo.rawmessenger.TestSupport.*;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SelectContactTest {

    @Before
    public void setUp() throws Exception {
        reset();
        // The arguments alternate name and number; Local's number is the only one without a
        // leading +.
        contacts("Zed", "+1 555 000 0020", "Amy", "+1 (555) 000-0021", "Local", "555 0022", "Bob", "+1-555-000-0023");
        signIn(MY_PHONE);
    }

    private static RecyclerView list(SelectContactActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    @Test
    public void contactsAreNormalisedRecentFirstAndFiltered() {
        grant(Manifest.permission.READ_CONTACTS);
        // Marks Bob's normalised number as the most recent, so he is expected first, ahead of Amy
        // and then Zed.
        ContactsLoader.getInstance(app()).setLastTime("+15550000023");
        SelectContactActivity activity = start(SelectContactActivity.class, new Intent(app(), SelectContactActivity.class));
        RecyclerView list = list(activity, 3);
        assertEquals(Arrays.asList("Bob", "Amy", "Zed"), rows(list, R.id.name));
        assertEquals(Arrays.asList("+15550000023", "+15550000021", "+15550000020"), rows(list, R.id.phone));

        ((EditText) activity.findViewById(R.id.search)).setText("am");
        // Typing "am" is expected to leave only Amy, and clearing the box brings back all three.
        assertEquals(Collections.singletonList("Amy"), rows(list, R.id.name));
        ((EditText) activity.findViewById(R.id.search)).setText("");
        assertEquals(3, rows(list, R.id.name).size());
    }

    @Test
    public void denialShowsReloadPanelAndReloadAsksAgain() {
        // No permission is granted, so the reload panel is expected to show the no_permission
        // message.
        SelectContactActivity activity = start(SelectContactActivity.class, new Intent(app(), SelectContactActivity.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reload_layout).getVisibility());
        assertEquals(app().getString(R.string.no_permission), ((TextView) activity.findViewById(R.id.reload_message)).getText().toString());

        grant(Manifest.permission.READ_CONTACTS);
        // After the grant, the reload button must query the contacts again, fill the list and hide
        // the panel.
        activity.findViewById(R.id.reload).performClick();
        list(activity, 3);
        assertEquals(View.GONE, activity.findViewById(R.id.reload_layout).getVisibility());
    }

    @Test
    public void sharedImageGoesToAttachScreenOfPickedChat() throws Exception {
        grantBoth();
        Uri shared = image(new File(app().getFilesDir(), "shared"), "shared.jpg", 300);
        // A share intent carrying the image as EXTRA_STREAM; the activity is expected to put that
        // single URI into Global.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
        SelectContactActivity activity = start(SelectContactActivity.class, send);
        assertEquals(Collections.singletonList(shared), Global.getInstance().getInitialUri());

        // Row 1 is expected to be Bob. Each started intent is replayed with start, moving from the
        // chat screen on to the attach screen.
        clickRow(list(activity, 3), 1);
        ChatActivity chat = start(ChatActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("Bob", chat.getTitle().toString());
        AttachActivity attach = start(AttachActivity.class, shadowOf(chat).getNextStartedActivity());
        RecyclerView previews = attach.findViewById(R.id.recyclerView);
        // The attach screen is expected to show one preview and to clear Global's initial URI.
        waitFor(() -> previews.getAdapter().getItemCount() == 1);
        assertEquals(null, Global.getInstance().getInitialUri());
    }
}
