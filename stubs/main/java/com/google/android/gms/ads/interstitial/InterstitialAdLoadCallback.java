/*
 * Stand-in for the ads SDK's interstitial load callback, which no registry here serves.
 */
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
