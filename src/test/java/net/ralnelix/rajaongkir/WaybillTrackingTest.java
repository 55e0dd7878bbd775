/*
 * Opens each courier result screen directly with an intent that carries a waybill number, then
 * waits on its views, the database and alerts while the screen fetches from RatesApiStandIn. One
 * test checks the saved history row and the share text, one the SiCepat hand-over to JNE, and one
 * the not-found and network-error alerts.
 */
package net.ralnelix.rajaongkir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import app.courier.WaybillDatabase;
import app.courier.WaybillItem;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8 by number: a courier screen fetches its waybill, shows it and keeps the history. */
@RunWith(RobolectricTestRunner.class)
public class WaybillTrackingTest {
    private static final String JNE_WAYBILL = "CGK1A02648123726";

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    private static <T extends android.app.Activity> T openByNumber(Class<T> screen, String waybillNumber) {
        // dataType waybillNumber makes the screen fetch the number itself, unlike the json that
        // the + dialog passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("dataType", "waybillNumber")
                .putExtra("waybillNumber", waybillNumber);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void fetchesShowsAndSavesThenUpdatesTheHistoryRow() throws Exception {
        WaybillDatabase db = new WaybillDatabase(RuntimeEnvironment.getApplication());
        WaybillResultJNE screen = openByNumber(WaybillResultJNE.class, JNE_WAYBILL);
        TextView status = screen.findViewById(R.id.txtStatusValue);
        // Waits for the answer to fill the status text.
        assertTrue(TestHost.idleUntil(() -> status.getText().length() > 0));
        assertEquals("DELIVERED", status.getText().toString());
        assertEquals(JNE_WAYBILL, ((TextView) screen.findViewById(R.id.txtNoResiValue)).getText().toString());
        assertEquals(JNE_WAYBILL + " (JNE)", screen.getActionBar().getTitle().toString());

        // The save is awaited on its own; a DELIVERED answer is stored as status 2, with the
        // sender's name.
        assertTrue(TestHost.idleUntil(() -> db.hasWaybillForCourier(JNE_WAYBILL, "JNE")));
        List<WaybillItem> saved = db.searchWaybills(JNE_WAYBILL);
        assertEquals(1, saved.size());
        assertEquals(Integer.valueOf(2), saved.get(0).getStatus());
        assertEquals("TOKO BUKU SINAR", saved.get(0).getSenderName());

        // Setting status 1 and reopening the screen shows that it updates the existing row back to
        // 2 instead of adding a second row.
        db.updateStatus(1, JNE_WAYBILL, "JNE");
        WaybillResultJNE again = openByNumber(WaybillResultJNE.class, JNE_WAYBILL);
        assertTrue(TestHost.idleUntil(() -> db.searchWaybills(JNE_WAYBILL).get(0).getStatus() == 2));
        assertEquals(1, db.searchWaybills(JNE_WAYBILL).size());

        shadowOf(again).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(again).getNextStartedActivity();
        // The share chooser wraps the send intent in EXTRA_INTENT; its text ends in a link whose
        // query carries location=waybillsDetails.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Resi: " + JNE_WAYBILL + " (JNE). Status: DELIVERED. Info lebih lanjut: "));
        assertTrue(text, text.contains("location=waybillsDetails"));
    }

    @Test
    public void siCepatHandOverOpensJneByNumber() throws Exception {
        WaybillResultSICEPAT screen = openByNumber(WaybillResultSICEPAT.class,
                TestHost.storedShipments().getJSONObject("sicepat").keys().next());
        Button trackJne = screen.findViewById(R.id.btnLacakJNE);
        // The JNE button shows once the SiCepat answer is in, and it opens the JNE screen with the
        // JNE number.
        assertTrue(TestHost.idleUntil(() -> trackJne.getVisibility() == android.view.View.VISIBLE));
        trackJne.performClick();
        Intent jne = shadowOf(screen).getNextStartedActivity();
        assertEquals(WaybillResultJNE.class.getName(), jne.getComponent().getClassName());
        assertEquals(JNE_WAYBILL, jne.getStringExtra("waybillNumber"));
    }

    @Test
    public void unknownNumberShowsNotFoundAndFailedRequestTheNetworkError() throws Exception {
        openByNumber(WaybillResultTIKI.class, "NO0000000000");
        // Passing null lets any alert except a progress dialog count.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.waybill_not_found_message), TestHost.awaitAlertMessage(null));

        // Clears the latest alert so that the first screen's not-found alert is not read again.
        ShadowAlertDialog.reset();
        System.setProperty("rajaongkir.baseUrl", "http://127.0.0.1:1/api/pro/");
        openByNumber(WaybillResultTIKI.class, "NO0000000000");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error_message), TestHost.awaitAlertMessage(null));
    }
}
