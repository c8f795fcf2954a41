/*
 * Entry screen that starts the messaging service and then shows either the login flow or the main
 * content. The content, a ViewPager with tabs, is built only after both storage and contacts
 * permissions are granted. A denial closes the activity. A launch extra selects the second tab,
 * and pressing back on that tab returns to the first.
 */
package pririzo.rawmessenger;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;

import pririzo.rawmessenger.notif.PerNotif;
import pririzo.rawmessenger.ui.main.MainAdapter;

public class MainActivity extends SmsLoginActivity {

    private ViewPager viewPager;

    @Override
    public void onBackPressed() {
        // viewPager stays null until the permissions are granted and the layout is set, so it is
        // checked before use.
        if (viewPager != null && viewPager.getCurrentItem() == 1)
            viewPager.setCurrentItem(0);
        else
            super.onBackPressed();
    }

    @Override
    public void showContent() {
        setTitle(getString(R.string.app_name));
        hideKeyboard();
        // Everything below runs inside onGranted, so no content layout exists until both
        // permissions are granted.
        Permissions.check(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS}, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {

        setContentView(R.layout.activity_main);

        MainAdapter adapter = new MainAdapter(MainActivity.this, getSupportFragmentManager());

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

                // The notification intent sets "isMessage" to true, which opens the second tab.
                if (getIntent().getBooleanExtra("isMessage", false))
                viewPager.setCurrentItem(1);
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                finish();
        }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startService(new Intent(this, MyFirebaseMessagingService.class));

        // A missing user or a missing phone both send the user to the login start.
        if ((getCurrentUser() == null) || (getCurrentUserPhone() == null))
            showLoginStart();
        else
            showContent();

        PerNotif.start(getApplicationContext());
    }
}
