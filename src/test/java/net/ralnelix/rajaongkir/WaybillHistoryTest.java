/*
 * Drives the waybills tab of a freshly built MainActivity against the local rates servers, and
 * checks both the screen and a WaybillDatabase opened on the same application. Helpers open the
 * tab and wait for the first history load, read list rows as WaybillItem, and fill and confirm the
 * + dialog. The tests then wait with TestHost.idleUntil for list counts, started screens and
 * alerts. Tests that change the base URL rely on setUp, whose prepare points it back at
 * RatesApiStandIn before the next test.
 */
package net.ralnelix.rajaongkir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import app.courier.WaybillDatabase;
import app.courier.WaybillItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 7 and 9: the waybills tab of MainActivity, its + dialog and its history. */
@RunWith(RobolectricTestRunner.class)
public class WaybillHistoryTest {
    private static final String JNE_WAYBILL = "CGK1A02648123726";
    private WaybillDatabase db;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        // Tests seed rows and check what the app saved through this object.
        db = new WaybillDatabase(RuntimeEnvironment.getApplication());
    }

    private MainActivity openWaybillsTab() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        // historyProgress going GONE marks the first history page as loaded; without this wait the
        // row counts would be read too early.
        assertTrue(TestHost.idleUntil(() -> activity.findViewById(R.id.waybillList) != null
                && activity.findViewById(R.id.historyProgress).getVisibility() == View.GONE));
        return activity;
    }

    private static WaybillItem row(ListView list, int position) {
        return (WaybillItem) list.getAdapter().getItem(position);
    }

    private static AlertDialog addWaybill(MainActivity activity, String courierLabel, String number) {
        activity.findViewById(R.id.addWaybillButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm button stays disabled until a number is typed.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        Spinner couriers = dialog.findViewById(R.id.waybillInputCourierSelection);
        // If no label matches, the spinner keeps its current choice; if several match, the last
        // one wins.
        for (int i = 0; i < couriers.getCount(); i++) {
            if (couriers.getItemAtPosition(i).toString().equals(courierLabel)) {
                couriers.setSelection(i);
            }
        }
        ((EditText) dialog.findViewById(R.id.waybillInput)).setText(number);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The input dialog is returned so that awaitAlertMessage can skip it and find the answer's
        // alert.
        return dialog;
    }

    @Test
    public void addDialogTracksAFoundWaybillAndSavesIt() throws Exception {
        MainActivity activity = openWaybillsTab();
        // A fresh Robolectric application starts with no rows, so the empty-history text shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoHistory).getVisibility());

        // The typed number is trimmed, its inner space is removed and it is upper-cased: "
        // cgk1a0264 8123726 " becomes CGK1A02648123726, as the row asserts.
        addWaybill(activity, "JNE", " cgk1a0264 8123726 ");
        ListView list = activity.findViewById(R.id.waybillList);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 1));
        assertEquals(JNE_WAYBILL, row(list, 0).getWaybillNumber());
        assertEquals("JNE", row(list, 0).getCourier());
        assertEquals(View.GONE, activity.findViewById(R.id.txtNoHistory).getVisibility());
        assertTrue(db.hasWaybillForCourier(JNE_WAYBILL, "JNE"));

        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaybillResultJNE.class.getName(), screen.getComponent().getClassName());
        // The screen gets dataType json here, where WaybillTrackingTest opens screens with
        // waybillNumber.
        assertEquals("json", screen.getStringExtra("dataType"));
    }

    @Test
    public void addDialogShowsNotFoundAndNetworkErrors() throws Exception {
        MainActivity activity = openWaybillsTab();
        AlertDialog input = addWaybill(activity, "J&T", "JP0000000000");
        assertEquals(activity.getString(R.string.waybill_not_found_message), TestHost.awaitAlertMessage(input));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Nothing listens on port 1, so the request fails to connect and gives the network error,
        // and nothing is saved.
        System.setProperty("rajaongkir.baseUrl", "http://127.0.0.1:1/api/pro/");
        AlertDialog again = addWaybill(activity, "JNE", JNE_WAYBILL);
        assertEquals(activity.getString(R.string.network_error_message), TestHost.awaitAlertMessage(again));
        assertFalse(db.hasWaybillForCourier(JNE_WAYBILL, "JNE"));

        // A 502 with an HTML body also counts as a network error, not as not found.
        TestHost.answerEvery(502, "<html><body>Bad Gateway</body></html>");
        AlertDialog page = addWaybill(activity, "JNE", JNE_WAYBILL);
        assertEquals(activity.getString(R.string.network_error_message), TestHost.awaitAlertMessage(page));

        // A found waybill whose summary lacks a field opens its screen and is not saved.
        TestHost.answerEvery(200, "{\"rajaongkir\":{\"status\":{\"code\":200,\"description\":\"OK\"},"
                + "\"result\":{\"summary\":{\"waybill_number\":\"CGK1\"}}}}");
        addWaybill(activity, "JNE", "CGK1");
        // peek leaves the intent in place; the extra 300 ms gives any save that would follow time
        // to land.
        assertTrue(TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        TestHost.idleFor(300);
        assertFalse(db.hasWaybillForCourier("CGK1", "JNE"));
    }

    @Test
    public void historyPagesSearchesTracksAndDeletes() throws Exception {
        for (int i = 0; i < 12; i++) {
            // The last row, TKI1011, is J&T; the sleeps keep the inserts apart in time, and the
            // first row asserted is the last one inserted.
            db.insertWaybill(new WaybillItem("TKI" + (1000 + i), "Ani", "Budi", i == 11 ? "J&T" : "TIKI", 1));
            Thread.sleep(3);
        }
        MainActivity activity = openWaybillsTab();
        ListView list = activity.findViewById(R.id.waybillList);
        // Only the first page of 10 of the 12 rows is loaded.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("TKI1011", row(list, 0).getWaybillNumber());

        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // Making the tenth row the last visible one and then reporting an idle scroll asks for the
        // next page, which brings in the last two rows, with the oldest at position 11.
        list.setSelection(9);
        assertTrue(TestHost.idleUntil(() -> list.getLastVisiblePosition() == 9));
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 12));
        assertEquals("TKI1000", row(list, 11).getWaybillNumber());

        // A tap tracks the waybill again by number, J&T as its code jnt.
        shadowOf(list).performItemClick(0);
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaybillResultJNT.class.getName(), track.getComponent().getClassName());
        assertEquals("TKI1011", track.getStringExtra("waybillNumber"));

        activity.findViewById(R.id.searchWaybillHint).performClick();
        SearchView search = activity.findViewById(R.id.searchWaybill);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Neither TKI1010 nor TKI1011 contains 100, yet all 12 rows stay after half a second,
        // while the four-character 1005 narrows the list to one row.
        search.setQuery("100", false);
        TestHost.idleFor(500);
        assertEquals(12, list.getAdapter().getCount());
        search.setQuery("1005", false);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 1));
        assertEquals("TKI1005", row(list, 0).getWaybillNumber());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The long press shows a list of choices; item 1 deletes the row from both the list and
        // the database.
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(choices);
        shadowOf(choices).clickOnItem(1);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 0));
        assertFalse(db.hasWaybillForCourier("TKI1005", "TIKI"));
    }

    @Test
    public void searchResultsAreNotPagedFurther() throws Exception {
        for (int i = 0; i < 12; i++) {
            db.insertWaybill(new WaybillItem("TKI" + (1000 + i), "Ani", "Budi", "TIKI", 1));
        }
        MainActivity activity = openWaybillsTab();
        ListView list = activity.findViewById(R.id.waybillList);
        activity.findViewById(R.id.searchWaybillHint).performClick();
        ((SearchView) activity.findViewById(R.id.searchWaybill)).setQuery("TKI1", false);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 12));

        list.setSelection(11);
        assertTrue(TestHost.idleUntil(() -> list.getLastVisiblePosition() == 11));
        // An idle scroll at the end must not load another page, so the count stays at 12.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestHost.idleFor(300);
        assertEquals(12, list.getAdapter().getCount());
    }
}
