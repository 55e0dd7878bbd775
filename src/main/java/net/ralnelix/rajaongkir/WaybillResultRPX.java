/*
 * Displays the tracking result of an RPX waybill. onCreate either parses JSON handed over in the
 * intent extras or posts a waybill lookup for courier "rpx", and both paths end in populate.
 * populate fills the summary text views and the action bar title, and builds two tables row by row
 * from the manifest and delivery_status sections. It also stores the waybill number and delivery
 * status in fields that the share menu item reads later, so sharing before populate has run sends
 * empty strings. A banner ad is created after layout and is resumed, paused and destroyed along
 * with the activity.
 */
package net.ralnelix.rajaongkir;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.courier.RajaOngkirClient;
import app.courier.ErrorDialogs;
import app.courier.WaybillLookupTask;
import app.courier.UsageCounter;
import app.courier.WaybillShareHelper;
import app.courier.LoadingDialog;
import app.courier.BannerAdLoader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the tracking result of an RPX waybill, either from JSON passed in the
 * intent or by looking the waybill number up.
 */
public class WaybillResultRPX extends Activity
{

    /**
     * Status text sent by the share action. It is set only from result.delivery_status.status, so
     * it stays empty when that section is null or populate stops before reaching it.
     */
    private String deliveryStatus = "";
    /**
     * Waybill number sent by the share action; populate copies it from the summary.
     */
    private String waybillNumber = "";

