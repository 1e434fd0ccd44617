/*
 * Stand-in for the Facebook Audience Network ad service, which cannot be had here: it has no ads to
 * give, so every loadAd() answers "no fill" through the listener's onError.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    /** Never reached: the stand-in loads no ad. Gives an empty view. */
    public static View render(Context context, NativeAd ad) {
        return new View(context);
    }
}
