/*
 * Drives DomesticRatesResult with the same extras the domestic form sends, then waits through
 * TestHost for its per-courier requests to settle before it inspects the list. Each test reads
 * rows back as DomesticRate objects through rows and find. The tests check the sort order, the
 * per-courier ETA text, the courier filter dialog, and the no-result message for the empty,
 * failing and offline cases. setUp runs TestHost.prepare before each test, ahead of any activity
 * creation.
 */
package net.ralnelix.rajaongkir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.courier.DomesticRate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 3 and 4: the domestic result screen and its detail, as the domestic form opens them. */
@RunWith(RobolectricTestRunner.class)
public class DomesticRatesResultTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    /**
     * The origin is a city and the destination a subdistrict, the same types the form produces for
     * these two places. Couriers go in as lowercase codes in a CharSequence array.
     */
    private DomesticRatesResult open(String... couriers) {
        Bundle rate = new Bundle();
        rate.putString("origin", "4");
        rate.putString("originType", "city");
        rate.putString("originLabel", "Bandung");
        rate.putString("originalOriginLabel", "Bandung");
        rate.putString("destination", "5");
        rate.putString("destinationType", "subdistrict");
        rate.putString("destinationLabel", "Gubeng");
        rate.putString("originalDestinationLabel", "Gubeng, Surabaya");
        rate.putCharSequenceArray("couriers", couriers);
        rate.putInt("weight", 1500);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DomesticRatesResult.class).putExtras(rate);
        return Robolectric.buildActivity(DomesticRatesResult.class, intent).setup().get();
    }

    /**
     * Copies the adapter's current items in display order. Call it only after idling, because the
     * list fills in as answers arrive.
     */
    private static List<DomesticRate> rows(ListView list) {
        List<DomesticRate> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((DomesticRate) adapter.getItem(i));
        }
        return rows;
    }

    /**
     * Matches on the display name and the service code, and the match is case-sensitive: courier
     * codes go in lowercase but come back as "POS", "JNE" and so on. A missing row throws an
     * AssertionError instead of returning null, so the failure names the row.
     */
    private static DomesticRate find(List<DomesticRate> rows, String courier, String service) {
        for (DomesticRate row : rows) {
            if (row.getCourierName().equals(courier) && row.getServiceCode().equals(service)) {
                return row;
            }
        }
        throw new AssertionError(courier + " " + service + " not listed");
    }

    @Test
    public void rowsFromEveryCourierSortedByCostWithEtdText() throws Exception {
        DomesticRatesResult activity = open("jne", "pos", "lion", "jnt");
        ListView list = activity.findViewById(R.id.list);
        // Four couriers yield seven rows in all. Waiting on the exact count, rather than a fixed
        // delay, keeps the test independent of how long the requests take.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 7));

        List<DomesticRate> rows = rows(list);
        for (int i = 1; i < rows.size(); i++) {
            // getCost returns an Integer, unboxed here. The whole list must be in non-decreasing
            // cost order across all couriers, not grouped by courier.
            assertTrue(rows.get(i - 1).getCost() <= rows.get(i).getCost());
        }
        // 1500 g is charged as 2 kg, plus the surcharge between two different places.
        assertEquals(Integer.valueOf(2 * 8000 + 2000), find(rows, "POS", "Pos Reguler").getCost());
        assertEquals("3 HARI", find(rows, "POS", "Pos Reguler").getEtdNote());
        assertEquals("2-3 hari", find(rows, "JNE", "REG").getEtdNote());
        assertEquals("Termasuk asuransi", find(rows, "LION", "REG").getEtdNote());
        // JNT's EZ row carries an empty note, not null.
        assertEquals("", find(rows, "JNT", "EZ").getEtdNote());
        // Once loading finishes, both the progress bar and the empty-list message are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.noResult).getVisibility());
    }

    @Test
    public void filterNarrowsToCheckedCouriersAndRestoresAll() throws Exception {
        DomesticRatesResult activity = open("jne", "pos", "jnt", "dse");
        ListView list = activity.findViewById(R.id.list);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 7));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_filter));
        ListView couriers = activity.getWindow().getDecorView().findViewById(R.id.courierList);
        // The filter list is found through the window's decor view. Waiting for four laid-out
        // children makes sure performItemClick finds a row view at every position. The entries are
        // display names, so indices are looked up by name, and dse appears as "21Express".
        assertTrue(TestHost.idleUntil(() -> couriers.getChildCount() == 4));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < couriers.getAdapter().getCount(); i++) {
            names.add((String) couriers.getAdapter().getItem(i));
        }
        int pos = names.indexOf("POS");
        int jnt = names.indexOf("JNT");
        int dse = names.indexOf("21Express");

        shadowOf(couriers).performItemClick(pos);
        // Checking POS alone narrows seven rows to POS's two. Checking JNT as well adds its one
        // row, giving three, so checked couriers are combined and JNE's rows stay hidden.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 2));
        shadowOf(couriers).performItemClick(jnt);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 3));
        for (DomesticRate row : rows(list)) {
            assertFalse(row.getCourierName().equals("JNE"));
        }

        shadowOf(couriers).performItemClick(pos);
        shadowOf(couriers).performItemClick(jnt);
        shadowOf(couriers).performItemClick(dse);
        // Unchecking POS and JNT and checking only 21Express leaves its two rows.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 2));
        for (DomesticRate row : rows(list)) {
            assertEquals("21Express", row.getCourierName());
        }

        shadowOf(couriers).performItemClick(dse);
        // Unchecking the last checked courier shows all seven rows again, so an empty selection
        // means no filter.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 7));
    }

    @Test
    public void noRowsShowsTheNoResultMessage() throws Exception {
        DomesticRatesResult activity = open("kerry");
        TextView message = activity.findViewById(R.id.noResult);
        // "kerry" brings back no rows. The message becomes visible only after the requests finish,
        // so the test waits for it.
        assertTrue(TestHost.idleUntil(() -> message.getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.noResult), message.getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void failedRequestsShowTheNoResultMessage() throws Exception {
        TestHost.answerEvery(502, "<html><body>Bad Gateway</body></html>");
        // Every courier chosen: 34 requests, each adding 100 / 34 = 2 to the progress.
        DomesticRatesResult activity = open(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.domestic_courier_codes));
        TextView message = activity.findViewById(R.id.noResult);
        assertTrue(TestHost.idleUntil(() -> message.getVisibility() == View.VISIBLE));
        // The progress bar must be hidden even though 34 steps of 2 add up to only 68.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void offlineShowsTheConnectionMessageAndSendsNothing() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports a Wi-Fi network in the DISCONNECTED state as the active network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.DISCONNECTED));

        DomesticRatesResult activity = open("jne");
        TextView message = activity.findViewById(R.id.noResult);
        // Checked without idling, because the connection message is already showing when setup
        // returns.
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.noConnectionError), message.getText().toString());

        // A full second of idling lets any queued work run. The bar must still be hidden and the
        // list still empty afterward.
        TestHost.idleFor(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
    }
}
