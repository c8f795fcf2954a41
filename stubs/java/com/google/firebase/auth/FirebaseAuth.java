/*
 * Stand-in for Firebase Auth (a sign-in service, not rebuilt): phone sign-in within the app's process.
 * A verification sends a random 6-digit code to the log, as no SMS exists here; the right code signs in.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    static final String TAG = "FirebaseAuthStandIn";

    private static FirebaseAuth instance;

    private final SecureRandom random = new SecureRandom();
    /** verification id to {phone, code} */
    private final Map<String, String[]> pending = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** The verification id of a code "sent" to a well-formed phone number, or null for a malformed one. */
    synchronized String sendCode(String phone) {
        if (phone == null || !phone.matches("\\+[1-9][0-9]{6,14}"))
            return null;
        String code = String.format("%06d", random.nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        pending.put(verificationId, new String[]{phone, code});
        Log.i(TAG, "SMS to " + phone + ": code " + code);
        return verificationId;
    }

    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String[] sent = pending.get(credential.verificationId);
        if (sent == null || !sent[1].equals(credential.smsCode))
            return Tasks.forException(new FirebaseException("The SMS code is not valid"));
        pending.remove(credential.verificationId);
        final FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString());
        currentUser = user;
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }
}
