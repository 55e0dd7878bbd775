/*
 * Drives every courier's result screen end to end. The factory turns each courier code into an
 * intent, the named activity class is loaded by reflection and started with Robolectric, and its
 * visible text is collected from the view tree. One test feeds a stored shipment as a ready answer
 * and checks the number, status and weight, and that no value field or table is empty. The other
 * makes every request fail and checks that the network error alert appears and the loader is gone.
 * It also checks that nothing appears for a screen left before its answer came.
 */
package app.courier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import net.ralnelix.rajaongkir.R;
import net.ralnelix.rajaongkir.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WaybillScreensTest {
    /**
     * One code per courier screen. A code with no entry in the stored shipments makes the first
     * test fail at getJSONObject.
     */
    static final String[] COURIERS = ("alfa anteraja dakota dse exaq first ide idl jet jne jnt jtl lion mas ncs ninja nss pcp pop "
            + "pos rcl rex rpx sap sentral siap sicepat slis star tiki trawlbens wahana zataka zona").split(" ");

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    /** Every text the screen shows, its action bar's title and subtitle first. */
    static String shownText(Activity activity) {
        // Title and subtitle are read first because they belong to the action bar, outside the
        // content view walked below.
        StringBuilder shown = new StringBuilder();
        shown.append(activity.getActionBar().getTitle()).append('\n').append(activity.getActionBar().getSubtitle()).append('\n');
        collect(activity.findViewById(android.R.id.content), shown);
        return shown.toString();
    }

    private static void collect(View view, StringBuilder shown) {
        // Hidden and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            shown.append(((TextView) view).getText()).append('\n');
        }
        // Rows are built straight from the adapter, without a recycled view, so every item counts,
        // not only rows the list has laid out.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), shown);
            }
        } else if (view instanceof ViewGroup) {
            // Reached only for groups that are not lists. A ListView is also a ViewGroup, and the
            // else keeps its laid-out rows from being read a second time.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }

    /** Each value field is filled and each shown table or list has rows. */
    private static void assertFilled(String courier, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id get an empty name, which never ends with Value, so only named value
        // fields are checked.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView && name.endsWith("Value")) {
            assertTrue(courier + " " + name, ((TextView) view).getText().length() > 0);
        }
        // A table or list only needs at least one row, and its children are not walked further.
        if (view instanceof TableLayout) {
            assertTrue(courier + " " + name, ((TableLayout) view).getChildCount() > 0);
        } else if (view instanceof ListView) {
            assertTrue(courier + " " + name, ((ListView) view).getAdapter().getCount() > 0);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertFilled(courier, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyCourierScreenShowsItsStoredShipment() throws Exception {
        JSONObject shipments = TestHost.storedShipments();
        for (String courier : COURIERS) {
            JSONObject byNumber = shipments.getJSONObject(courier);
            // Takes whichever stored waybill number the key iterator yields first.
            String number = byNumber.keys().next();
            JSONObject shipment = byNumber.getJSONObject(number);
            // Wraps the shipment in a rajaongkir object with status code 200 and the shipment as
            // its result. This is the envelope the screen is given to parse.
            JSONObject answer = new JSONObject().put("rajaongkir", new JSONObject()
                    .put("status", new JSONObject().put("code", 200).put("description", "OK"))
                    .put("result", shipment));

            Bundle extras = new Bundle();
            // With the json data type the answer travels in the extras. The second test uses the
            // waybillNumber type instead, so the screen has only a number.
            extras.putString("dataType", "json");
            extras.putString("json", answer.toString());
            Intent intent = WaybillIntentFactory.createWaybillIntent(RuntimeEnvironment.getApplication(), extras, courier);
            // The factory picks the screen class, and loading it by name lets one loop start any
            // courier's activity.
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();

            String shown = shownText(activity);
            assertTrue(courier + " shows " + number + " in\n" + shown, shown.contains(number));
            String status = shipment.getJSONObject("summary").getString("status");
            assertTrue(courier + " shows " + status + " in\n" + shown, shown.contains(status));
            // Screens without a weight field return null here and skip the weight check.
            TextView weightShown = activity.findViewById(R.id.txtWeightValue);
            if (weightShown != null) {
                String weight = shipment.getJSONObject("details").getString("weight");
                assertTrue(courier + " weight " + weightShown.getText(), weightShown.getText().toString().contains(weight));
            }
            assertFilled(courier, activity.findViewById(android.R.id.content));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyCourierScreenReportsAFailedLookupOnlyWhileOpen() throws Exception {
        // Every request after this is answered with status 502 and an HTML body instead of JSON.
        TestHost.answerEvery(502, "<html><body>Bad Gateway</body></html>");
        String networkError = RuntimeEnvironment.getApplication().getString(R.string.network_error_message);
        for (String courier : COURIERS) {
            Bundle extras = new Bundle();
            extras.putString("dataType", "waybillNumber");
            extras.putString("waybillNumber", "AB123");
            Intent intent = WaybillIntentFactory.createWaybillIntent(RuntimeEnvironment.getApplication(), extras, courier);
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());

            // The alert from before the start is passed to the wait so that a new alert can be
            // told apart from one a previous courier left behind.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            assertEquals(courier, networkError, TestHost.awaitAlertMessage(before));
            // No progress dialog owned by this activity may still be showing once the error is up.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(courier + " loader", dialog.getOwnerActivity() == activity && dialog instanceof ProgressDialog && dialog.isShowing());
            }

            // Left with back before the answer comes: nothing is shown for a screen that is gone.
            int answered = TestHost.answered.get();
            // A second instance is started and backed out of at once, so its request is still
            // pending when it closes.
            Robolectric.buildActivity(screen, intent).setup().get().onBackPressed();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Waits until at least one more request has been answered, then idles a little longer
            // so any late callback has had a chance to run.
            assertTrue(TestHost.idleUntil(() -> TestHost.answered.get() > answered));
            TestHost.idleFor(100);
            // Compared by identity, because any new alert, even one with the same text, would be a
            // different object.
            assertSame(courier, latest, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
