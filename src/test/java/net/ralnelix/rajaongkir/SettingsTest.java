/*
 * Opens SettingsActivity, waits for its SettingsFragment to be attached, and works on preferences
 * found by key. One test changes the preferred domestic couriers and checks that the domestic form
 * then requests exactly those. One drives the clear-history dialog through cancel, through
 * confirm, and through confirm after the fragment is gone. One opens the courier information list
 * and clicks entries with and without an activity to handle the link. The waybill store is written
 * and read directly through WaybillDatabase.
 */
package net.ralnelix.rajaongkir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import app.courier.SettingsFragment;
import app.courier.WaybillDatabase;
import app.courier.WaybillItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: settings decide the couriers, clear the history, and open courier information. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    /**
     * The fragment sits in android.R.id.content and is attached only after idling, so the wait
     * comes before the lookup.
     */
    private static Preference openSettingsAt(String key) throws InterruptedException {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestHost.idleUntil(() -> settings.getFragmentManager().findFragmentById(android.R.id.content) != null);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof SettingsFragment);
        return fragment.findPreference(key);
    }

    @Test
    public void chosenCouriersAreTheOnesRequested() throws Exception {
        MultiSelectListPreference domestic = (MultiSelectListPreference) openSettingsAt("preferred_couriers");
        // By default the domestic set includes jne.
        assertTrue(domestic.getValues().contains("jne"));
        // Setting the values on the preference is enough to change what the next domestic check
        // sends.
        domestic.setValues(new HashSet<>(Arrays.asList("tiki", "anteraja")));

        MainActivity activity = MainActivityTest.start(null);
        Intent results = MainActivityTest.checkDomestic(activity, "Bandung", "Surabaya", "1000");
        // Exactly the two chosen codes are requested, with none of the defaults.
        assertEquals(new HashSet<>(Arrays.asList("tiki", "anteraja")), MainActivityTest.couriersOf(results));
    }

    @Test
    public void clearHistoryAfterConfirmation() throws Exception {
        WaybillDatabase db = new WaybillDatabase(RuntimeEnvironment.getApplication());
        db.insertWaybill(new WaybillItem("TKI1000", "Ani", "Budi", "TIKI", 1));
        Preference clear = openSettingsAt("clearHistory");

        // Calls the click listener directly, which opens the confirmation dialog.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.idleFor(300);
        // Cancel leaves the inserted waybill in place. The 300 ms of idling gives any clearing
        // work time to run before the check.
        assertTrue(db.hasWaybillForCourier("TKI1000", "TIKI"));

        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String success = RuntimeEnvironment.getApplication().getString(R.string.clear_history_toast_success_message);
        assertTrue(TestHost.idleUntil(() -> success.equals(ShadowToast.getTextOfLatestToast())));
        // Once the history is cleared, queryWaybills with "10" and "0" returns null rather than an
        // empty result.
        assertNull(db.queryWaybills("10", "0"));

        // Confirmed, then the screen is left before the task runs: it reports the failure.
        List<Runnable> waiting = new ArrayList<>();
        // Every AsyncTask is now queued in waiting instead of running, which lets the test remove
        // the fragment between the confirmation and the work.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.idleUntil(() -> waiting.size() == 1));
        FragmentManager fragments = ((Activity) clear.getContext()).getFragmentManager();
        // commitNow removes the fragment synchronously, before the queued clearing runs.
        fragments.beginTransaction().remove(fragments.findFragmentById(android.R.id.content)).commitNow();
        waiting.get(0).run();
        String failed = RuntimeEnvironment.getApplication().getString(R.string.clear_history_toast_failed_message);
        assertTrue(TestHost.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void courierInformationOpensTheWebsiteOrSaysNothingCan() throws Exception {
        Intent info = openSettingsAt("expeditionInfo").getIntent();
        // The preference carries an explicit intent for ExpeditionInfoActivity.
        assertEquals(ExpeditionInfoActivity.class.getName(), info.getComponent().getClassName());
        ExpeditionInfoActivity activity = Robolectric.buildActivity(ExpeditionInfoActivity.class, info).setup().get();
        ListView list = activity.findViewById(R.id.infoList);
        // The info list holds 39 entries.
        assertEquals(39, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        // The first entry opens its website with a VIEW intent.
        assertEquals("http://www.jne.co.id", website.getDataString());

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves. The second entry's link therefore fails, and the screen shows
        // its toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(list).performItemClick(1);
        assertEquals(activity.getString(R.string.activity_not_found_message), ShadowToast.getTextOfLatestToast());
    }
}
