/*
 * Stand-in for Firebase Auth (a sign-in service): phone verification through FirebaseAuth's stand-in;
 * the callbacks run on the main thread.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final PhoneAuthProvider instance = new PhoneAuthProvider();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * Timeout, unit and activity are ignored here, unlike the library.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        final String verificationId = FirebaseAuth.getInstance().sendCode(phoneNumber);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (verificationId == null)
                    callbacks.onVerificationFailed(new FirebaseException("The phone number is not valid: " + phoneNumber));
                else
                    callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static class ForceResendingToken {
    }

    /**
     * Lacks the library's abstract onVerificationCompleted, so instant verification never happens.
     */
    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
