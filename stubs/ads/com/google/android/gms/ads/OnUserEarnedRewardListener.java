// Stand-in for Google's mobile ad service (play-services-ads), written for this app's builds and
// tests: it is not the real SDK, serves no ads and makes no network requests.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Told when the user has earned the reward of a rewarded ad. */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
