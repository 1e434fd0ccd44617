/*
 * Stand-in for the Google Play services sign-in (not served, and no real Google sign-in can be had
 * here): just what google-api-client-android's GoogleAccountCredential calls.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
