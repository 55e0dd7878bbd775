package app.courier;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import net.ralnelix.rajaongkir.R;

/**
 * Three pages in fixed order: domestic rates, international rates, waybills. Positions 0 to 2 must
 * mean the same page in getPageTitle and getItem.
 */
public class CourierPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;

    public CourierPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    // Number of pages
    @Override
    public int getCount() {
        // Must equal the number of positions handled in getPageTitle and getItem.
        return 3;
    }

    // Title of the page at the given position
    @Override
    public CharSequence getPageTitle (int pos) {
        switch (pos) {
            case 0:
                return context.getResources().getString(R.string.domesticRatesTitle);
            case 1:
                return context.getResources().getString(R.string.internationalRatesTitle);
            case 2:
                return context.getResources().getString(R.string.waybillsTitle);
            default:
                // Not reached while the count is 3.
                return "";
        }
    }

    // Fragment of the page at the given position
    @Override
    public Fragment getItem(int pos) {

        String savedOrigin;
        boolean hasSavedOrigin;

        // context must be an Activity, because the saved origins live in its private preferences.
        // Any other Context fails the cast. An origin saved as "" counts as none.
        switch (pos) {
            case 0:
                // Fetch saved origin for domestic rates
                savedOrigin = ((Activity) context).getPreferences(Context.MODE_PRIVATE).getString(
                    context.getResources().getString(R.string.savedDomesticOrigin),
                    ""   // default value is empty string
                );


                // Set saved origin state
                hasSavedOrigin = !savedOrigin.equals("");

                // Instantiate new domestic rates fragment
                return DomesticRatesFragment.newInstance(hasSavedOrigin, savedOrigin);
            case 1:
                // Fetch saved origin for international rates
                savedOrigin = ((Activity) context).getPreferences(Context.MODE_PRIVATE).getString(
                    context.getResources().getString(R.string.savedInternationalOrigin),
                    ""  // default value is empty string
                );


                // Set state
                hasSavedOrigin = !savedOrigin.equals("");

                // Instantiate fragment class
                return InternationalRatesFragment.newInstance(hasSavedOrigin, savedOrigin);
            case 2:
                // Instantiate waybills fragment
                return WaybillFragment.newInstance();
            default:
                // Not reached while the count is 3.
                return null;
        }

    }
}
