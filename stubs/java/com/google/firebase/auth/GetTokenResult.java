/*
 * Stand-in for Firebase Auth (a sign-in service): a user's token.
 */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
