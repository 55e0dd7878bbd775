/*
 * Shows the tracking result for a JTL waybill, taken from JSON in the intent extras or fetched
 * with a POST using courier "jtl". showWaybill saves the status and waybill number, shows them in
 * the action bar, and fills manifestItems with date-time and description pairs for
 * JtlManifestAdapter in a ListView. A banner ad view is created after layout and is resumed,
 * paused and destroyed with the activity. The request callbacks ignore late replies, dismiss the
 * loading dialog and show the data or an error dialog.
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
import app.courier.RajaOngkirClient;
import app.courier.ErrorDialogs;
import app.courier.WaybillLookupTask;
import app.courier.UsageCounter;
import app.courier.WaybillShareHelper;
import app.courier.JtlManifestItem;
import app.courier.JtlManifestAdapter;
import app.courier.LoadingDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaybillResultJTL extends Activity {

    private LoadingDialog progress;
    /**
     * Shared with the adapter; rows appear only after notifyDataSetChanged following the appends
     * in showWaybill.
     */
    private List<JtlManifestItem> manifestItems = new ArrayList<JtlManifestItem>();
    private String waybillNumber = "";
    /**
     * Sent by the share action; it stays "" until a result is shown.
     */
    private String status = "";
    private ActionBar actionBar;
    /**
     * Assigned only inside the posted runnable, hence the null checks in onResume, onPause and
     * onDestroy.
     */
    private AdView adView;
    private FrameLayout adContainer;


    /**
     * Set text in labels.
     */
    private void showWaybill(JSONObject response) throws JSONException {

        // Only the summary object is required; a missing summary throws before the title is set.
        JSONObject summary = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        this.status = summary.getString("status");
        this.waybillNumber = summary.getString("waybill_number");

        if (actionBar != null) {
            // For waybill "ABC123" the title reads "ABC123 (JTL)".
            actionBar.setTitle(summary.getString("waybill_number") + " (JTL)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // A missing or null manifest leaves the ListView with no adapter.
        if (!response.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            JSONArray manifest = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");

            ListView manifestList = (ListView) findViewById(R.id.manifestList);
            JtlManifestAdapter adapter = new JtlManifestAdapter(this, manifestItems);

            manifestList.setAdapter(adapter);
            // Each entry needs description, date and time. A missing key stops the loop with
            // earlier items added but the adapter not notified.
            for (int i=0; i<manifest.length(); i++) {
                String description = manifest.getJSONObject(i).getString("manifest_description");
                // The date and time are joined with one space, e.g. "D" and "T" give "D T"; no
                // city is read on this screen.
                String datetime = manifest.getJSONObject(i).getString("manifest_date") + " " +
                        manifest.getJSONObject(i).getString("manifest_time");
                JtlManifestItem item = new JtlManifestItem(datetime, description);
                manifestItems.add(item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private boolean handleOptionsItem(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                RajaOngkirClient.cancelAll(this, true);
                finish();
                return true;
            case R.id.action_share:
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "jtl", status);
            default:
                return false;
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_jtl);

        // Mobile Ads is initialised before the banner is built.
        MobileAds.initialize(getApplicationContext());

        // Initialize banner ad
        adContainer = (FrameLayout)findViewById(R.id.ad_view_container);
        // Creation waits until the container's posted message runs after layout; until then adView
        // is null.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultJTL.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The ad borders stay hidden until the listener's onAdLoaded() is invoked.
                        WaybillResultJTL.this.findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        WaybillResultJTL.this.findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                // The view, the container and this activity are passed to BannerAdLoader for
                // placement and loading.
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultJTL.this);
            }
        });

        // Show action bar with up navigation and background colored by courier theme color
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    getResources().getColor(R.color.jtl_color)));
        }

        // lock to portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progress = new LoadingDialog(this);

        // show waybill data
        Bundle extras = getIntent().getExtras();

        // "json" uses the prefetched string under "json"; any other dataType triggers a lookup by
        // "waybillNumber".
        if (extras.getString("dataType").equals("json")) {
            String jsonData = extras.getString("json");
            try {
                showWaybill(new JSONObject(jsonData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            progress.show();
            String waybillNumber = extras.getString("waybillNumber");

            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            // The courier code "jtl" selects this courier on the shared "waybill" endpoint.
            params.add("courier", "jtl");

            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) {
                        return;
                    }
                    progress.dismiss();
                    // All failures show the same network-error dialog.
                    ErrorDialogs.showNetworkError(WaybillResultJTL.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // in case the activity is dismissed before callback fired
                    if (isFinishing()) {
                        return;
                    }

                    progress.dismiss();

                    try {
                        // A null result shows the not-found dialog; a missing "rajaongkir" object
                        // falls to the outer catch without counting usage.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultJTL.this);
                        } else {
                            try {
                                showWaybill(response);
                                WaybillLookupTask lookupTask = new WaybillLookupTask(getBaseContext());
                                // The lookup task runs only after showWaybill returned without an
                                // exception.
                                lookupTask.execute(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted whether or not the waybill was found.
                        UsageCounter.incrementUsageCount(WaybillResultJTL.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            // The ad is paused and the dialog dismissed before super.onPause.
            adView.pause();
        }
        progress.dismiss();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // The ad view is released before super.onDestroy.
            adView.destroy();
        }
        progress.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // delegate handling to shared method
        return handleOptionsItem(item);
    }
}
