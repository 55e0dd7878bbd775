// Stand-in for Google Mobile Ads (not served): there is no ad network here, so nothing ever fills.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here, unlike the library, which starts the ads SDK.
     */
    public static void initialize(Context context) {
    }
}
