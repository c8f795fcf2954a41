/*
 * Launches MainActivity twice under Robolectric. Signed out, it is expected to show the phone
 * login form and no tabs. Once signed in with both permissions granted, it shows two tabs, with
 * Gallery first and selected.
 */
package pririzo.rawmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static pririzo.rawmessenger.TestSupport.*;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Clears singletons left by earlier tests, so the first launch starts signed out.
        reset();
    }

    @Test
    public void startShowsLoginThenTabsOnceSignedIn() {
        MainActivity login = start(MainActivity.class, launcherIntent());
        assertNotNull(login.findViewById(R.id.phone));
        assertNull(login.findViewById(R.id.tabs));

        signIn(MY_PHONE);
        grantBoth();
        // This second launch comes after sign-in and the grants, so it sees both.
        MainActivity main = start(MainActivity.class, launcherIntent());
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Gallery", tabs.getTabAt(0).getText().toString());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
