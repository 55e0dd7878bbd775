/*
 * Runs the database class against the bundled asset. It covers place-list lookups with their
 * codes, paged history reads, duplicate handling on insert, search, status update and deletion.
 * Methods report their outcome as booleans. Query and search return null rather than an empty list
 * when no row matches, and the assertions rely on that.
 */
package app.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shipped database asset, read and written through WaybillDatabase. */
@RunWith(RobolectricTestRunner.class)
public class WaybillDatabaseTest {
    /**
     * JUnit builds a fresh test instance, and so a fresh database object, for every test method.
     */
    private final WaybillDatabase db = new WaybillDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void placeListsCarryTheirCodes() {
        // Labels are the visible strings, and getCodes maps each label to its code.
        DestinationList cities = db.getDomesticCities();
        assertTrue(cities.getLabels().contains("Bandung"));
        assertEquals("city-4", cities.getCodes().get("Bandung"));

        DestinationList subDistricts = db.getDomesticSubDistricts();
        assertTrue(subDistricts.getLabels().contains("Coblong, Bandung"));
        assertEquals("subdistrict-4", subDistricts.getCodes().get("Coblong, Bandung"));

        assertEquals("5", db.getInternationalOrigins().getCodes().get("Surabaya"));
        assertEquals("3", db.getInternationalDestinations().getCodes().get("Japan"));
    }

    @Test
    public void historyIsNewestFirstInPagesOfTen() throws InterruptedException {
        // The arguments are a limit and an offset, given as strings. An empty history gives null.
        assertNull(db.queryWaybills("10", "0"));
        // Twelve inserts with statuses alternating through i % 2 + 1, so the last, JP1011 at i =
        // 11, has status 2.
        for (int i = 0; i < 12; i++) {
            assertTrue(db.insertWaybill(new WaybillItem("JP" + (1000 + i), "Ani", "Budi", "JNE", i % 2 + 1)));
            // The pause keeps insert times apart so the newest-first order is well defined.
            Thread.sleep(3);
        }
        // The same number with the same courier is refused. The same number under another courier
        // is a new row, making 13 rows in all.
        assertFalse(db.insertWaybill(new WaybillItem("JP1000", "Ani", "Budi", "JNE")));
        assertTrue(db.insertWaybill(new WaybillItem("JP1000", "Ani", "Budi", "TIKI")));

        List<WaybillItem> first = db.queryWaybills("10", "0");
        assertEquals(10, first.size());
        // The newest row was inserted with no status, so it reads back as null.
        assertEquals("TIKI", first.get(0).getCourier());
        assertNull(first.get(0).getStatus());
        assertEquals("JP1011", first.get(1).getWaybillNumber());
        assertEquals(Integer.valueOf(2), first.get(1).getStatus());

        // Offset 10 of 13 rows leaves 3, with the oldest last.
        List<WaybillItem> next = db.queryWaybills("10", "10");
        assertEquals(3, next.size());
        assertEquals("JP1000", next.get(2).getWaybillNumber());
    }

    @Test
    public void searchUpdateAndDelete() {
        db.insertWaybill(new WaybillItem("AB1234", "Ani", "Budi", "JNE", 1));
        db.insertWaybill(new WaybillItem("CD5678", "Citra", "Dewi", "POS", 1));

        List<WaybillItem> found = db.searchWaybills("123");
        assertEquals(1, found.size());
        assertEquals("AB1234", found.get(0).getWaybillNumber());
        assertNull(db.searchWaybills("999"));

        // An update needs both number and courier to match. The wrong courier changes nothing and
        // returns false.
        assertTrue(db.updateStatus(2, "AB1234", "JNE"));
        assertFalse(db.updateStatus(2, "AB1234", "POS"));
        assertEquals(Integer.valueOf(2), db.searchWaybills("AB1234").get(0).getStatus());

        assertTrue(db.hasWaybillForCourier("CD5678", "POS"));
        assertTrue(db.deleteWaybill("CD5678"));
        assertFalse(db.hasWaybillForCourier("CD5678", "POS"));
        // Deleting a missing number, like clearing an already empty history below, returns false.
        assertFalse(db.deleteWaybill("CD5678"));

        assertTrue(db.deleteAll());
        assertNull(db.queryWaybills("10", "0"));
        assertFalse(db.deleteAll());
    }
}
