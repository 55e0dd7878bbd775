/*
 * Shows the tracking result for a Dakota waybill, from a JSON string in the intent or from a
 * server lookup. The request, callbacks, ad banner and lifecycle handling follow the same steps as
 * the ANTERAJA screen. Here populateResult shows only the waybill number and status in the action
 * bar and lists manifest entries through a DakotaManifestAdapter backed by manifestItems. It
 * stores the summary status and waybill number for the share action.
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
import app.courier.DakotaManifestAdapter;
import app.courier.DakotaManifestItem;
import app.courier.ErrorDialogs;
import app.courier.LoadingDialog;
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

public class WaybillResultDAKOTA extends Activity {

    private ActionBar actionBar;
    /**
     * Backing list handed to the adapter. populateResult appends to it and then notifies the
     * adapter; nothing clears it.
     */
    private List<DakotaManifestItem> manifestItems = new ArrayList<>();
    private LoadingDialog loader;
    /**
     * Taken from the summary status, so sharing carries it whenever a result was shown.
     */
    private String status = "";
    private String waybillNumber = "";
    private AdView adBanner;
    private FrameLayout adContainer;

    private boolean handleMenuItem (MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                RajaOngkirClient.cancelAll(this, true);
                finish();
                return true;
            case R.id.action_share:
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "dakota", status);
            default:
                return false;
        }
    }

    /**
     * Throws JSONException if result or summary or any read key is missing. The status and waybill
     * fields may already be set when a later read fails.
     */
    private void populateResult(JSONObject jsonObject) throws JSONException{
        JSONObject summaryObj = jsonObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");
        status = summaryObj.getString("status");
        waybillNumber = summaryObj.getString("waybill_number");
        if (actionBar != null) {
            actionBar.setTitle(summaryObj.getString("waybill_number") +
                    " (Dakota)");
            actionBar.setSubtitle(summaryObj.getString("status"));
        }
        // When the manifest is missing or null, no adapter is attached and the list view stays
        // empty.
        if (!jsonObject.getJSONObject("rajaongkir").
                getJSONObject("result").isNull("manifest")) {
            JSONArray manifestList = jsonObject.getJSONObject("rajaongkir").
                    getJSONObject("result").getJSONArray("manifest");
            ListView manifestListView = findViewById(R.id.manifestList);
            // The adapter is attached before the loop fills the list; the notify call after the
            // loop makes the list view show the new items.
            DakotaManifestAdapter adapter = new DakotaManifestAdapter(this, manifestItems);
            manifestListView.setAdapter(adapter);
            for (int i = 0; i < manifestList.length(); i++) {
                String manifestDescription = manifestList.getJSONObject(i).
                        getString("manifest_description");
                // The date and time are joined with one space, for example date D and time T give
                // "D T".
                String manifestDate = manifestList.getJSONObject(i).
                        getString("manifest_date") + " " +
                        manifestList.getJSONObject(i).getString("manifest_time");
                String manifestCity = manifestList.getJSONObject(i).
                        getString("city_name");
                // Constructor order is date, description, city, which differs from the order the
                // fields are read above.
                DakotaManifestItem item = new DakotaManifestItem(
                        manifestDate, manifestDescription, manifestCity
                );
                manifestItems.add(item);
            }
            // Called once after all entries are added rather than once per item.
            adapter.notifyDataSetChanged();
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede the findViewById calls, including the list view lookup in populateResult.
        setContentView(R.layout.activity_waybill_dakota);

        MobileAds.initialize(getApplicationContext());

        adContainer = findViewById(R.id.ad_view_container);

        // The banner is created in a posted runnable, so adBanner stays null until it runs; the
        // lifecycle methods check for that.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adBanner = new AdView(WaybillResultDAKOTA.this);
                adBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The ad borders are shown only after an ad loads.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adBanner, adContainer, WaybillResultDAKOTA.this);
            }
        });

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dakota_color)));
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loader = new LoadingDialog(this);

        final Bundle b = getIntent().getExtras();
        // "json" uses the response passed in the "json" extra; any other value fetches by the
        // "waybillNumber" extra.
        if (b.getString("dataType").equals("json")) {
            String jsonRawString = b.getString("json");
            try {
                this.populateResult(new JSONObject(jsonRawString));
            } catch (JSONException e) {
                // A parse failure is only printed, leaving the list empty and the default title.
                e.printStackTrace();
            }

        } else {
            loader.show();
            // This local shadows the field, which is filled from the response summary instead.
            String waybillNumber = b.getString("waybillNumber");

            // Fetch the waybill from the server
            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            // The courier code sent to the "waybill" endpoint is fixed to "dakota".
            params.add("courier", "dakota");
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            // A failure that arrives after the screen started finishing is dropped too.
                            if (isFinishing()) {
                                return;
                            }
                            loader.dismiss();
                            ErrorDialogs.showNetworkError(WaybillResultDAKOTA.this);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A body that is not JSON, such as an error page, is the same failure.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject jsonObject) {
                            // Late responses on a finishing activity are ignored, so the loader
                            // and views are left untouched.
                            if (isFinishing()) {
                                return;
                            }
                            loader.dismiss();
                            try {
                                // A null result shows the not-found dialog and skips
                                // populateResult; the usage count still increases below.
                                if (jsonObject.getJSONObject("rajaongkir").isNull("result")) {
                                    ErrorDialogs.showWaybillNotFound(WaybillResultDAKOTA.this);
                                } else {
                                    try {
                                        populateResult(jsonObject);
                                        // Runs only if populateResult completed without a
                                        // JSONException.
                                        WaybillLookupTask task = new WaybillLookupTask(getBaseContext());
                                        task.execute(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Counts found and not-found lookups; a response lacking
                                // "rajaongkir" is caught by the outer catch and not counted.
                                UsageCounter.incrementUsageCount(WaybillResultDAKOTA.this);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy() {
        if (adBanner != null) {
            adBanner.destroy();
        }
        loader.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.handleMenuItem(item);
    }

    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        if (adBanner != null) {
            adBanner.pause();
        }
        // The loader is dismissed when leaving; a request still in flight will not show it again
        // on return.
        loader.dismiss();
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    protected void onResume() {
        super.onResume();
        if (adBanner != null) {
            adBanner.resume();
        }
    }
}
