/*
 * Contact picker that opens a chat with the tapped contact and then finishes. When started by a
 * share, it first stores the shared stream URI in Global as a one-item list. Contacts load
 * asynchronously after READ_CONTACTS is granted, and the search box filters the adapter on every
 * keystroke. A denial shows a reload panel whose button asks again. Pausing clears the search.
 */
package pririzo.rawmessenger;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.List;

public class SelectContactActivity extends BaseActivity {

    private EditText search;
    private ContactAdapter adapter;
    private RecyclerView recyclerView;

    public static void go(Activity a) {
        Intent intent = new Intent(a, SelectContactActivity.class);
        a.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        // Only a share intent replaces Global's initial URI list with a new one-item list. Other
        // launches leave the list as it was. The added URI is null if the intent carries no stream
        // extra.
        if (getIntent() != null)
            if (getIntent().getAction() != null)
                if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                    Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                    Global.getInstance().setInitialUri(new ArrayList<Uri>());
                    Global.getInstance().getInitialUri().add(uri);
                }
        recyclerView = findViewById(R.id.recyclerView);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        // The RecyclerView size does not depend on its content, so item changes skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Finishing after starting the chat removes the picker from the back stack, so back from
        // the chat does not return here.
        adapter = new ContactAdapter(this, new ContactAdapterListener() {
            @Override
            public void onClick(Contact contact) {
                ChatActivity.go(SelectContactActivity.this, contact);
                finish();
            }
        });
        recyclerView.setAdapter(adapter);

        search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change, including the clearing done in onPause, calls adapter.search
                // with the current text.
                adapter.search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermission();
            }
        });

        requestPermission();
    }

    /**
     * Called from onCreate and from the reload button, so a user who denied the permission can be
     * asked again. Both outcomes are logged to analytics.
     */
    private void requestPermission() {
        Permissions.check(this, new String[]{Manifest.permission.READ_CONTACTS}, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                FirebaseAnalytics.getInstance(SelectContactActivity.this).logEvent("permission_contacts_granted", null);
                load();
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                FirebaseAnalytics.getInstance(SelectContactActivity.this).logEvent("permission_contacts_denied", null);
                showError(getString(R.string.no_permission));
            }
        });
    }

    /**
     * Hides the reload panel and shows progress before loading. The loader's callback may run on
     * another thread, so the views and adapter are updated through runOnUiThread.
     */
    private void load() {
        findViewById(R.id.reload_layout).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        ContactsLoader.getInstance(getApplicationContext()).loadAsynch(new ContactsLoaderListener() {
            @Override
            public void onLoad(final List<Contact> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.reload_layout).setVisibility(View.GONE);
                        findViewById(R.id.progress).setVisibility(View.GONE);
                        adapter.setList(list);
                        // The whole list is replaced, so every row is redrawn.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Shows the message in the reload panel and hides progress, leaving the adapter's list
     * unchanged.
     */
    private void showError(final String text) {
        findViewById(R.id.progress).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.reload_message)).setText(text);
        findViewById(R.id.reload_layout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the field fires onTextChanged, which passes an empty string to adapter.search;
        // search(null) is then called directly as well.
        if (search != null)
            search.setText("");

        if (adapter != null)
            adapter.search(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
