/*
 * Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile
 * Ads), written for this project: an empty status.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
