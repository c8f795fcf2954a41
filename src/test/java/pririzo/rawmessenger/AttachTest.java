/*
 * Robolectric tests of sending images from a chat. setUp signs in, opens the main screen and
 * starts a chat with one contact. pick opens the attach screen from the chat and answers its
 * picker with a ClipData of generated images. The tests check the stored message and attachment
 * data, the toast shown on a failed upload, the limit of ten images, and that a tapped thumbnail
 * opens the viewer on its own page.
 */
package pririzo.rawmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pririzo.rawmessenger.TestSupport.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AttachTest {

    /**
     * The phone is already in the bare form that the database paths use.
     */
    private static final Contact ALICE = new Contact("Alice", "+15550000010");

    private ChatActivity chat;
    private Intent attachIntent;
    private EditText chatText;

    @Before
    public void setUp() throws Exception {
        reset();
        grantBoth();
        contacts("Alice", "+15550000010");
        signIn(MY_PHONE);
        MainActivity main = start(MainActivity.class, launcherIntent());
        ChatActivity.go(main, ALICE);
        // The chat is started from the intent that MainActivity recorded, the same way the app
        // would launch it.
        chat = start(ChatActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Opens the attach screen from the chat with the typed text and answers its pick with the images. */
    private AttachActivity pick(int count) throws Exception {
        chatText = chat.findViewById(R.id.text);
        chatText.setText("look");
        chat.findViewById(R.id.attach).performClick();
        attachIntent = shadowOf(chat).getNextStartedActivity();
        AttachActivity attach = start(AttachActivity.class, attachIntent);
        // The attach screen asks for a pick as it starts; that recorded intent is needed to
        // deliver the result.
        Intent chooser = shadowOf(attach).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        File folder = new File(app().getFilesDir(), "picked");
        // The sizes 2048, 2049 and up give each image its own size, so they can be told apart
        // later.
        picked.setClipData(ClipData.newRawUri("", image(folder, "0.jpg", 2048)));
        for (int i = 1; i < count; i++)
            picked.getClipData().addItem(new ClipData.Item(image(folder, i + ".jpg", 2048 + i)));
        shadowOf(attach).receiveResult(chooser, Activity.RESULT_OK, picked);
        RecyclerView previews = attach.findViewById(R.id.recyclerView);
        // More than ten picks are cut to ten previews, so that is the count to wait for.
        waitFor(() -> previews.getAdapter().getItemCount() == Math.min(count, 10));
        return attach;
    }

    private List<String> sendTwoImages() throws Exception {
        AttachActivity attach = pick(2);
        assertEquals("look", ((EditText) attach.findViewById(R.id.text)).getText().toString());
        attach.findViewById(R.id.send).performClick();
        idle();
        assertTrue(attach.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(attach).getResultCode());
        // The attach result is handed to the chat by hand, so the clearing in onActivityResult
        // runs.
        shadowOf(chat).receiveResult(attachIntent, Activity.RESULT_OK, new Intent());
        assertEquals("", chatText.getText().toString());
        Map<String, Object> messages = (Map<String, Object>) read("messages/" + MY_PHONE + "/" + ALICE.getPhone());
        // Both images travel in one message.
        assertEquals(1, messages.size());
        Map<String, Object> message = (Map<String, Object>) messages.values().iterator().next();
        assertEquals("look", message.get("text"));
        return (List<String>) message.get("attachments");
    }

    @Test
    public void twoPickedImagesGoAsOneMessageWithStoredObjects() throws Exception {
        List<String> names = sendTwoImages();
        assertEquals(2, names.size());
        Local local = new Local(app());
        Set<Long> sizes = new HashSet<>();
        for (String name : names) {
            // attachName puts the sender's phone in front of every attachment name.
            assertTrue(name.startsWith(MY_PHONE + "_"));
            Uri stored = await(FirebaseStorage.getInstance().getReference().child(name).getDownloadUrl());
            // The local uri, type and size must match what storage reports for each name.
            assertEquals(stored.toString(), local.getUri(name));
            assertEquals("image/jpeg", local.getContentType(name));
            assertEquals(new File(stored.getPath()).length(), local.getSize(name));
            sizes.add(local.getSize(name));
        }
        // Compared as a set, so the order of the uploads doesn't matter.
        assertEquals(new HashSet<>(Arrays.asList(2048L, 2049L)), sizes);
        // Two attachments in one message raise today's counter by two.
        assertEquals(2, new Counter(app()).getTodayValue(Counter.VALUE_ATTACHMENTS_DAILY));
    }

    @Test
    public void failedUploadIsShownToTheUser() throws Exception {
        AttachActivity attach = pick(1);
        // With the cached copies deleted, the send has no file to upload, so the failure toast is
        // expected.
        for (File copy : app().getCacheDir().listFiles())
            copy.delete();
        attach.findViewById(R.id.send).performClick();
        idle();
        assertEquals(app().getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eleventhImageIsRefused() throws Exception {
        AttachActivity attach = pick(11);
        assertEquals(10, ((RecyclerView) attach.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // The toast joins the limit message and the number 10 with ": ".
        assertEquals(app().getString(R.string.max_attachments_in_one_message) + ": 10", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedThumbnailOpensViewerOnItsPageWithSize() throws Exception {
        List<String> names = sendTwoImages();
        RecyclerView messages = chat.findViewById(R.id.recyclerView);
        // Rows exist only after a layout pass.
        layout(messages);
        // Child 0 is the newest message, which the reversed layout draws at the bottom.
        LinearLayout thumbnails = messages.getChildAt(0).findViewById(R.id.attach_linear_layout);
        assertEquals(2, thumbnails.getChildCount());
        // The second thumbnail is tapped, so the viewer must open on page 1.
        thumbnails.getChildAt(1).performClick();

        ViewAttachActivity viewer = start(ViewAttachActivity.class, shadowOf(chat).getNextStartedActivity());
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        TextView size = (TextView) pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.size);
        waitFor(() -> size.getText().length() > 0);
        // Either image, 2048 or 2049 bytes, reads as 2 kB.
        assertEquals("no compression image/jpeg 2 kB", size.getText().toString());
    }
}
