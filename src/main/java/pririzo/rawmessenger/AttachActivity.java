/*
 * Lets the user pick images, or takes ones handed in through Global's initial URI list, copies
 * each into the cache directory, previews them in a two-column grid and sends them with the typed
 * text as one Msg. go starts the screen for a result. onCreate wires the send and attach buttons
 * and then either processes the handed-in URIs or opens the picker. Picker results and handed-in
 * URIs both pass through processUri, which copies the file, records its content type and size
 * under its attachment name and adds it to the adapter. Sending stores the message, starts one
 * upload per attachment and returns RESULT_OK without waiting for those uploads.
 */
package pririzo.rawmessenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.storage.UploadTask;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import pririzo.rawmessenger.data.Msg;

public class AttachActivity extends BaseActivity {

    /**
     * Request code for the image chooser started by pick; onActivityResult acts only on results
     * carrying it.
     */
    public static final int PICK_MULTIPLE = 3914;
    /**
     * Request code under which go starts this screen, so the caller can match the RESULT_OK set
     * when a message is sent.
     */
    public static final int ATTACH_SEND = 39001;

    public static void go(Activity activity, Contact contact, String text) {
        Intent intent = new Intent(activity, AttachActivity.class);
        intent.putExtra("contact", contact);
        // onCreate reads this extra back into the text box, so text typed before opening the
        // screen is kept.
        intent.putExtra("message", text);
        activity.startActivityForResult(intent, ATTACH_SEND);
    }

