/*
 * Stand-in for the Facebook Audience Network ad service, which cannot be had here: it has no ads to
 * give, so every loadAd() answers "no fill" through the listener's onError.
 */
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase implements Ad {
    private NativeAdListener listener;

    protected NativeAdBase(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) listener.onError(this, AdError.NO_FILL);
    }

    public void destroy() {
        listener = null;
    }
}
