// Stand-in for Google's mobile ad service (play-services-ads), written for this app's builds and
// tests: it is not the real SDK, serves no ads and makes no network requests.
package com.google.android.gms.ads.rewarded;

/** The reward a rewarded ad grants. The stand-in always grants 1 "reward". */
public interface RewardItem {
    int getAmount();

    String getType();
}
