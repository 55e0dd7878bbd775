/*
 * Loads one interstitial ad at a time, then either shows it or, when none is ready, starts a given
 * intent directly. loadAd fills the interstitialAd field asynchronously through its load
 * callbacks, and setAdCallback and showAdThenLaunch both read that field. A caller therefore sets
 * the full-screen callback after a load has finished and before asking for the ad to show.
 */
package app.courier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import net.ralnelix.rajaongkir.R;

public class AdManager {
    private Context context;
    /**
     * Null until a load succeeds, and null again after a failed load; while it is null,
     * setAdCallback does nothing.
     */
    private InterstitialAd interstitialAd;

    public AdManager(Context context) {
        this.context = context;
    }

    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, context.getString(R.string.intersitial_ad_unit_id),
                adRequest, new InterstitialAdLoadCallback() {
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }

                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                });
    }

    public void setAdCallback(FullScreenContentCallback adCallback) {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(adCallback);
        }
    }

    // Shows the loaded ad, or starts the intent right away when none is loaded.
    public void showAdThenLaunch(Intent intent) {
        if (interstitialAd != null) {
            // The intent is not started on this branch, so starting it falls to the callback
            // passed to setAdCallback.
            interstitialAd.show((Activity) context);
        } else {
            context.startActivity(intent);
        }
    }
}
