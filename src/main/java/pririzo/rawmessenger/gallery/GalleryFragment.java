/*
 * Shows device photos in a two-column grid and lets the user send a selection to a contact.
 * CameraLoader scans the photos off the UI thread when the view is created and on every resume.
 * Selecting a photo opens a share panel that lists contacts, filtered by the search field.
 * Choosing a contact opens the chat, hands the selected URIs over through Global and clears the
 * selection. While anything is selected, the back key clears the selection instead of leaving.
 */
package pririzo.rawmessenger.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pririzo.rawmessenger.BaseActivity;
import pririzo.rawmessenger.BaseFragment;
import pririzo.rawmessenger.ChatActivity;
import pririzo.rawmessenger.Contact;
import pririzo.rawmessenger.ContactAdapter;
import pririzo.rawmessenger.ContactAdapterListener;
import pririzo.rawmessenger.ContactsLoader;
import pririzo.rawmessenger.ContactsLoaderListener;
import pririzo.rawmessenger.Global;
import pririzo.rawmessenger.R;

public class GalleryFragment extends BaseFragment {
    private ContactAdapter contactAdapter;
    private View root;
    private RecyclerView recyclerView;
    private GalleryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.gallery, container, false);

        recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Runs after every tap: a non-empty selection reopens the share panel and refreshes its
        // count, an empty selection hides it, and each toggle vibrates.
        adapter = new GalleryAdapter((BaseActivity) getActivity(), new GaleryListener() {
            @Override
            public void onSelected(List<Uri> selected) {
                if (selected != null && selected.size() > 0)
                    showShareMenu();
                else
                    hideShareMenu();

                getBaseActivity().vibrate();
            }
        });
        recyclerView.setAdapter(adapter);

        load();

        RecyclerView contactRecyclerView = root.findViewById(R.id.contact_recyclerView);
        contactRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        contactAdapter = new ContactAdapter(getBaseActivity(), new ContactAdapterListener() {
            @Override
            public void onClick(Contact contact) {
                // setInitialUri must get the list before resetSelected runs: the reset installs a
                // new list, so the one handed to Global keeps the chosen URIs.
                ChatActivity.go(getBaseActivity(), contact);
                Global.getInstance().setInitialUri(adapter.getSelectedMedia());
                adapter.resetSelected();
                hideShareMenu();
            }
        });
        contactRecyclerView.setAdapter(contactAdapter);
        loadContacts();
        EditText search = root.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                contactAdapter.search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The search field needs its own key listener because it can hold focus, and key
                // events go only to the focused view.
                return processBackKey(keyCode, event);
            }
        });

        return root;
    }

    private void loadContacts() {
        // Does nothing until the contact adapter exists; the loaded list is applied through runUI
        // before the adapter is notified.
        if (contactAdapter != null) {
            ContactsLoader.getInstance(getActivity()).loadAsynch(new ContactsLoaderListener() {
                @Override
                public void onLoad(final List<Contact> list) {
                    runUI(new Runnable() {
                        @Override
                        public void run() {
                            contactAdapter.setList(list);
                            contactAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    public void showShareMenu() {
        // isAdded skips the update once the fragment has left its activity, because getString
        // would fail then.
        if (isAdded()) {
            root.findViewById(R.id.share_menu).setVisibility(View.VISIBLE);
            ((EditText) root.findViewById(R.id.search)).setText("");
            loadContacts();
            ((TextView) root.findViewById(R.id.send_to)).setText(adapter.getSelectedMediaSize() + " " + getString(R.string.send_to));
            root.findViewById(R.id.share_menu).requestFocus();
        }
    }

    public void hideShareMenu() {
        if (isAdded()) {
            root.findViewById(R.id.share_menu).setVisibility(View.GONE);
            ((TextView) root.findViewById(R.id.send_to)).setText(getString(R.string.send_to));
        }
    }

    public void load() {
        // The spinner is hidden only in the UI callback after the scan, so it stays visible for
        // the whole file walk.
        showLoading(root);
        Global.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<Uri> list = CameraLoader.load();
                runUI(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setList(list);
                        adapter.notifyDataSetChanged();
                        hideLoading(root);
                    }
                });
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescanning on each resume picks up photos taken while the screen was in the background;
        // on first display a scan runs both here and in onCreateView.
        load();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root must be focusable and focused to receive key events, otherwise its back-key
        // listener never fires.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                return processBackKey(keyCode, event);

            }
        });
    }

    private boolean processBackKey(int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is handled, so one back press acts once and not again on key release.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK) {

            if (adapter.isSelected()) {
                adapter.resetSelected();
                hideShareMenu();
                // Consuming the event keeps this back press from leaving the screen; with nothing
                // selected, returning false lets normal back navigation run.
                return true;
            }

        }
        return false;
    }
}
