/*
 * Sizes and starts an anchored adaptive banner ad inside the given container, using the
 * container's width in density-independent pixels for the current orientation.
 */
package app.courier;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import net.ralnelix.rajaongkir.R;

public class BannerAdLoader {

    public static void loadBanner(AdView mAdView, FrameLayout adContainer, Context context) {
        final AdRequest adRequest = new AdRequest.Builder()
            .build();

        /* Fetch the active (default) screen and get its pixel density. */
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        Display display = windowManager
            .getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();
        // A container that is not laid out yet reports width 0, so the full screen width is used
        // instead.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp and truncates, e.g. 1080 px at density 2.75 gives 392.
        int adWidth = (int) (adWidthPixels / density);

        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);

        mAdView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
        // Clears the container first so repeated calls leave only this one AdView in it.
        adContainer.removeAllViews();
        adContainer.addView(mAdView);
        mAdView.setAdSize(adSize);
        mAdView.loadAd(adRequest);
    }
}
