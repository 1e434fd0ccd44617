/*
 * Stand-in for the Google Play services sign-in (not served, and no real Google sign-in can be had
 * here): just what google-api-client-android's GoogleAccountCredential calls.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
