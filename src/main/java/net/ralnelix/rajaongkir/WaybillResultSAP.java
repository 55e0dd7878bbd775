/*
 * Displays the tracking result of a SAP waybill, built from JSON in the intent extras or from a
 * lookup posted for courier "sap". populate copies the summary status and waybill number into
 * fields read by the share item and sets the action bar title. It then turns each manifest element
 * into a ManifestEntry in a list shown through SapManifestAdapter. A banner ad is built after
 * layout and is paused, resumed and destroyed with the activity, and a loading dialog covers the
 * lookup.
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

import app.courier.RajaOngkirClient;
import app.courier.ErrorDialogs;
import app.courier.ManifestEntry;
import app.courier.SapManifestAdapter;
import app.courier.WaybillLookupTask;
import app.courier.UsageCounter;
import app.courier.WaybillShareHelper;
import app.courier.LoadingDialog;
import app.courier.BannerAdLoader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the tracking result of a SAP waybill, either from JSON passed in the
 * intent or by looking the waybill number up.
 */
public class WaybillResultSAP extends Activity
{

    /**
     * Backing list for the manifest adapter. populate appends one entry per manifest element and
     * never clears the list.
     */
    private List<ManifestEntry> manifestItems = new ArrayList<ManifestEntry>();
    /**
     * Summary status, used as the action bar subtitle and sent by the share action.
     */
    private String status = "";
    private String waybillNumber = "";

    /**
     * Reads only summary and manifest, not details or delivery_status. A missing required key
     * throws JSONException to the caller.
     */
    private void populate(JSONObject data) throws JSONException
    {

        JSONObject summary = data.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");
        // Both share fields are stored before any manifest parsing, so the share action has them
        // even if a manifest entry later throws.
        status = summary.getString("status");
        waybillNumber = summary.getString("waybill_number");

        if (actionBar != null)
        {
            // For example, "ABC123" gives the title "ABC123 (SAP)".
            actionBar.setTitle(summary.getString("waybill_number") + " (SAP)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // A null or absent manifest leaves the list view with no adapter and no rows.
        if (!data.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest"))
        {
            JSONArray manifests = data.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");

            ListView manifestListView = (ListView) findViewById(R.id.manifestList);

            // The adapter is attached before entries are added. The single notifyDataSetChanged
            // after the loop then refreshes the list once for all of them.
            SapManifestAdapter adapter = new SapManifestAdapter(
                    WaybillResultSAP.this,
                    manifestItems);

            manifestListView.setAdapter(adapter);

            for (int i =0; i<manifests.length(); i++)
            {
                // Every entry needs all four keys. A missing key throws and stops the loop
                // partway, after earlier entries are already in the list.
                String manifestString = manifests.getJSONObject(i).getString("manifest_description");
                String dateTimeString = manifests.getJSONObject(i).getString("manifest_date") + " " + manifests.getJSONObject(i).getString("manifest_time");
                String cityString = manifests.getJSONObject(i).getString("city_name");
                String codeString = manifests.getJSONObject(i).getString("manifest_code");

                // Argument order is "date time", description, city, code, which differs
                // from the order the keys are read in.
                ManifestEntry entry = new ManifestEntry(dateTimeString, manifestString, cityString, codeString);
                manifestItems.add(entry);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Up calls RajaOngkirClient.cancelAll and finishes the activity. Share sends the number,
     * courier code "sap" and the summary status. Unrecognised items return false.
     */
    private boolean handleMenuItem(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                RajaOngkirClient.cancelAll(this, true);
                finish();
                return true;
            case R.id.action_share:
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "sap", status);
        }
        return false;
    }

    // ==================================================================================
    // BANNER ADS
    // ==================================================================================
    private FrameLayout adContainer;
    /**
     * Stays null until the posted Runnable creates it, which is why every lifecycle method checks
     * it.
     */
    private AdView adBanner;

    /**
     * May be null; populate and onCreate both check it before use.
     */
    private ActionBar actionBar;
    private LoadingDialog loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_sap);

        // ==================================================================================
        // BANNER ADS
        // Load the banner once the container has been laid out.
        // ==================================================================================
        MobileAds.initialize(getApplicationContext());
        adContainer = findViewById(R.id.ad_view_container);
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adBanner = new AdView(WaybillResultSAP.this);
                adBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adBanner, adContainer, WaybillResultSAP.this);
            }
        });

        actionBar = getActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar takes the SAP brand colour from resources.
            actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.sap_color)));
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loadingIndicator = new LoadingDialog(this);
        Bundle parameters = getIntent().getExtras();

        // "json" means the result came with the intent. Any other dataType value looks up the
        // waybillNumber extra.
        if (parameters.getString("dataType").equals("json"))
        {
            try
            {
                String json = parameters.getString("json");
                JSONObject data = new JSONObject(json);
                populate(data);
            }
            catch (JSONException ex)
            {
                // A parse or populate failure is only logged, and the list keeps any entries added
                // before it.
                ex.printStackTrace();
            }
        }
        else
        {
            loadingIndicator.show();

            String waybill = parameters.getString("waybillNumber");
            RequestParams arguments = new RequestParams();

            arguments.add("waybill", waybill);
            // Same "waybill" endpoint as the RPX screen, with courier code "sap".
            arguments.add("courier", "sap");

            RajaOngkirClient.postWithVolume(
                    getApplicationContext(),
                    "waybill",
                    arguments,
                    new JsonHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject data)
                        {
                            // Skips all UI work when the response lands after the activity began
                            // finishing.
                            if (isFinishing())
                            {
                                return;
                            }

                            loadingIndicator.dismiss();

                            try
                            {
                                // A null result counts as not found and shows a dialog instead of
                                // populating.
                                if (data.getJSONObject("rajaongkir").isNull("result"))
                                {
                                    ErrorDialogs.showWaybillNotFound(WaybillResultSAP.this);
                                }
                                else
                                {
                                    try
                                    {
                                        populate(data);

                                        // Runs only after populate succeeds.
                                        new WaybillLookupTask(getBaseContext()).execute(data);
                                    }
                                    catch (JSONException ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                                // Counted whenever the rajaongkir object exists, even if populate
                                // threw.
                                UsageCounter.incrementUsageCount(WaybillResultSAP.this);
                            }
                            catch (JSONException ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error)
                        {
                            // A failure that arrives after the screen started finishing is dropped too.
                            if (isFinishing())
                            {
                                return;
                            }
                            loadingIndicator.dismiss();
                            // Replaces the loading dialog with a network error; the error body is
                            // ignored.
                            ErrorDialogs.showNetworkError(WaybillResultSAP.this);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                        {
                            // A body that is not JSON, such as an error page, is the same failure.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    }
            );
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (adBanner != null) {
            adBanner.resume();
        }
    }

    @Override
    protected void onPause()
    {
        if (adBanner != null) {
            adBanner.pause();
        }
        // Prevents the loading dialog from staying up once the screen is no longer in front.
        loadingIndicator.dismiss();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (adBanner != null) {
            adBanner.destroy();
        }
        loadingIndicator.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the share menu; returning true makes it displayed.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return handleMenuItem(item);
    }
}
