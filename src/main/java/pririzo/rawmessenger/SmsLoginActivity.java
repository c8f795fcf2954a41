/*
 * Runs a two-step phone sign-in on one layout. The login button first requests a code for the
 * typed phone; once a verification id arrives, the same button signs in with the entered code.
 * After sign-in, the ID token is fetched, the phone and token are stored in Client,
 * updateTokensAsynch is called, and showContent follows. The verificationId and phone fields carry
 * the state between the steps; showLoginStart clears the id so the flow starts over.
 */
package pririzo.rawmessenger;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

/**
 * Sign-in by SMS: the phone number, then the code sent to it. On success the phone and the
 * user's token are stored and the subclass shows its content.
 */
public abstract class SmsLoginActivity extends BaseActivity {

    /**
     * Null until onCodeSent runs; it decides which step the login button takes.
     */
    private String verificationId;
    /**
     * The normalized phone, saved when the code is requested and stored in Client on success.
     */
    private String phone;

    public abstract void showContent();

    public FirebaseUser getCurrentUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public void showLoginStart() {
        setContentView(R.layout.activity_login);
        verificationId = null;
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextView) findViewById(R.id.error)).setText("");
                // Until a code has been sent, each tap requests a new one.
                if (verificationId == null)
                    sendCode();
                else
                    signIn(((EditText) findViewById(R.id.code)).getText().toString());
            }
        });
    }

    private void sendCode() {
        // Formatting is stripped, e.g. "+1 555 000 0010" becomes "+15550000010".
        phone = Format.fixPhone(((EditText) findViewById(R.id.phone)).getText().toString());
        // The timeout is 60 seconds, and passing this activity ties the callbacks to its
        // lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, this,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        ((TextView) findViewById(R.id.error)).setText(R.string.wrong_phone);
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId = id;
                        // The phone field is locked, so the code is checked against the number it
                        // was sent to.
                        findViewById(R.id.phone).setEnabled(false);
                        findViewById(R.id.code).setVisibility(View.VISIBLE);
                        findViewById(R.id.code).requestFocus();
                    }
                });
    }

    private void signIn(String code) {
        // The verificationId from onCodeSent is paired with the typed code.
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code))
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // A wrong code leaves verificationId set, so the next tap retries sign-in
                        // without requesting a new code.
                        if (!task.isSuccessful()) {
                            ((TextView) findViewById(R.id.error)).setText(R.string.wrong_code);
                            return;
                        }
                        // false accepts a cached token while it is still valid instead of forcing
                        // a refresh.
                        task.getResult().getUser().getIdToken(false).addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                            @Override
                            public void onSuccess(GetTokenResult result) {
                                Client client = new Client(getApplicationContext());
                                client.setPhone(phone);
                                client.setToken(result.getToken());
                                client.updateTokensAsynch();
                                showContent();
                            }
                        });
                    }
                });
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard against.
        if (view != null)
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
