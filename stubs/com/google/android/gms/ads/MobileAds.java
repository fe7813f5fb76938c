// Stand-in for Google Mobile Ads' MobileAds: no ad service runs here, and play-services-ads is
// not served by the registries reachable here. Initializing does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
