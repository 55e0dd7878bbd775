/*
 * Opens DomesticRateDetail through Robolectric with a fixed bundle of rate extras, changing only
 * the courier and the ETA note between tests, and then reads its text views, its detail list and
 * the share chooser it starts. The POS case checks the formatted route, price and service line,
 * the seven-row detail list, and a share text whose trailing link carries the rate back as query
 * parameters. The other case checks which note each courier gets.
 */
package net.ralnelix.rajaongkir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.courier.RateDetailItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: the domestic rate detail, its POS and Trawlbens notes, and Share. */
@RunWith(RobolectricTestRunner.class)
public class DomesticRateDetailTest {

    /**
     * Supplies every extra the detail reads. Cost and weight go in as ints, so the screen does its
     * own formatting: 18000 becomes "Rp 18.000" and 1500 becomes "1.500 gram". The short labels
     * feed the visible route, while the original labels appear again only in the shared link.
     */
    private DomesticRateDetail open(String courier, String etdNote) {
        Bundle bundle = new Bundle();
        bundle.putString("courierName", courier);
        bundle.putString("courierDescription", "Courier of " + courier);
        bundle.putString("serviceCode", "REG");
        bundle.putString("serviceDescription", "Layanan Reguler");
        bundle.putString("etdNote", etdNote);
        bundle.putInt("cost", 18000);
        bundle.putString("originLabel", "Bandung");
        bundle.putString("destinationLabel", "Gubeng");
        bundle.putString("originalOriginLabel", "Bandung");
        bundle.putString("originalDestinationLabel", "Gubeng, Surabaya");
        bundle.putInt("weight", 1500);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DomesticRateDetail.class).putExtras(bundle);
        return Robolectric.buildActivity(DomesticRateDetail.class, intent).setup().get();
    }

    private static String text(DomesticRateDetail activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRateAndSharesALinkCarryingIt() {
        DomesticRateDetail activity = open("POS", "3 HARI");
        assertEquals("Bandung ke Gubeng", text(activity, R.id.ruteDetail));
        assertEquals("Rp 18.000", text(activity, R.id.rateDetail));
        assertEquals("POS - REG", text(activity, R.id.courierService));
        assertEquals(activity.getString(R.string.htnb_excluded), text(activity, R.id.htnbNote));
        ListView details = activity.findViewById(R.id.detailList);
        // Row 2 of the seven rows holds the formatted weight.
        assertEquals(7, details.getAdapter().getCount());
        assertEquals("1.500 gram", ((RateDetailItem) details.getAdapter().getItem(2)).getValue());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String prefix = "Ongkir Bandung ke Gubeng. POS REG: Rp18.000. Info lebih lanjut: ";
        // The share text is the fixed sentence followed directly by the link, so everything after
        // the prefix is parsed as a URI. The price here is written "Rp18.000", without the space
        // the screen uses.
        assertEquals(prefix, text.substring(0, prefix.length()));
        Uri link = Uri.parse(text.substring(prefix.length()));
        assertEquals("domesticRateDetails", link.getQueryParameter("location"));
        assertEquals("18000", link.getQueryParameter("cost"));
        // The link keeps the full destination label, not the "Gubeng" shown in the route.
        assertEquals("Gubeng, Surabaya", link.getQueryParameter("originalDestinationLabel"));
    }

    @Test
    public void notesOnlyForPosAndTrawlbens() {
        DomesticRateDetail trawlbens = open("TRAWLBENS", "");
        assertEquals(trawlbens.getString(R.string.vat_and_insurance_excluded), text(trawlbens, R.id.htnbNote));
        // TRAWLBENS lists one row fewer than POS. Apart from the courier, the only input that
        // differs is the empty ETA note.
        assertEquals(6, ((ListView) trawlbens.findViewById(R.id.detailList)).getAdapter().getCount());

        DomesticRateDetail jne = open("JNE", "2-3 hari");
        assertEquals(View.GONE, jne.findViewById(R.id.htnbNote).getVisibility());
    }
}
