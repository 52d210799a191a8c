/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads), written for this
 * project: never called, since no ad loads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
