/*
 * Shows and sends one conversation. onCreate reads the contact from the intent, wires send and
 * attach, and listens on the current user's message path for that contact, rebuilding the whole
 * list on every change. A send goes through dbAddMessage, whose database write fires that
 * listener, and the listener redraws the list. The listener is removed in onDestroy, and a
 * RESULT_OK from the attach screen clears the text field.
 */
package pririzo.rawmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import pririzo.rawmessenger.data.Msg;

/**
 * The conversation with one contact, newest message at the bottom, with a text field, send and
 * attach.
 */
public class ChatActivity extends BaseActivity {

    /**
     * The contact travels as a Serializable extra and is read back by getContact in onCreate.
     */
    public static void go(Activity activity, Contact contact) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("contact", contact);
        activity.startActivity(intent);
    }

    private EditText textEditText;
    private ChatAdapter adapter;
    private Contact contact;
    private DatabaseReference messagesReference;
    /**
     * Kept so that onDestroy can detach this exact listener from this exact reference.
     */
    private ValueEventListener messagesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The attach screen's layout holds just what the chat needs: a list, the text, send and attach.
        setContentView(R.layout.activity_attach);
        setCustomBackButton();
        contact = getContact();
        setTitle(contact.getName());
        dbInit();

        textEditText = findViewById(R.id.text);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = textEditText.getText().toString();
                // Only null or zero-length text is refused; text made only of spaces is still
                // sent.
                if (StringUtils.isEmpty(text))
                    return;
                Msg msg = new Msg();
                msg.setTime(System.currentTimeMillis());
                msg.setText(text);
                dbAddMessage(msg, contact);
                // The field is cleared as soon as the write is requested, without waiting for it
                // to finish.
                textEditText.setText("");
            }
        });
        findViewById(R.id.attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text goes along to the attach screen; the chat field is cleared only
                // when that screen returns RESULT_OK.
                AttachActivity.go(ChatActivity.this, contact, textEditText.getText().toString());
            }
        });

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Messages are sorted newest first, so the list is laid out from the bottom.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChatAdapter(this, contact);
        recyclerView.setAdapter(adapter);

        // Only the current user's copy is read, at messages/<myPhone>/<contactPhone>. dbAddMessage
        // writes there both the messages this user sends and the ones the contact sends.
        messagesReference = FirebaseDatabase.getInstance().getReference("messages").child(getCurrentUserPhone()).child(contact.getPhone());
        messagesListener = messagesReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Msg> list = new ArrayList<>();
                // Each child is one message map in the shape that dbAddMessage writes.
                for (DataSnapshot child : dataSnapshot.getChildren())
                    list.add(Msg.parse((HashMap<String, Object>) child.getValue()));
                Collections.sort(list);
                // The whole list is replaced on every change, so every row is redrawn.
                adapter.setAll(list);
                adapter.notifyDataSetChanged();
                // Position 0 is the newest message, drawn at the bottom, so the latest message
                // stays in view after each update.
                recyclerView.scrollToPosition(0);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Images shared to the app or picked in the gallery go straight to the attach screen.
        if (Global.getInstance().getInitialUri() != null)
            AttachActivity.go(this, contact, "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the listener would keep firing into a destroyed activity.
        messagesReference.removeEventListener(messagesListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled attach screen leaves the typed draft in place.
        if (requestCode == AttachActivity.ATTACH_SEND && resultCode == RESULT_OK)
            textEditText.setText("");
    }
}
