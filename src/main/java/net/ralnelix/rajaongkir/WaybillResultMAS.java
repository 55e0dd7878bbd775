/*
 * Shows the tracking result for one MAS waybill. The response comes either from a JSON string in
 * the intent, or from posting the waybill number and courier code to the RajaOngkir "waybill"
 * endpoint. It shows only the action bar title, the status and a list of manifest descriptions,
 * and that list is backed by a field that an adapter wraps. The stored number and status feed the
 * share menu item, and the lifecycle methods manage the banner and loading dialog created in
 * onCreate.
 */
package net.ralnelix.rajaongkir;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.courier.BannerAdLoader;
import app.courier.ErrorDialogs;
import app.courier.LoadingDialog;
import app.courier.MasManifestAdapter;
import app.courier.ManifestNote;
import app.courier.RajaOngkirClient;
import app.courier.UsageCounter;
import app.courier.WaybillLookupTask;
import app.courier.WaybillShareHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows waybill status result for MAS.
 */
public class WaybillResultMAS extends Activity {
    private ActionBar actionBar;
    private FrameLayout adContainer;
    private AdView adView;
    private LoadingDialog loadingDialog;
    /**
     * The adapter is built over this same list, so rows appear by adding notes here and then
     * notifying the adapter; entries keep the order of the manifest array.
     */
    private List<ManifestNote> manifestItems = new ArrayList<>();
    /**
     * Summary status, passed to the share helper; empty until showResult has run.
     */
    private String status = "";
    /**
     * Taken from the response summary, not the intent, so it is empty until a result is shown.
     */
    private String waybillNumber = "";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    /**
     * Show JSON check result
     *
     * @param response JSONObject
     * @throws JSONException
     */
    private void showResult(JSONObject response) throws JSONException {
        // A missing rajaongkir, result or summary object throws before any field changes.
        JSONObject summary = response.getJSONObject("rajaongkir")
                .getJSONObject("result").getJSONObject("summary");

        // Set before the waybill number, so if reading waybill_number throws, the status is kept
        // but the number stays as it was.
        status = summary.getString("status");

        // change title and subtitle in action bar
        waybillNumber = summary.getString("waybill_number");
        if (actionBar != null) {
            actionBar.setTitle(summary.getString("waybill_number") + " (MAS)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // A missing or null manifest leaves the list empty, while the title and subtitle are still
        // set.
        if (!response.getJSONObject("rajaongkir")
                .getJSONObject("result").isNull("manifest")) {
            // get manifest array
            JSONArray manifest = response.getJSONObject("rajaongkir")
                    .getJSONObject("result").getJSONArray("manifest");

            ListView manifestList = (ListView) findViewById(R.id.manifestList);
            // Each call sets a new adapter over the shared manifestItems list.
            MasManifestAdapter adapter = new MasManifestAdapter(this, manifestItems);
            manifestList.setAdapter(adapter);

            // fill the manifest list
            for (int i = 0; i < manifest.length(); i++) {
                String description = manifest.getJSONObject(i).getString("manifest_description");
                // Only the description of each entry is kept; the other manifest fields are not
                // read.
                ManifestNote note = new ManifestNote(description);

                manifestItems.add(note);
            }

            // make sure the data from the web service is displayed
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handle Action bar menu items.
     *
     * @param item MenuItem
     * @return boolean
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                // Shares with courier code "mas" and the summary status, since this screen reads
                // no separate delivery status.
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "mas", status);
            case android.R.id.home:
                // Cancels this activity's pending requests and then closes; a response that
                // arrives afterwards is dropped by the isFinishing checks.
                RajaOngkirClient.cancelAll(WaybillResultMAS.this, true);
                finish();
                return true;
            default:
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_mas);

        // initialize the ads SDK
        MobileAds.initialize(getApplicationContext());

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // The banner is created only when this queued runnable runs, so adView may be null in
        // onPause, onResume and onDestroy.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                // Instantiate an AdView view.
                adView = new AdView(WaybillResultMAS.this);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });

                // Fetch an ad into the ad container
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultMAS.this);
            }
        });

        // Must be assigned before showResult can run in either path below, since showResult sets
        // the title through it.
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.mas_color))
            );
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        loadingDialog = new LoadingDialog(this);

        Bundle extras = getIntent().getExtras();
        // Requires extras with a dataType. The value "json" reads the result from the "json"
        // extra; anything else looks the waybill up.
        if (extras.getString("dataType").equals("json")) {
            String jsonString = extras.getString("json");

            // On this path a parse error only prints a trace, and neither the usage counter nor
            // the background task runs.
            try {
                showResult(new JSONObject(jsonString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadingDialog.show();

            String waybillNumber = extras.getString("waybillNumber");

            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            // Same endpoint as the Lion Parcel lookup, with courier code "mas".
            params.add("courier", "mas");
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            // Ignores a response that arrives after the screen began finishing,
                            // leaving the dialog and views untouched.
                            if (isFinishing()) {
                                return;
                            }

                            loadingDialog.dismiss();

                            try {
                                JSONObject rajaOngkir = response.getJSONObject("rajaongkir");

                                // A null result means the waybill was not found; the usage count
                                // below is still increased.
                                if (rajaOngkir.isNull("result")) {
                                    // show alert dialog if the result is empty
                                    ErrorDialogs.showWaybillNotFound(WaybillResultMAS.this);
                                } else {
                                    // show the result of the waybill request
                                    try {
                                        // The background task starts only if showResult completed
                                        // without throwing.
                                        showResult(response);
                                        // hand the response to a background task
                                        WaybillLookupTask task = new WaybillLookupTask(
                                                getBaseContext());
                                        task.execute(response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                UsageCounter.incrementUsageCount(WaybillResultMAS.this);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              JSONObject response) {
                            // A failure that arrives after the screen started finishing is dropped too.
                            if (isFinishing()) {
                                return;
                            }
                            loadingDialog.dismiss();

                            // show alert dialog
                            ErrorDialogs.showNetworkError(WaybillResultMAS.this);
                        }

                        // The cast to JSONObject selects that overload out of the handler's
                        // onFailure variants, so the null body is not ambiguous.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A body that is not JSON, such as an error page, is the same failure.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    }
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    protected void onPause() {
        // adView is null until the posted runnable has run.
        if (adView != null) {
            adView.pause();
        }
        // stop and dismiss the loading dialog if shown
        loadingDialog.dismiss();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // stop and dismiss the loading dialog if shown
        loadingDialog.dismiss();
        super.onDestroy();
    }
}
