/*
 * Shows the signed-in user's conversation list and keeps it live. A background task loads contacts
 * and attaches a listener to last/<current user's phone> in the realtime database. Each snapshot
 * becomes a sorted list of LastMessage entries, each pairing a parsed Msg with a named Contact,
 * and the list is shown on the UI thread. The listener is kept in fields so onDestroyView can
 * detach it, and the floating button opens the contact picker.
 */
package pririzo.rawmessenger.chats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import pririzo.rawmessenger.BaseFragment;
import pririzo.rawmessenger.Contact;
import pririzo.rawmessenger.ContactsLoader;
import pririzo.rawmessenger.Global;
import pririzo.rawmessenger.LastAdapter;
import pririzo.rawmessenger.LastMessage;
import pririzo.rawmessenger.R;
import pririzo.rawmessenger.SelectContactActivity;
import pririzo.rawmessenger.data.Msg;

public class ChatsFragment extends BaseFragment {

	private View root;
	private DatabaseReference lastReference;
	private ValueEventListener lastListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.chats, container, false);

		FloatingActionButton fab = root.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SelectContactActivity.go(getBaseActivity());
			}
		});


		Global.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				getContactsLoader();
				// Contacts are loaded before the listener exists, since every snapshot resolves
				// display names through the loader.
				ContactsLoader.getInstance(getBaseActivity()).load();
				FirebaseDatabase database = FirebaseDatabase.getInstance();

				// addValueEventListener fires once with the current data and again on every later
				// change until onDestroyView removes it, and each call rebuilds the whole list.
				lastReference = database.getReference("last").child(getBaseActivity().getCurrentUserPhone());
				lastListener = lastReference.addValueEventListener(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) { // getting all the last messages
						final List<LastMessage> list = new ArrayList<>();
						for (DataSnapshot child : dataSnapshot.getChildren()) {
							String key = child.getKey();
							// Each child value is a field map handed to Msg.parse, and its key
							// serves both as the contact identifier and as the key for the
							// display-name lookup.
							Msg message = Msg.parse((HashMap<String, Object>) child.getValue());

							LastMessage lastMessage = new LastMessage();
							lastMessage.setMessage(message);
							lastMessage.setContact(new Contact(getContactsLoader().getName(key), key));

							list.add(lastMessage);

						}
						// The list is built and sorted in full, by LastMessage's own ordering,
						// before it is handed to the UI thread.
						Collections.sort(list);
						runUI(new Runnable() {
							@Override
							public void run() {
								// Each snapshot builds a new layout manager and adapter instead of
								// updating the old ones, so the screen always matches the latest
								// snapshot.
								RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
								recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
								LastAdapter adapter = new LastAdapter(getBaseActivity());
								adapter.setAll(list);
								recyclerView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							}
						});

					}

					@Override
					public void onCancelled(DatabaseError databaseError) {


					}
				});

			}


		});

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The background task fills these fields, so they can still be null if the view is
		// destroyed before it runs; removing the listener stops callbacks into a view that is
		// gone.
		if (lastListener != null)
			lastReference.removeEventListener(lastListener);
	}


}
