/*
 * Shows the tracking result for one waybill from the courier whose code is "rcl". The data comes
 * either from a JSON string in the launching intent or from a waybill lookup posted when the
 * screen opens. Both paths end in showResult, which sets the action bar title and subtitle, fills
 * the manifest list, and stores the waybill number and status that the share menu item later
 * sends. The banner ad is built only after onCreate returns, so the lifecycle methods check adView
 * for null. The loading dialog appears only on the network path and is dismissed on reply, pause
 * or destroy.
 */
package net.ralnelix.rajaongkir;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.courier.BannerAdLoader;
import app.courier.ErrorDialogs;
import app.courier.LoadingDialog;
import app.courier.ManifestAdapter;
import app.courier.ManifestItem;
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

public class WaybillResultRCL extends Activity {
    private ActionBar actionBar;
    private LoadingDialog progress;
    /**
     * Filled only by showResult, each entry in the order of the manifest array.
     */
    private List<ManifestItem> manifestItems = new ArrayList<>();
    /**
     * Both strings stay empty until showResult has run, and the share action sends whatever they
     * hold at that moment.
     */
    private String status = "";
    private String waybillNumber = "";

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Reads rajaongkir.result.summary. getString throws JSONException for a missing key, so a
     * reply without summary, waybill_number or status stops the method here, before the list is
     * touched.
     */
    private void showResult(JSONObject json) throws JSONException {
        JSONObject summary = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");
        status = summary.getString("status");
        waybillNumber = summary.getString("waybill_number");
        if (actionBar != null) {
            // For waybill_number "123" the title becomes "123 (RCL)", with the status as the
            // subtitle.
            actionBar.setTitle(summary.getString("waybill_number") + " (RCL)");
            actionBar.setSubtitle(summary.getString("status"));
        }
        // isNull is true both for a missing manifest key and for JSON null, and either case leaves
        // the list view without an adapter.
        if (!json.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            JSONArray manifest = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            ListView listView = (ListView) findViewById(R.id.manifestList);
            // The adapter is given manifestItems before the loop fills it, and
            // notifyDataSetChanged after the loop asks the list view to redraw with the new
            // entries.
            BaseAdapter adapter = new ManifestAdapter(this, manifestItems);
            listView.setAdapter(adapter);
            for (int i = 0; i < manifest.length(); i++) {
                String code = manifest.getJSONObject(i).getString("manifest_code");
                String description = manifest.getJSONObject(i).getString("manifest_description");
                // Date and time are joined by one space, so date D and time T give "D T".
                String datetime = manifest.getJSONObject(i).getString("manifest_date") + " " + manifest.getJSONObject(i).getString("manifest_time");
                ManifestItem item = new ManifestItem(datetime, code, description);
                manifestItems.add(item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true only for the two items it handles; any other item is reported as not handled.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // cancelAll is called with this activity before finish(), and any response that
                // still arrives is dropped by the isFinishing checks in the handler.
                RajaOngkirClient.cancelAll(this, true);
                finish();
                return true;

            case R.id.action_share:
                // If no result was shown, the waybill number and status sent here are still empty.
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "rcl", status);

            default:
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_rcl);

        MobileAds.initialize(getApplicationContext());

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // The ad view is created in a posted Runnable, so it does not exist yet when onCreate
        // returns. This is why onPause, onResume and onDestroy check adView for null.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultRCL.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The borders around the ad container are made visible only once an ad has
                        // loaded.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultRCL.this);
            }
        });

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.rcl_color)));
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progress = new LoadingDialog(WaybillResultRCL.this);

        Bundle extras = getIntent().getExtras();
        String dataType = extras.getString("dataType");
        // Any dataType other than "json" takes the network branch. The "json" branch shows a
        // result that was already fetched, with no request, dialog, usage count or lookup task.
        if (dataType.equals("json")) {
            String data = extras.getString("json");
            try {
                showResult(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            progress.show();

            String waybill = extras.getString("waybillNumber");

            RequestParams params = new RequestParams();
            params.add("waybill", waybill);
            params.add("courier", "rcl");
            // Posts the waybill with courier "rcl" to the "waybill" endpoint. The callbacks run
            // after onCreate has returned.
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) {
                        return;
                    }
                    progress.dismiss();
                    ErrorDialogs.showNetworkError(WaybillResultRCL.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // When the screen is finishing, the dialog is left for onPause and onDestroy
                    // to dismiss.
                    if (isFinishing()) {
                        return;
                    }
                    progress.dismiss();
                    try {
                        // A null or absent result is treated as waybill not found. A reply without
                        // the rajaongkir object throws here and skips the usage count.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultRCL.this);
                        } else {
                            try {
                                showResult(response);
                                // The lookup task runs only if showResult completed without
                                // throwing.
                                new WaybillLookupTask(getBaseContext()).execute(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted for found and not-found replies alike, and also when showResult
                        // threw.
                        UsageCounter.incrementUsageCount(WaybillResultRCL.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Covers the case where the screen closes while the request is still pending.
        progress.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return this.handleMenuItem(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Pausing hides the loading dialog even while the request is pending, and onResume does
        // not show it again.
        progress.dismiss();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}
