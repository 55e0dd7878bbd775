package app.courier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.ralnelix.rajaongkir.R;

/**
 * Holds at most one loaded interstitial. A null field means none is ready.
 */
public class AdManager {
    private Context context;
    private p1.a_2 interstitialAd;

    public AdManager(Context context) {
        this.context = context;
    }

    public void loadAd() {
        // Each call requests a new ad. A failure clears the held ad and a success replaces it.
        f1.f_2 adRequest = new f1.f_2.a_2().c();
        p1.a_2.a(context, context.getString(R.string.intersitial_ad_unit_id),
                adRequest, new p1.b_2() {
                    public void a(f1.m_2 loadAdError) {
                        interstitialAd = null;
                    }

                    public void b(p1.a_2 ad) {
                        interstitialAd = ad;
                    }
                });
    }

    public void showAd(f1.l_2 adCallback) {
        // Does nothing when no ad is loaded.
        if (interstitialAd != null) {
            interstitialAd.b(adCallback);
        }
    }

    // Shows the loaded ad, or starts the intent right away when none is loaded.
    public void showAdThenLaunch(Intent intent) {
        if (interstitialAd != null) {
            // Context must be an Activity whenever an ad is loaded, or this cast throws
            // ClassCastException.
            interstitialAd.d((Activity) context);
        } else {
            context.startActivity(intent);
        }
    }
}
