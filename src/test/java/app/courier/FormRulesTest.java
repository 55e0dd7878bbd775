/*
 * Exercises the input validators against real EditText fields, which receive the error text
 * directly. The preference-backed usage counter and courier sets are exercised through the
 * application context Robolectric provides. Expected messages and the ad threshold are read from
 * resources, so the assertions follow resource changes rather than fixed strings.
 */
package app.courier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.ralnelix.rajaongkir.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The form rules, the usage counter and the courier preferences that the rate checks rest on. */
@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    /**
     * Builds a detached field holding the given text, so a validator can set an error on it
     * without any layout.
     */
    private EditText field(String text) {
        EditText input = new EditText(context);
        input.setText(text);
        return input;
    }

    @Test
    public void cityMustBeInTheList() {
        List<String> cities = Arrays.asList("Bandung", "Surabaya");

        EditText empty = field("");
        assertFalse(InputValidator.validateCity(empty, resources, cities));
        assertEquals(resources.getString(R.string.inputEmptyWarning), empty.getError().toString());

        // The city lookup is case-sensitive: lower-case input is rejected, and the error puts the
        // entered text before the invalid warning.
        EditText unknown = field("bandung");
        assertFalse(InputValidator.validateCity(unknown, resources, cities));
        assertEquals("bandung " + resources.getString(R.string.inputInvalidWarning), unknown.getError().toString());

        EditText valid = field("Bandung");
        assertTrue(InputValidator.validateCity(valid, resources, cities));
        // A passing check sets no error at all.
        assertNull(valid.getError());
    }

    @Test
    public void weightMustBeAWholeNumber() {
        EditText empty = field("");
        assertFalse(InputValidator.validateWeight(empty, resources));
        assertEquals(resources.getString(R.string.inputEmptyWarning), empty.getError().toString());

        // A decimal fails with its own warning, not the empty one. The 1500 case below shows that
        // large whole numbers pass.
        EditText fraction = field("1.5");
        assertFalse(InputValidator.validateWeight(fraction, resources));
        assertEquals(resources.getString(R.string.inputWeightIntegerWarning), fraction.getError().toString());

        assertTrue(InputValidator.validateWeight(field("1500"), resources));
    }

    @Test
    public void adIsDueAtTheThresholdUntilReset() {
        int threshold = resources.getInteger(R.integer.showAdOnUsageCount);
        // Runs threshold minus one uses, for example 4 calls when the threshold is 5, which must
        // not yet make the ad due. The next increment reaches it.
        for (int i = 1; i < threshold; i++) {
            UsageCounter.incrementUsageCount(context);
        }
        assertFalse(UsageCounter.shouldShowAd(context));

        UsageCounter.incrementUsageCount(context);
        assertTrue(UsageCounter.shouldShowAd(context));

        // Reset brings the count back below the threshold.
        UsageCounter.resetUsageCount(context);
        assertFalse(UsageCounter.shouldShowAd(context));
    }

    @Test
    public void preferredCouriersFallBackToDefaultsUntilStored() {
        // Defaults are compared as sets, so only membership is asserted, not order.
        assertEquals(new HashSet<>(Arrays.asList("jne", "pos", "tiki", "ncs", "jnt", "sicepat", "lion")),
                new HashSet<>(Arrays.asList(CourierPreferences.getDomesticCouriers(context))));
        assertEquals(new HashSet<>(Arrays.asList("pos", "tiki", "slis", "expedito", "jne", "lion")),
                new HashSet<>(Arrays.asList(CourierPreferences.getInternationalCouriers(context))));

        // Once both keys are stored they override the defaults, even when the stored set is empty,
        // as the zero length below shows.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("preferred_couriers", new HashSet<>(Arrays.asList("anteraja")))
                .putStringSet("preferred_international_couriers", new HashSet<String>())
                .commit();
        // A one-element set has only one order, so an array comparison is exact here.
        assertArrayEquals(new CharSequence[] { "anteraja" }, CourierPreferences.getDomesticCouriers(context));
        assertEquals(0, CourierPreferences.getInternationalCouriers(context).length);
    }

    @Test
    public void referenceCodeSumsPairsOfDigestHexDigits() {
        // MD5("origindestination") begins 9ec978: '9'+'e' = 158, 'c'+'9' = 156, '7'+'8' = 111.
        assertEquals("158-156-111", ReferenceCodeGenerator.generateCode("origin", "destination"));
    }
}
