/*
 * Shows the tracking result for a J&T waybill, using the same two sources as the other result
 * screens: JSON passed in the intent extras, or a POST with courier "jnt". showWaybill stores the
 * status and waybill number for sharing and puts them in the action bar. It also appends the
 * manifest entries to manifestItems, which JntManifestAdapter shows in a ListView. A banner ad is
 * built after the first layout pass and follows the activity through resume, pause and destroy.
 * Network callbacks dismiss the loading dialog and show either the data or an error dialog.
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
import app.courier.JntManifestItem;
import app.courier.JntManifestAdapter;
import app.courier.LoadingDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaybillResultJNT extends Activity {

    private LoadingDialog progress;
    /**
     * The adapter wraps this same list instance; showWaybill appends to it and then calls
     * notifyDataSetChanged so the ListView redraws.
     */
    private List<JntManifestItem> manifestItems = new ArrayList<JntManifestItem>();
    private String waybillNumber = "";
    /**
     * Read by the share action; it stays "" until a result is shown.
     */
    private String status = "";
    private ActionBar actionBar;
    /**
     * Null until the posted runnable in onCreate runs, so every lifecycle method checks it first.
     */
    private AdView adView;
    private FrameLayout adContainer;


    /**
     * Set text in labels.
     */
    private void showWaybill(JSONObject response) throws JSONException {
        // Only the summary object is required here; unlike the JNE screen, no label fields are
        // filled.
        JSONObject summary = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        this.status = summary.getString("status");
        this.waybillNumber = summary.getString("waybill_number");

        if (actionBar != null) {
            // For waybill "ABC123" the title reads "ABC123 (J&T)".
            actionBar.setTitle(summary.getString("waybill_number") + " (J&T)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // If the manifest is missing or JSON null, no adapter is attached and the list stays
        // empty.
        if (!response.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            JSONArray manifest = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");

            ListView manifestList = (ListView) findViewById(R.id.manifestList);
            JntManifestAdapter adapter = new JntManifestAdapter(this, manifestItems);

            // The adapter is attached before the list is filled; the notifyDataSetChanged call
            // after the loop makes the new rows visible.
            manifestList.setAdapter(adapter);
            for (int i=0; i<manifest.length(); i++) {
                String description = manifest.getJSONObject(i).getString("manifest_description");
                String datetime = manifest.getJSONObject(i).getString("manifest_date") + " " +
                        manifest.getJSONObject(i).getString("manifest_time");
                // city_name is required for every entry. If it is missing, the loop stops with a
                // JSONException, leaving earlier items in the list but skipping
                // notifyDataSetChanged.
                String cityName = manifest.getJSONObject(i).getString("city_name");
                JntManifestItem item = new JntManifestItem(datetime, description, cityName);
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
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "jnt", status);
            default:
                return false;
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_jnt);

        // Mobile Ads is initialised with the application context before the banner is requested.
        MobileAds.initialize(getApplicationContext());

        // Initialize banner ad
        adContainer = (FrameLayout)findViewById(R.id.ad_view_container);
        // Posting to the container delays ad creation until its queued message runs after layout,
        // so adView is still null when onCreate returns.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultJNT.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The ad borders stay hidden until the listener's onAdLoaded() is invoked.
                        WaybillResultJNT.this.findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        WaybillResultJNT.this.findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                // The view, its container and this activity are handed to BannerAdLoader, which
                // owns placing and loading the banner.
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultJNT.this);
            }
        });

        // Show action bar with up navigation and background colored by courier theme color
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    getResources().getColor(R.color.jnt_color)));
        }

        // lock to portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progress = new LoadingDialog(this);

        // show waybill data
        Bundle extras = getIntent().getExtras();

        // "json" means the data was fetched elsewhere and arrives as a string; any other dataType
        // starts a lookup by "waybillNumber".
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
            // The courier code "jnt" selects J&T on the same "waybill" endpoint.
            params.add("courier", "jnt");

            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) {
                        return;
                    }
                    progress.dismiss();
                    // Every failure path leads to this one network-error dialog.
                    ErrorDialogs.showNetworkError(WaybillResultJNT.this);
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
                        // jumps to the outer catch and skips the usage count.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultJNT.this);
                        } else {
                            try {
                                showWaybill(response);
                                // The full response goes to the lookup task, and only after
                                // showWaybill succeeded.
                                WaybillLookupTask lookupTask = new WaybillLookupTask(getBaseContext());
                                lookupTask.execute(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted for found and not-found replies alike.
                        UsageCounter.incrementUsageCount(WaybillResultJNT.this);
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
            // Resumed after super.onResume, once the ad view exists.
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
            // The ad view is released before the activity is torn down.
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
