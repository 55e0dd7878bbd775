/*
 * Keeps a usage count in a private shared preferences file and decides from it when an ad is due.
 * The file name, the key and the threshold all come from resources. Callers increment the count,
 * ask shouldShowAd, and reset the count once an ad is requested.
 */
package app.courier;

import android.content.Context;
import android.content.SharedPreferences;

import net.ralnelix.rajaongkir.R;

public class UsageCounter {

    public static void incrementUsageCount(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.sharedPreferenceKey), Context.MODE_PRIVATE);
        // A missing count reads as 0, so a fresh install starts at zero.
        int currentCount = sharedPrefs.getInt(context.getString(R.string.usageCountKey), 0);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        // The count is read and then written in two steps, and the write goes through apply, which
        // saves asynchronously while the in-memory value updates at once.
        editor.putInt(context.getString(R.string.usageCountKey), currentCount + 1);
        editor.apply();
    }

    public static Boolean shouldShowAd(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.sharedPreferenceKey), Context.MODE_PRIVATE);
        int count = sharedPrefs.getInt(context.getString(R.string.usageCountKey), 0);

        // The threshold comes from an integer resource, and reaching it is enough. With a
        // threshold of 5, counts of 5 and above all return true until the count is reset.
        if (context.getResources().getInteger(R.integer.showAdOnUsageCount) <= count) {
            return true;
        }else {
            return false;
        }
    }

    public static void resetUsageCount(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(context.getString(R.string.sharedPreferenceKey), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Writes 0 rather than removing the key, though both read back as 0.
        editor.putInt(context.getString(R.string.usageCountKey), 0);
        editor.apply();
    }

}
