// Stand-in for Google Mobile Ads' AdView: no ad service runs here. It shows a plain grey banner
// and keeps what the activity last told it, so that a test can see the activity drive it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdRequest request;
    public boolean paused, destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFBDBDBD);
    }

    public void loadAd(AdRequest adRequest) {
        // This only stores the request; the real AdView fetches and shows an ad.
        request = adRequest;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }
}
