/*
 * Stand-in for the Facebook Audience Network ad service, which cannot be had here: it has no ads to
 * give, so every loadAd() answers "no fill" through the listener's onError.
 */
package com.facebook.ads;

public interface NativeAdListener {
    void onMediaDownloaded(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