    private EditText textEditText;
    private RecyclerView recyclerView;
    private AttachAdapter adapter;
    private Contact contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach);
        setCustomBackButton();

        contact=getContact();
        String message=getIntent().getStringExtra("message");

        dbInit();

        setTitle(contact.getName());

        textEditText=findViewById(R.id.text);
        textEditText.setText(message);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Premium is shown only when all three hold: more than 10 messages sent in total,
                // today's attachment count at or above getMaxDailyAttachments, and needToPay. For
                // example, 11 sent with 5 of a daily limit of 5 used shows it, while 10 sent never
                // does.
                boolean showPremium = getCounter().getValue("total_messages_sent")>10 && getCounter().getTodayValue("attachments_daily")>=getMaxDailyAttachments() && needToPay();
                // Logs either show_premium_true or show_premium_false.
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("show_premium_"+showPremium, null);
                if(showPremium){
                    PremiumActivity.go(AttachActivity.this);
                }else{
                    final Msg msg=new Msg();
                    msg.setTime(System.currentTimeMillis());
                    msg.setText(textEditText.getText().toString());
                    Local local=new Local(getApplicationContext());
                    // Each URI in the adapter points at a cache-dir copy made by copy, so
                    // attachName here gives the same key under which processUri and copy stored
                    // the content type and size.
                    for(Uri uri: adapter.getAll()){
                        final String attachName=attachName(uri);
                        // The name-to-local-URI mapping is stored before the upload starts, not in
                        // its callbacks.
                        local.setUri(attachName, uri.toString());
                        // The upload is asynchronous, and the message is saved and the screen
                        // finished below without waiting. These listeners can therefore fire after
                        // finish, and a failure only shows a toast while the message already lists
                        // the attachment.
                        getStorage().child(attachName).putFile(uri)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception exception) {
                                        exception.printStackTrace();
                                        Toast.makeText(getApplicationContext(), R.string.upload_failed, Toast.LENGTH_LONG).show();
                                    }
                                })
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        saveMetadata(taskSnapshot.getMetadata(), attachName);
                                        loadUri(attachName);
                                    }
                                });
                        // Names are added in adapter order, whether or not their uploads later
                        // succeed.
                        msg.addAttach(attachName);
                    }
                    dbAddMessage(msg, contact);
                    Intent data = new Intent();
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });

        findViewById(R.id.attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pick();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        adapter = new AttachAdapter(this);
        recyclerView.setAdapter(adapter);

        // A non-null initial URI list means the images arrived from outside (logged as
        // attach_from_intent), so the picker is skipped.
        if(Global.getInstance().getInitialUri()!=null){
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("attach_from_intent", null);
            showProgress();
            Global.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // The list is read again inside the runnable rather than captured, and it is
                    // cleared afterwards, so a later launch does not process the same URIs again.
                    if(Global.getInstance().getInitialUri()!=null)
                        for(Uri uri: Global.getInstance().getInitialUri()){
                            processUri(uri);
                        }
                    hideProgress();
                    Global.getInstance().setInitialUri(null);
                }
            });
        }else {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("attach_pick", null);
            // With nothing handed in, the picker opens at once; cancelling it finishes the screen
            // (see onActivityResult).
            pick();
        }
    }

    private void pick(){
        // Only onGranted is handled, so the chooser is started only once READ_EXTERNAL_STORAGE is
        // granted.
        Permissions.check(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, null,  null, new PermissionHandler() {
            @Override
            public void onGranted() {
                Intent intent = new Intent();
                intent.setType("image/*");
                // Allows multi-select; results then arrive as ClipData rather than a single data
                // URI.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,"Attach"), PICK_MULTIPLE );
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==PICK_MULTIPLE) {
            // Any result other than RESULT_OK closes the whole screen, including backing out of a
            // chooser opened later from the attach button.
            if(resultCode==RESULT_OK){
                showProgress();
                Global.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // A multiple selection comes as ClipData with one item per image; a single
                        // selection may come only through getData, hence the fallback.
                        if(data.getClipData()!=null){
                            int c=data.getClipData().getItemCount();
                            for (int i=0; i<c; i++){
                                Uri uri=data.getClipData().getItemAt(i).getUri();
                                processUri(uri);
                            }
                        }else if(data.getData()!=null){
                            Uri uri=data.getData();
                            processUri(uri);
                        }
                        // Runs after every URI has been processed, pairing with showProgress
                        // above.
                        hideProgress();
                    }
                });
            }else{
                finish();
            }
        }
    }

    private void processUri(final Uri uri){
        // All later work uses the private copy; a URI whose copy fails is skipped silently.
        final Uri cachedUri=copy(uri);
        if(cachedUri==null) return;
        // The MIME type is taken from the original content URI but stored under the cached file's
        // attachment name, the key that the send button uses.
        getLocal().setContentType(attachName(cachedUri), getMimeType(uri));
        // The adapter is updated and notified inside runUI, once per URI, and the title becomes
        // the contact name, the selected label and the running item count.
        runUI(new Runnable() {
            @Override
            public void run() {
                adapter.add(cachedUri);
                adapter.notifyDataSetChanged();
                setCustomTitle(contact.getName()+" - "+getString(R.string.selected)+" "+ adapter.getItemCount());
            }
        });
    }

    private void sleep(long s){
        try {
            Thread.sleep(s);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Copies the content into the cache dir and records the copied size; null when the copy fails
    private Uri copy(Uri inUri) {
        // The file is named after the source URI's hashCode. Picking the same source again
        // overwrites the same cache file and gives an equal file URI, which the adapter's
        // duplicate check then ignores.
        File f=new File(getCacheDir(), String.valueOf(inUri.hashCode()));
        FileOutputStream fileOutputStream=null;
        InputStream inputStream=null;
        try {
            // Deleting first means that if opening the source fails, f.exists() below is false and
            // null is returned instead of an older copy.
            f.delete();
            inputStream = getContentResolver().openInputStream(inUri);
            fileOutputStream=new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int length = -1;
            // read returns -1 at end of stream; each chunk of up to 1024 bytes is written with its
            // actual length.
            while (( length = inputStream.read(buffer))>(-1)){
                fileOutputStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            f.delete();
        } finally {
            if(inputStream!=null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(fileOutputStream!=null) {
                try {
                    fileOutputStream.close();
                    // The size is read after close, so f.length() counts every written byte; it is
                    // stored under the same attachment name used by processUri and the send
                    // button.
                    getLocal().setSize(attachName(Uri.fromFile(f)), f.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return f.exists() ? Uri.fromFile(f) : null;
    }

}
