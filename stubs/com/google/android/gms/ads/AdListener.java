// Stand-in for the ad service's listener (play-services-ads is not served here): the stand-in
// serves no ad, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
