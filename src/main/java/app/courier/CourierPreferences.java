/*
 * Returns the courier codes to query for domestic and international rates, read as string sets
 * from the app's default shared preferences. Each method falls back to a fixed code set when
 * nothing is stored.
 */
package app.courier;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the preferred courier codes from the default shared preferences.
 */
public class CourierPreferences {
    public static CharSequence[] getDomesticCouriers(Context context) {
        // The inline set is used only when the key has never been written. A stored empty set is
        // returned as is and gives an empty array.
        Set<String> stringSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(
                "preferred_couriers",
                new HashSet<String>(Arrays.asList("jne", "pos", "tiki", "ncs", "jnt", "sicepat", "lion"))
        );

        // The array follows the set's iteration order, not the order of the default list, so
        // callers should not rely on courier order.
        return stringSet.toArray(new CharSequence[stringSet.size()]);
    }

    public static CharSequence[] getInternationalCouriers(Context context) {
        Set<String> stringSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(
                "preferred_international_couriers",
                new HashSet<String>(Arrays.asList("pos", "tiki", "slis", "expedito", "jne", "lion"))
        );

        // As in the domestic case, the array order comes from the set, not from the defaults
        // above.
        return stringSet.toArray(new CharSequence[stringSet.size()]);
    }
}