    /**
     * Fills the screen from a response shaped as rajaongkir.result, with summary and details
     * objects and optional manifest and delivery_status. A missing required key throws
     * JSONException to the caller, and anything already set on screen stays as it is.
     */
    private void populate(JSONObject data) throws JSONException
    {

        // The result layout is made visible before any key is read, so a later JSONException still
        // leaves it shown with partial content.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);

        JSONObject details = data.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        // The send date comes from summary but the send time comes from details, so both objects
        // are required even for the header fields.
        JSONObject summary = data.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        ((TextView) findViewById(R.id.txtNoResiValue)).setText(summary.getString("waybill_number"));
        ((TextView) findViewById(R.id.txtTanggalKirimValue)).setText(summary.getString("waybill_date") + " " + details.getString("waybill_time"));
        ((TextView) findViewById(R.id.txtPenerimaValue)).setText(summary.getString("receiver_name"));
        ((TextView) findViewById(R.id.txtTujuanValue)).setText(summary.getString("destination"));
        ((TextView) findViewById(R.id.txtStatusValue)).setText(summary.getString("status"));
        waybillNumber = summary.getString("waybill_number");

        if (actionBar != null)
        {
            // The title is the waybill number with a courier suffix, e.g. "ABC123" gives "ABC123
            // (RPX)"; the subtitle repeats the summary status.
            actionBar.setTitle(summary.getString("waybill_number") + " (RPX)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // A null or absent manifest hides both the history heading and its table rather than
        // showing an empty table.
        if (data.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest"))
        {
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        }
        else
        {
            JSONArray manifests = data.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            TableLayout table = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);

            // Adds one single-cell row per manifest entry, in array order.
            for (int i = 0; i < manifests.length(); i++)
            {
                TableRow tableRow = new TableRow(this);
                // Each row gets the bordered background and full-width, content-height params so
                // that entries read as separate boxed lines.
                tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                tableRow.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));

                TextView col1 = new TextView(this);
                String[] row = {
                        manifests.getJSONObject(i).getString("manifest_description"),
                        manifests.getJSONObject(i).getString("manifest_date") + " " + manifests.getJSONObject(i).getString("manifest_time")
                };
                col1.setTextColor(getResources().getColor(R.color.primary_text));
                col1.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding));
                // Description on the first line, then date and time. For example, "Sorted at hub",
                // "D" and "T" give "Sorted at hub\nD T".
                col1.setText(TextUtils.join("\n", row));
                tableRow.addView(col1);

                table.addView(tableRow);
            }
        }

        // As with the manifest, a null delivery_status hides its heading and table, and
        // deliveryStatus keeps its previous value.
        if (data.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status"))
        {
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        }
        else
        {
            // delivery_status produces exactly one row with three cells: proof-of-delivery date
            // and time, status, and receiver.
            JSONObject status = data.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
            TableLayout table = (TableLayout) findViewById(R.id.statusPengirimanContainer);

            TableRow tableRow = new TableRow(this);
            tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
            tableRow.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));

            TextView col1 = new TextView(this);
            col1.setTextColor(getResources().getColor(R.color.primary_text));
            col1.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding));

            // The cell is left blank only when both values are null.
            if (status.isNull("pod_date") && status.isNull("pod_time"))
            {
                col1.setText("");
            }
            else
            {
                String[] row = {
                        status.isNull("pod_date") ? "" : status.getString("pod_date"),
                        status.isNull("pod_time") ? "" : status.getString("pod_time")
                };
                // Date and time joined by a space, e.g. "D" and "T" give "D T"; a null one is left out.
                col1.setText(TextUtils.join(" ", row).trim());
            }
            tableRow.addView(col1);

            TextView col2 = new TextView(this);
            col2.setTextColor(getResources().getColor(R.color.primary_text));
            col2.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding));
            // status is read with getString and no isNull check, so a missing status throws and
            // ends populate before this row is added.
            col2.setText(status.getString("status"));
            // The share action sends this delivery status, not the summary status.
            deliveryStatus = status.getString("status");
            tableRow.addView(col2);

            TextView col3 = new TextView(this);
            col3.setTextColor(getResources().getColor(R.color.primary_text));
            col3.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding));

            // A null receiver gives an empty third cell, so the row keeps all three columns.
            if (status.isNull("pod_receiver"))
            {
                col3.setText("");
            }
            else
            {
                col3.setText(status.getString("pod_receiver"));
            }
            tableRow.addView(col3);

            table.addView(tableRow);
        }
    }

    /**
     * Up calls RajaOngkirClient.cancelAll for this activity and then finishes it. Share passes the
     * stored number, the courier code "rpx" and deliveryStatus to WaybillShareHelper and returns
     * its result. Any other item returns false, which tells the framework the item was not
     * consumed.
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
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "rpx", deliveryStatus);
        }
        return false;
    }

    // ==================================================================================
    // BANNER ADS
    // ==================================================================================
    private FrameLayout adContainer;
    /**
     * Assigned inside the Runnable posted in onCreate, so it is null until that runs. Each
     * lifecycle method checks for null before using it.
     */
    private AdView adBanner;

    /**
     * Cached in onCreate and may be null when the window has no action bar. populate checks it
     * before setting titles.
     */
    private ActionBar actionBar;
    /**
     * Shown while a lookup is in flight. It is dismissed when a response arrives, and again on
     * pause and destroy.
     */
    private LoadingDialog loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_rpx);

        // ==================================================================================
        // BANNER ADS
        // Load the banner once the container has been laid out.
        // ==================================================================================
        MobileAds.initialize(getApplicationContext());
        adContainer = findViewById(R.id.ad_view_container);
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adBanner = new AdView(WaybillResultRPX.this);
                adBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The border views appear only once an ad has loaded, so a failed load
                        // shows no empty framed area.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adBanner, adContainer, WaybillResultRPX.this);
            }
        });

        actionBar = getActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.rpx_color)));
        }

        // Locks this screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loadingIndicator = new LoadingDialog(this);
        Bundle parameters = getIntent().getExtras();

        // "json" means the caller already holds the lookup result. Any other dataType value starts
        // a network lookup for the waybillNumber extra.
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
                // A parse or populate failure is only logged, and the screen keeps whatever
                // populate had filled before it threw.
                ex.printStackTrace();
            }
        }
        else
        {
            // Shown before the request is posted; each response handler dismisses it.
            loadingIndicator.show();

            String waybill = parameters.getString("waybillNumber");
            RequestParams arguments = new RequestParams();

            arguments.add("waybill", waybill);
            // The courier code selects RPX on the shared "waybill" endpoint; the SAP screen posts
            // "sap" to the same path.
            arguments.add("courier", "rpx");

            RajaOngkirClient.postWithVolume(
                    getApplicationContext(),
                    "waybill",
                    arguments,
                    new JsonHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject data)
                        {
                            // The response can arrive after Up has finished the activity; in that
                            // case no dialog or view is touched.
                            if (isFinishing())
                            {
                                return;
                            }

                            loadingIndicator.dismiss();

                            try
                            {
                                // A null result is treated as not found and shows a dialog instead
                                // of populating.
                                if (data.getJSONObject("rajaongkir").isNull("result"))
                                {
                                    ErrorDialogs.showWaybillNotFound(WaybillResultRPX.this);
                                }
                                else
                                {
                                    try
                                    {
                                        populate(data);

                                        // WaybillLookupTask runs only after populate succeeds, so
                                        // a response that fails to render is not passed to it.
                                        new WaybillLookupTask(getBaseContext()).execute(data);
                                    }
                                    catch (JSONException ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                                // The count goes up whenever the rajaongkir object is present,
                                // even if populate threw. Only a missing rajaongkir object skips
                                // it, through the outer catch.
                                UsageCounter.incrementUsageCount(WaybillResultRPX.this);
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
                            // The error dialog replaces the loading dialog. The error body is not
                            // read.
                            ErrorDialogs.showNetworkError(WaybillResultRPX.this);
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
        // Dismissing here keeps the loading dialog from outliving the visible screen while a
        // lookup is still pending.
        loadingIndicator.dismiss();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (adBanner != null) {
            adBanner.destroy();
        }
        // Dismissed again so the dialog is closed even on a destroy path that did not go through
        // this class's onPause.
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
