/*
 * Stand-in for Firebase Auth (a sign-in service): the signed-in user and its token.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String token;

    FirebaseUser(String token) {
        this.token = token;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(token));
    }
}
