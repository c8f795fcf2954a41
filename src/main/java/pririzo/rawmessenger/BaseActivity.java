/*
 * Gives every screen built on it shared helpers over Firebase and local stores. dbInit must run
 * before dbAddMessage, because the database field is only set there. dbAddMessage writes one
 * message to four database paths keyed by both phones, then updates the counters and the contact's
 * last time. Attachment names from attachName are the keys for the locally stored content type,
 * size and download uri, which saveMetadata, loadMetadata and loadUri fill from storage. The
 * progress dialog field is only read and written inside runnables passed to runUI, so showProgress
 * and hideProgress act in the order they are called.
 */
package pririzo.rawmessenger;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.MimeTypeMap;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.List;

import pririzo.rawmessenger.data.Msg;

/**
 * Shared screen helpers: the database and storage, the message counters, the local attachment
 * data and the UI-thread helpers.
 */
public class BaseActivity extends PayActivity {

    /**
     * Root of the Realtime Database; it stays null until dbInit runs, so calling dbAddMessage
     * first throws a NullPointerException.
     */
    private DatabaseReference database;
    /**
     * The dialog now on screen, or null; showProgress opens a dialog only while this is null, so
     * repeated calls don't stack dialogs.
     */
    private ProgressDialog progress;

    /**
     * The billing callbacks take no action on these screens.
     */
    @Override
    public void onBillingSetupFinished() {
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> list) {
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    }

    /**
     * Shows the up arrow in the action bar; it acts as Back.
     */
    public void setCustomBackButton() {
        // The action bar is null when the theme has none, so the arrow is set only when one
        // exists.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the up arrow exactly like Back, returning to the previous screen rather than to a
        // declared parent activity.
        onBackPressed();
        // Returning true tells the framework the up navigation was handled.
        return true;
    }

    public Contact getContact() {
        // The contact put in the "contact" extra by ChatActivity.go or ViewAttachActivity.go; it
        // is null if the intent carries no such extra.
        return (Contact) getIntent().getSerializableExtra("contact");
    }

    public void dbInit() {
        database = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Stores the message under both phones (the receiver's copy carries "from"), makes it the
     * last message of the conversation for both, and counts it.
     */
    public void dbAddMessage(Msg msg, Contact contact) {
        String myPhone = getCurrentUserPhone();
        HashMap<String, Object> mine = new HashMap<>();
        mine.put("text", msg.getText());
        mine.put("time", msg.getTime());
        mine.put("attachments", msg.getAttachments());
        // The copy is taken before "from" is added, so the sender's own copy has no "from" key and
        // only the receiver's copy names the sender.
        HashMap<String, Object> theirs = new HashMap<>(mine);
        theirs.put("from", myPhone);

        // push() creates a new unique key; the same key is reused for the receiver's copy, so both
        // sides store the message under one name.
        DatabaseReference myCopy = database.child("messages").child(myPhone).child(contact.getPhone()).push();
        myCopy.setValue(mine);
        database.child("messages").child(contact.getPhone()).child(myPhone).child(myCopy.getKey()).setValue(theirs);
        // The "last" entries are overwritten each time, so each one holds only the newest message
        // of the conversation for its owner.
        database.child("last").child(myPhone).child(contact.getPhone()).setValue(mine);
        database.child("last").child(contact.getPhone()).child(myPhone).setValue(theirs);

        getCounter().incValue(Counter.TOTAL_MESSAGES_SENT);
        // Today's attachment tally grows by msg.getAttachmentsSize(); in the attach tests, one
        // message with two images adds 2.
        getCounter().incTodayValue(Counter.VALUE_ATTACHMENTS_DAILY, msg.getAttachmentsSize());
        ContactsLoader.getInstance(getApplicationContext()).setLastTime(contact.getPhone());
    }

    public Counter getCounter() {
        return new Counter(getApplicationContext());
    }

    public Local getLocal() {
        return new Local(getApplicationContext());
    }

    public StorageReference getStorage() {
        return FirebaseStorage.getInstance().getReference();
    }

    /**
     * The storage name of an attachment: the same for the same uri, and prefixed by the user's
     * phone so that no two users share one.
     */
    public String attachName(Uri uri) {
        // Example: the phone "+15550000001" and a uri ending in "/images/42" give
        // "+15550000001_42". Two uris from one user that end in the same segment get the same
        // name.
        return getCurrentUserPhone() + "_" + uri.getLastPathSegment();
    }

    public void saveMetadata(StorageMetadata metadata, String attachName) {
        // Kept locally under the attachment name, so a later view can show the type and size
        // without a storage request.
        getLocal().setContentType(attachName, metadata.getContentType());
        getLocal().setSize(attachName, metadata.getSizeBytes());
    }

    /**
     * Fetches the content type and size from storage when they are not known locally.
     */
    public void loadMetadata(final String attachName) {
        // The network call is skipped only when both values are known; a size of 0 counts as
        // unknown, so an empty file is looked up again each time.
        if (getLocal().getContentType(attachName) != null && getLocal().getSize(attachName) > 0)
            return;
        // The request is asynchronous, and the result is saved only on success; a failure leaves
        // the local values as they were.
        getStorage().child(attachName).getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata metadata) {
                saveMetadata(metadata, attachName);
            }
        });
    }

    public void loadUri(final String attachName) {
        // The download URL is cached as a string under the attachment name; a failed request
        // leaves the local uri unchanged.
        getStorage().child(attachName).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                getLocal().setUri(attachName, uri.toString());
            }
        });
    }

    public String getMimeType(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return getContentResolver().getType(uri);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
    }

    public void showProgress() {
        runUI(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no dialog, and an existing one is not replaced.
                if (progress == null && !isFinishing())
                    progress = ProgressDialog.show(BaseActivity.this, null, getString(R.string.loading), true);
            }
        });
    }

    public void hideProgress() {
        runUI(new Runnable() {
            @Override
            public void run() {
                if (progress != null)
                    progress.dismiss();
                // The field is cleared even when it was already null, so the next showProgress
                // opens a fresh dialog.
                progress = null;
            }
        });
    }

    public void runUI(Runnable runnable) {
        // runOnUiThread runs the runnable at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(runnable);
    }

    public void setCustomTitle(String title) {
        setTitle(title);
    }

    public CircularProgressDrawable placeholder() {
        // A spinning drawable with a 5-pixel stroke and a 30-pixel radius; start() is needed, or
        // it would not animate.
        CircularProgressDrawable drawable = new CircularProgressDrawable(this);
        drawable.setStrokeWidth(5f);
        drawable.setCenterRadius(30f);
        drawable.start();
        return drawable;
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists from API 26; older devices use the millisecond overload, which
        // buzzes for 30 ms instead of 50.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(30);
    }

    public String getCurrentUserPhone() {
        // The phone that SmsLoginActivity stores through Client.setPhone on sign-in, read afresh
        // on each call.
        return new Client(getApplicationContext()).getPhone();
    }
}
