/*
 * Checks the adapter's filter on case, word starts and empty input. Each filter is run to
 * completion on the Robolectric main looper before the adapter's count and items are read.
 */
package app.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutocompleteAdapterTest {

    /**
     * Filtering runs on a worker thread and publishes on the main looper. The helper therefore
     * alternates 10 ms sleeps with idling the looper, for up to 500 rounds, and fails if the
     * listener never ran.
     */
    private void filter(AutocompleteAdapter<String> adapter, String text) throws InterruptedException {
        boolean[] done = new boolean[1];
        adapter.getFilter().filter(text, count -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done[0]);
    }

    @Test
    public void matchesPrefixOrAnyWordIgnoringCaseAndEmptyRestoresAll() throws InterruptedException {
        AutocompleteAdapter<String> adapter = new AutocompleteAdapter<>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_dropdown_item_1line,
                new String[] { "Jakarta Pusat", "Kebayoran Baru, Jakarta Selatan", "Bandung", "Gambir, Jakarta Pusat" });

        // JAK starts two entries' texts or words and one more word, with case ignored: 3 matches.
        // Source order is kept, so the first entry comes first.
        filter(adapter, "JAK");
        assertEquals(3, adapter.getCount());
        assertEquals("Jakarta Pusat", adapter.getItem(0));

        // Starts the word Baru but runs past it, and is not a prefix of the whole text, so nothing
        // matches.
        filter(adapter, "baru, j");
        assertEquals(0, adapter.getCount());

        // A prefix of the whole text still matches even though it spans a space.
        filter(adapter, "kebayoran baru");
        assertEquals(1, adapter.getCount());

        filter(adapter, "");
        assertEquals(4, adapter.getCount());
    }
}
