/*
 * Runs InternationalRatesResult for three couriers and checks that rows are ordered by their
 * rupiah value, even when a service is priced in US dollars. openDetail clicks a row, takes the
 * intent the result screen started and builds InternationalRateDetail from it, so one result
 * screen can open several details in turn. For dollar prices the detail shows both a USD line and
 * a converted IDR line. Its share text and link carry both amounts.
 */
package net.ralnelix.rajaongkir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.courier.CourierRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: international results in rupiah, the detail's USD and IDR lines, and its Share. */
@RunWith(RobolectricTestRunner.class)
public class InternationalRatesResultTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    /**
     * Searches by service code rather than by position, then builds the detail from the exact
     * intent the click produced. This way the test covers the extras the result screen sends.
     * Throws if the service is not listed.
     */
    private InternationalRateDetail openDetail(InternationalRatesResult results, ListView list, String service) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CourierRate) list.getAdapter().getItem(i)).getServiceCode().equals(service)) {
                shadowOf(list).performItemClick(i);
                Intent detail = shadowOf(results).getNextStartedActivity();
                return Robolectric.buildActivity(InternationalRateDetail.class, detail).setup().get();
            }
        }
        throw new AssertionError(service + " not listed");
    }

    /**
     * Weight goes in as whole grams, and couriers as lowercase codes.
     */
    private static InternationalRatesResult open(CharSequence... couriers) {
        Bundle params = new Bundle();
        params.putString("origin", "4");
        params.putString("originLabel", "Bandung");
        params.putString("destination", "3");
        params.putString("destinationLabel", "Japan");
        params.putCharSequenceArray("couriers", couriers);
        params.putInt("weight", 1500);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InternationalRatesResult.class).putExtras(params);
        return Robolectric.buildActivity(InternationalRatesResult.class, intent).setup().get();
    }

    @Test
    public void usdCostsAreConvertedAndSortedInRupiah() throws Exception {
        InternationalRatesResult activity = open("pos", "tiki", "lion");
        ListView list = activity.findViewById(R.id.list);
        // Three couriers give four services in total.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 4));

        // 2 kg each: IDR 2 x 180000 + 40000; USD 2 x 17 + 2.5 = 36.5 and 2 x 21.5 + 2.5 = 45.5 at 15800 a dollar.
        String[] order = { "Paket Pos Biasa", "ECO", "INTERPACK", "EMS" };
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], ((CourierRate) list.getAdapter().getItem(i)).getServiceCode());
        }
        CourierRate eco = (CourierRate) list.getAdapter().getItem(1);
        assertEquals(36.5, eco.getCost(), 1e-9);
        // ECO keeps its dollar cost and carries the rupiah value separately: 36.5 × 15800 =
        // 576,700. That value places it after Paket Pos Biasa and before INTERPACK and EMS.
        assertEquals(36.5 * 15800, eco.getCostIdr(), 1e-6);

        InternationalRateDetail usd = openDetail(activity, list, "EMS");
        assertEquals("USD 45.5", ((TextView) usd.findViewById(R.id.rateDetailUSD)).getText().toString());
        assertEquals(View.VISIBLE, usd.findViewById(R.id.rateDetailIDR).getVisibility());
        // 45.5 × 15800 = 718,900, shown with dot thousand separators, which makes EMS the dearest
        // service and the last in the list.
        assertEquals("IDR 718.900", ((TextView) usd.findViewById(R.id.rateDetailIDR)).getText().toString());
        assertEquals(View.VISIBLE, usd.findViewById(R.id.htnbNote).getVisibility());

        InternationalRateDetail idr = openDetail(activity, list, "INTERPACK");
        // INTERPACK's detail hides the IDR line that the dollar-priced EMS shows.
        assertEquals(View.GONE, idr.findViewById(R.id.rateDetailIDR).getVisibility());

        assertTrue(shadowOf(usd).clickMenuItem(R.id.action_share));
        Intent chooser = shadowOf(usd).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The share sentence quotes the rupiah amount, even for a dollar rate.
        assertTrue(text, text.startsWith("Ongkir Bandung ke Japan. POS EMS: Rp718.900. Info lebih lanjut: "));
        Uri link = Uri.parse(text.substring(text.indexOf("https://")));
        assertEquals("internationalRateDetails", link.getQueryParameter("location"));
        assertEquals("45.5", link.getQueryParameter("cost"));
        // Both amounts travel as strings. The rupiah amount is written as a double, hence
        // "718900.0".
        assertEquals("718900.0", link.getQueryParameter("costIDR"));
    }

    @Test
    public void failedRequestsShowTheNoResultMessage() throws Exception {
        TestHost.answerEvery(502, "<html><body>Bad Gateway</body></html>");
        InternationalRatesResult activity = open("pos", "tiki");
        TextView message = activity.findViewById(R.id.noResult);
        assertTrue(TestHost.idleUntil(() -> message.getVisibility() == View.VISIBLE));
        // With every request answered 502, the message still appears and the bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
