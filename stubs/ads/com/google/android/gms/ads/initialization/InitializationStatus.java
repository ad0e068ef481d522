// Stand-in for Google's mobile ad service (play-services-ads), written for this app's builds and
// tests: it is not the real SDK, serves no ads and makes no network requests.
package com.google.android.gms.ads.initialization;

/** The outcome of MobileAds.initialize. The app reads nothing from it. */
public interface InitializationStatus {
}
