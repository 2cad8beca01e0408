// Stand-in for the ad service's banner view (play-services-ads is not served here): it loads no
// ad, so the listener is never told of one and the banner stays hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * The listener is dropped here. The real view keeps it.
     */
    public void setAdListener(AdListener listener) {
    }
}
