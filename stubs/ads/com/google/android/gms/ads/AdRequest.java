// Stand-in for Google's mobile ad service (play-services-ads), written for this app's builds and
// tests: it is not the real SDK, serves no ads and makes no network requests.
package com.google.android.gms.ads;

/** A request for an ad. Carries nothing: the stand-in answers every request the same way. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
