/*
 * Stand-in for the Facebook Audience Network ad service, which cannot be had here: it has no ads to
 * give, so every loadAd() answers "no fill" through the listener's onError.
 */
package com.facebook.ads;

public class AdError {
    public static final AdError NO_FILL = new AdError(1001, "No fill");

    public final int errorCode;
    public final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
