/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd (Google Mobile Ads), written for this
 * project: it never loads an ad, so isLoaded() is always false and callers take the "avoided" path.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
