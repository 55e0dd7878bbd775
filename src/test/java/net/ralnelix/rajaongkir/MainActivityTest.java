/*
 * Starts MainActivity as a user would and follows each form to the screen it opens, reading
 * Robolectric's record of started intents instead of launching the next activity. start waits
 * until the domestic form's button exists, because the pager's pages appear only after idling.
 * checkDomestic fills that form and returns the intent Periksa started, or null. The tests also
 * cover the tab strip and menu, the origin kept between launches, the ad usage counter, and shared
 * links that route to a detail screen or a toast. SettingsTest reuses start, checkDomestic and
 * couriersOf.
 */
package net.ralnelix.rajaongkir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.courier.UsageCounter;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 5, 12 and 13, from MainActivity as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    /**
     * A null intent starts the activity normally, while a link intent makes it route to the linked
     * screen. The wait's result is not checked, so a form that never appears shows up only as
     * later failures.
     */
    static MainActivity start(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestHost.idleUntil(() -> activity.findViewById(R.id.btnPeriksa) != null);
        return activity;
    }

    /**
     * Turns the CharSequence array extra into a set of strings, so courier lists compare without
     * regard to order.
     */
    static Set<String> couriersOf(Intent intent) {
        Set<String> couriers = new HashSet<>();
        for (CharSequence courier : intent.getCharSequenceArrayExtra("couriers")) {
            couriers.add(courier.toString());
        }
        return couriers;
    }

    /** Fills the domestic form and taps Periksa; returns the screen that opened, if any. */
    static Intent checkDomestic(MainActivity activity, String origin, String destination, String weight) {
        ((EditText) activity.findViewById(R.id.inputKotaAsal)).setText(origin);
        ((EditText) activity.findViewById(R.id.inputKotaTujuan)).setText(destination);
        ((EditText) activity.findViewById(R.id.inputBeratKiriman)).setText(weight);
        // The intent comes from Robolectric's queue, so null means the form refused the input and
        // started nothing.
        activity.findViewById(R.id.btnPeriksa).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void threeTabsOverThePagerAndSettingsInTheMenu() throws Exception {
        MainActivity activity = start(null);
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // The strip inside sliding_tabs holds one view per pager page.
        assertEquals(3, strip.getChildCount());
        assertEquals("Ongkir Domestik", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Ongkir Internasional", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("Lacak Resi", ((TextView) strip.getChildAt(2)).getText().toString());
        assertTrue(strip.getChildAt(0).isSelected());

        ViewPager pager = activity.findViewById(R.id.viewpager);
        strip.getChildAt(2).performClick();
        // Tapping a tab moves the pager. The waybill page's button appears only after idling.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(TestHost.idleUntil(() -> activity.findViewById(R.id.addWaybillButton) != null));
        pager.setCurrentItem(1);
        assertTrue(strip.getChildAt(1).isSelected());
        // Moving the pager moves the selection too, so tabs and pages stay in step in both
        // directions.
        assertFalse(strip.getChildAt(2).isSelected());

        FrameLayout banner = activity.findViewById(R.id.ad_view_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The container holds an AdView while the border above it stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.adTopBorder).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_setting);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void domesticCheckOpensResultsWithThePreferredCouriersAndKeepsTheOrigin() throws Exception {
        MainActivity activity = start(null);
        AutoCompleteTextView destination = activity.findViewById(R.id.inputKotaTujuan);
        assertEquals(3, destination.getThreshold());
        destination.setText("Gub");
        assertTrue(TestHost.idleUntil(() -> destination.getAdapter().getCount() == 1));
        // Suggestions start at the third character, and "Gub" matches one place, shown with its
        // city.
        assertEquals("Gubeng, Surabaya", destination.getAdapter().getItem(0));

        assertNull(checkDomestic(activity, "Bandung", "Atlantis", "1500"));
        // An unknown place starts nothing and sets the field's error to the typed name followed by
        // the warning.
        assertEquals("Atlantis " + activity.getString(R.string.inputInvalidWarning),
                ((EditText) activity.findViewById(R.id.inputKotaTujuan)).getError().toString());

        Intent results = checkDomestic(activity, "Bandung", "Gubeng, Surabaya", "1500");
        assertEquals(DomesticRatesResult.class.getName(), results.getComponent().getClassName());
        assertEquals("4", results.getStringExtra("origin"));
        assertEquals("city", results.getStringExtra("originType"));
        assertEquals("5", results.getStringExtra("destination"));
        assertEquals("subdistrict", results.getStringExtra("destinationType"));
        // The city suffix is dropped from the destination label that is passed on. The chosen
        // places arrive as "4" and "5", each with its type.
        assertEquals("Gubeng", results.getStringExtra("destinationLabel"));
        assertEquals(1500, results.getIntExtra("weight", 0));
        // With no setting changed, these seven courier codes are requested.
        assertEquals(new HashSet<>(Arrays.asList("jne", "pos", "tiki", "ncs", "jnt", "sicepat", "lion")), couriersOf(results));
        // The check is also logged under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("domesticRates "));

        MainActivity next = start(null);
        // A fresh MainActivity shows the last origin, so the origin is stored beyond the first
        // activity.
        assertEquals("Bandung", ((EditText) next.findViewById(R.id.inputKotaAsal)).getText().toString());
    }

    @Test
    public void internationalCheckOpensResultsAndKeepsTheOrigin() throws Exception {
        MainActivity activity = start(null);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertTrue(TestHost.idleUntil(() -> activity.findViewById(R.id.checkButton) != null));
        ((EditText) activity.findViewById(R.id.originCityInput)).setText("Surabaya");
        ((EditText) activity.findViewById(R.id.destinationCountryInput)).setText("Japan");
        ((EditText) activity.findViewById(R.id.weightInput)).setText("2.5");
        activity.findViewById(R.id.checkButton).performClick();
        // A weight of "2.5" starts nothing. The same weight in whole grams, 2500, is accepted
        // below.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.weightInput)).setText("2500");
        activity.findViewById(R.id.checkButton).performClick();
        Intent results = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternationalRatesResult.class.getName(), results.getComponent().getClassName());
        assertEquals("5", results.getStringExtra("origin"));
        assertEquals("3", results.getStringExtra("destination"));
        // The international form requests a different default set of six couriers.
        assertEquals(new HashSet<>(Arrays.asList("pos", "tiki", "slis", "expedito", "jne", "lion")), couriersOf(results));

        MainActivity next = start(null);
        ((ViewPager) next.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertTrue(TestHost.idleUntil(() -> next.findViewById(R.id.originCityInput) != null));
        // Like the domestic form, the international form restores its last origin.
        assertEquals("Surabaya", ((EditText) next.findViewById(R.id.originCityInput)).getText().toString());
    }

    @Test
    public void atTheUsageThresholdTheResultsStillOpenAndTheCountStartsAgain() throws Exception {
        MainActivity activity = start(null);
        // Bumping the counter exactly showAdOnUsageCount times puts it at the threshold.
        for (int i = 0; i < activity.getResources().getInteger(R.integer.showAdOnUsageCount); i++) {
            UsageCounter.incrementUsageCount(activity);
        }
        assertTrue(UsageCounter.shouldShowAd(activity));

        Intent results = checkDomestic(activity, "Bandung", "Surabaya", "1000");
        assertEquals(DomesticRatesResult.class.getName(), results.getComponent().getClassName());
        // The check still opens results, and afterwards shouldShowAd is false, so reaching the
        // threshold resets the count.
        assertFalse(UsageCounter.shouldShowAd(activity));
    }

    /**
     * Builds a VIEW intent whose query string alone decides where MainActivity routes.
     */
    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.shiprates.example/open?" + query));
    }

    @Test
    public void aSharedLinkOpensItsScreen() throws Exception {
        Intent detail = shadowOf(start(link("location=domesticRateDetails&courierName=POS&courierDescription=POS%20Indonesia"
                + "&serviceCode=REG&serviceDescription=Reguler&etdNote=3%20HARI&cost=18000&originLabel=Bandung"
                + "&destinationLabel=Gubeng&originalOriginLabel=Bandung&originalDestinationLabel=Gubeng%2C%20Surabaya&weight=1500")))
                .getNextStartedActivity();
        assertEquals(DomesticRateDetail.class.getName(), detail.getComponent().getClassName());
        // cost comes back as an int extra, and the %2C%20 in the label decodes to ", ".
        assertEquals(18000, detail.getIntExtra("cost", 0));
        assertEquals("Gubeng, Surabaya", detail.getStringExtra("originalDestinationLabel"));

        Intent international = shadowOf(start(link("location=internationalRateDetails&originLabel=Bandung&destinationLabel=Japan"
                + "&weight=1500&courierName=POS&courierDescription=POS&serviceCode=EMS&cost=45.5&costIDR=718900.0"
                + "&currencyCodeIDR=IDR&currencyCodeUSD=USD"))).getNextStartedActivity();
        assertEquals(InternationalRateDetail.class.getName(), international.getComponent().getClassName());
        // costIDR is passed on as a double extra.
        assertEquals(718900.0, international.getDoubleExtra("costIDR", 0), 1e-9);

        Intent waybill = shadowOf(start(link("location=waybillsDetails&waybillNumber=CGK1A02648123726&courier=jne")))
                .getNextStartedActivity();
        assertEquals(WaybillResultJNE.class.getName(), waybill.getComponent().getClassName());
        // A waybill link for jne opens the JNE result screen, marked as a waybill-number lookup.
        assertEquals("waybillNumber", waybill.getStringExtra("dataType"));

        MainActivity unknown = start(link("location=somethingNew"));
        assertNull(shadowOf(unknown).getNextStartedActivity());
        // An unrecognised location starts nothing and shows the update prompt as a toast.
        assertEquals(unknown.getString(R.string.app_please_update_message), ShadowToast.getTextOfLatestToast());

        // A link without a location parameter starts nothing.
        assertNull(shadowOf(start(link("courier=jne"))).getNextStartedActivity());
    }
}
