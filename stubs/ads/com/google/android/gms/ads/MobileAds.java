// Stand-in for Google's mobile ad service (play-services-ads), written for this app's builds and
// tests: it is not the real SDK, serves no ads and makes no network requests.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Start-up of the ad service. */
public class MobileAds {
    private MobileAds() {
    }

    /** Reports completion to the listener on the main thread (posted, not called directly). */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}
