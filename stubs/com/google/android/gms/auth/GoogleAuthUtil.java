/*
 * Stand-in for the Google Play services sign-in (not served, and no real Google sign-in can be had
 * here): just what google-api-client-android's GoogleAccountCredential calls.
 */
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {
    /** The stand-in's tokens name the account, so the Apps Script replacement knows whose quizzes to serve. */
    public static final String TOKEN_PREFIX = "stand-in-token:";

    private GoogleAuthUtil() {
    }

    /** Answers a token for an account that is on the device, as the real service does after sign-in. */
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (android.accounts.Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) return TOKEN_PREFIX + accountName;
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    public static void clearToken(Context context, String token) {
    }
}
