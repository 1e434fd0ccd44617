/*
 * Stand-in for the Facebook Audience Network ad service, which cannot be had here: it has no ads to
 * give, so every loadAd() answers "no fill" through the listener's onError.
 */
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }
}
