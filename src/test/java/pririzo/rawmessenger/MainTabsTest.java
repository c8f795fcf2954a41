/*
 * Drives MainActivity's tab pager and gallery under Robolectric, with Alice as the only contact
 * and the user signed in before each test. It checks tab switching from the isMessage extra and
 * from back presses. It checks that the activity closes when storage permission is missing. It
 * checks that a gallery selection reaches ChatActivity through Global once a contact is picked.
 */
package pririzo.rawmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pririzo.rawmessenger.TestSupport.*;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import pririzo.rawmessenger.gallery.GalleryFragment;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Before
    public void setUp() throws Exception {
        reset();
        contacts("Alice", "+15550000010");
        signIn(MY_PHONE);
    }

    @Test
    public void messageExtraOpensChatsAndBackReturnsToGallery() {
        grantBoth();
        // The isMessage extra is expected to select item 1, and back then goes to item 0 instead
        // of closing the activity.
        MainActivity main = start(MainActivity.class, launcherIntent().putExtra("isMessage", true));
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());
    }

    @Test
    public void deniedPermissionCloses() {
        // Only the contacts permission is granted and storage is withheld, so the activity is
        // expected to be finishing right after start.
        grant(Manifest.permission.READ_CONTACTS);
        assertTrue(start(MainActivity.class, launcherIntent()).isFinishing());
    }

    @Test
    public void galleryShowsNewestFirstAndSendsSelectionToPickedContact() throws Exception {
        grantBoth();
        Uri older = image(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "old.jpg", 100);
        Uri newer = image(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera"), "new.JPEG", 100);
        // This .png in Pictures is expected to stay out of the list, hence a count of 2.
        image(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "skip.png", 100);
        // Timestamps are in milliseconds; newer gets the larger one, so it should take row 0.
        new File(older.getPath()).setLastModified(1000000);
        new File(newer.getPath()).setLastModified(2000000);

        MainActivity main = start(MainActivity.class, launcherIntent());
        View gallery = null;
        // The gallery view is found through the fragment manager; if no GalleryFragment is
        // attached, gallery stays null and the findViewById below throws.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof GalleryFragment)
                gallery = fragment.getView();
        }
        RecyclerView images = gallery.findViewById(R.id.recyclerView);
        waitFor(() -> images.getAdapter().getItemCount() == 2);
        clickRow(images, 0);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.share_menu).getVisibility());
        assertEquals("1 send to", ((TextView) gallery.findViewById(R.id.send_to)).getText().toString());

        RecyclerView contacts = gallery.findViewById(R.id.contact_recyclerView);
        waitFor(() -> contacts.getAdapter().getItemCount() == 1);
        clickRow(contacts, 0);
        // Picking Alice should start ChatActivity with her as the contact extra and store only the
        // selected image, newer, as the initial URI list. It should also hide the share menu.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(new Contact("Alice", "+15550000010"), chat.getSerializableExtra("contact"));
        assertEquals(Collections.singletonList(newer), Global.getInstance().getInitialUri());
        assertEquals(View.GONE, gallery.findViewById(R.id.share_menu).getVisibility());
    }
}
