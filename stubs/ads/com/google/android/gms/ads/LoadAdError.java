// Stand-in for Google's mobile ad service (play-services-ads), written for this app's builds and
// tests: it is not the real SDK, serves no ads and makes no network requests.
package com.google.android.gms.ads;

/** An error in loading an ad. The stand-in never reports one. */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
