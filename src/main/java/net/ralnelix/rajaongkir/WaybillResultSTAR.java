/*
 * Shows the tracking result for one STAR waybill, with the same two entry paths as the other
 * courier screens. onCreate either parses a JSON response string passed in the intent, or posts
 * the waybill number with courier "star" and waits behind a loading dialog. displayResult turns
 * the response into summary fields, a history table and a one-row delivery table. It records the
 * waybill number and delivery status for the share menu item. Unlike the SLIS screen, it has no
 * service code field, joins the shipping time onto the date, and omits the city from history rows.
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

import app.courier.BannerAdLoader;
import app.courier.ErrorDialogs;
import app.courier.WaybillLookupTask;
import app.courier.UsageCounter;
import app.courier.WaybillShareHelper;
import app.courier.LoadingDialog;
import app.courier.RajaOngkirClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaybillResultSTAR extends Activity {
    /**
     * Built in onCreate and dismissed on pause, on destroy and when the request completes either
     * way.
     */
    private LoadingDialog loadingIndicator;

    /**
     * May be null, so the title, subtitle and colour are set only when present.
     */
    private ActionBar actionBar;

    /**
     * Null until the runnable posted in onCreate creates it. The lifecycle methods skip it until
     * then.
     */
    private AdView adView;

    private FrameLayout adContainer;

    /**
     * Filled only from delivery_status in displayResult. It stays empty when that object is absent
     * or null.
     */
    private String status = "";

    /**
     * Set from the summary in displayResult. The share action sends an empty number if no result
     * was shown.
     */
    private String waybillNumber = "";

    /**
     * Handle API response, and display the results in the layout
     * @param apiResponseJson Response from waybill API
     * @throws JSONException
     */
    private void displayResult(JSONObject apiResponseJson) throws JSONException {
        // Made visible first, so a JSONException partway through leaves the fields filled so far
        // on screen.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);

        // Gather details
        JSONObject detailsJson = apiResponseJson.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");

        // Gather summary
        JSONObject resiSummaryJson = apiResponseJson.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        // Display result in layout
        TextView txtNoResiValue = (TextView) findViewById(R.id.txtNoResiValue);
        // A missing summary key throws here and stops the method, skipping all later fields and
        // both tables.
        txtNoResiValue.setText(resiSummaryJson.getString("waybill_number"));

        TextView txtTanggalKirimValue = (TextView) findViewById(R.id.txtTanggalKirimValue);
        // The time comes from details rather than the summary and follows a space, so date A and
        // time B show "A B". A missing waybill_time throws and ends displayResult here.
        txtTanggalKirimValue.setText(resiSummaryJson.getString("waybill_date") + " " + detailsJson.getString("waybill_time"));

        TextView txtWeightValue = (TextView) findViewById(R.id.txtWeightValue);
        // The weight is shown as sent, so 2.5 shows as "2.5 kg".
        txtWeightValue.setText(detailsJson.getString("weight") + " kg");

        TextView txtPengirimValue = (TextView) findViewById(R.id.txtPengirimValue);
        txtPengirimValue.setText(resiSummaryJson.getString("shipper_name"));

        TextView txtPenerimaValue = (TextView) findViewById(R.id.txtPenerimaValue);
        txtPenerimaValue.setText(resiSummaryJson.getString("receiver_name"));

        TextView txtAsalValue = (TextView) findViewById(R.id.txtAsalValue);
        txtAsalValue.setText(resiSummaryJson.getString("origin"));

        TextView txtTujuanValue = (TextView) findViewById(R.id.txtTujuanValue);
        txtTujuanValue.setText(resiSummaryJson.getString("destination"));

        TextView txtStatusValue = (TextView) findViewById(R.id.txtStatusValue);
        txtStatusValue.setText(resiSummaryJson.getString("status"));

        // Kept for the share action after this method returns.
        waybillNumber = resiSummaryJson.getString("waybill_number");

        if (actionBar != null) {
            // For waybill ABC123 the title reads "ABC123 (STAR)", and the summary status becomes
            // the subtitle.
            actionBar.setTitle(resiSummaryJson.getString("waybill_number") + " (STAR)");
            actionBar.setSubtitle(resiSummaryJson.getString("status"));
        }

        // Both an absent and a JSON-null manifest count as null here and hide the history section.
        if (apiResponseJson.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        } else {
            // Gather manifest
            JSONArray resiManifestJson = apiResponseJson.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");

            // New rows are added after any rows already in the table.
            TableLayout riwayatPengirimanContainer = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);

            // Loop through each items, and create a table row for each
            for (int i = 0; i < resiManifestJson.length(); i++) {
                // Each manifest entry gets its own row and single cell, in array order.
                TableRow tableRow = new TableRow(this);
                tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                // This cell holds two lines, the description and then the date and time, so
                // description D, date A and time B give "D" above "A B".
                TextView resiManifestDetails = new TextView(this);
                // Combine date and time
                String dateTime = TextUtils.join(" ", new String[] { resiManifestJson.getJSONObject(i).getString("manifest_date"), resiManifestJson.getJSONObject(i).getString("manifest_time") });
                // Combine manifest description and date/time
                String combined = TextUtils.join("\n", new String[] { resiManifestJson.getJSONObject(i).getString("manifest_description"), dateTime });
                resiManifestDetails.setTextColor(getResources().getColor(R.color.primary_text));
                // One dimension pads every side, truncated from float pixels to int.
                resiManifestDetails.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding));
                resiManifestDetails.setText(combined);

                // Add the cell to the row
                tableRow.addView(resiManifestDetails);

                // Add row to table
                riwayatPengirimanContainer.addView(tableRow);
            }
        }

        // With no delivery_status the status section is hidden and the status field stays empty.
        if (apiResponseJson.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        } else {
            // Gather delivery status
            JSONObject resiDeliveryStatusJson = apiResponseJson.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");

            // Exactly one row is added, with date-time, status and receiver cells.
            TableLayout statusPengirimanContainer = (TableLayout) findViewById(R.id.statusPengirimanContainer);

            // Create table row and set the style
            TableRow tableRow = new TableRow(this);
            tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
            tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            TextView deliveryStatusDate = new TextView(this);
            deliveryStatusDate.setTextColor(getResources().getColor(R.color.primary_text));
            deliveryStatusDate.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding));
            // Either proof-of-delivery part may be null alone. The trim removes the joining space,
            // so a date with a null time shows just the date.
            if (resiDeliveryStatusJson.isNull("pod_date") && resiDeliveryStatusJson.isNull("pod_time")) {
                deliveryStatusDate.setText("");
            } else {
                deliveryStatusDate.setText(((resiDeliveryStatusJson.isNull("pod_date") ? "" : resiDeliveryStatusJson.getString("pod_date")) + " " + (resiDeliveryStatusJson.isNull("pod_time") ? "" : resiDeliveryStatusJson.getString("pod_time"))).trim());
            }
            // Add the cell
            tableRow.addView(deliveryStatusDate);

            TextView deliveryStatusStatus = new TextView(this);
            deliveryStatusStatus.setTextColor(getResources().getColor(R.color.primary_text));
            deliveryStatusStatus.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding));
            deliveryStatusStatus.setText(resiDeliveryStatusJson.getString("status"));
            // The share action later sends this delivery status, not the summary status.
            status = resiDeliveryStatusJson.getString("status");
            // Add the cell
            tableRow.addView(deliveryStatusStatus);

            TextView deliveryStatusReceiver = new TextView(this);
            deliveryStatusReceiver.setTextColor(getResources().getColor(R.color.primary_text));
            deliveryStatusReceiver.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding));
            // An empty cell still fills the receiver column when pod_receiver is null.
            if (resiDeliveryStatusJson.isNull("pod_receiver")) {
                deliveryStatusReceiver.setText("");
            } else {
                deliveryStatusReceiver.setText(resiDeliveryStatusJson.getString("pod_receiver"));
            }
            // Add the cell
            tableRow.addView(deliveryStatusReceiver);

            // Add row to table
            statusPengirimanContainer.addView(tableRow);
        }
    }

    /**
     * Handle click on action items
     * @param item The menu item that was clicked
     * @return True if the event was consumed
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Pending requests are cancelled through the client before the screen finishes.
                RajaOngkirClient.cancelAll(this, true);
                finish();
                return true;
            case R.id.action_share:
                // Passes courier code "star" plus the fields set by displayResult, and returns the
                // helper's result as the consumed flag.
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "star", status);
            default:
                // Unknown items are left unconsumed.
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById in this class.
        setContentView(R.layout.activity_waybill_star);

        MobileAds.initialize(getApplicationContext());

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);

        // The runnable runs after onCreate returns, so adView is created later and starts null.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultSTAR.this);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The ad borders become visible only once an ad has loaded.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });

                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultSTAR.this);
            }
        });

        // Customize the app bar
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The app bar colour is this courier's resource colour.
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.star_color)));
        }

        // Lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loadingIndicator = new LoadingDialog(this);

        // Check the data type of results, and process accordingly
        Bundle extras = getIntent().getExtras();
        // Needs extras carrying dataType. Any value other than "json" fetches from the network
        // using the waybillNumber extra.
        if (extras.getString("dataType").equals("json")) {
            String json = extras.getString("json");

            try {
                // Parse the passed data and display in layout
                JSONObject apiResponseJson = new JSONObject(json);
                // The passed-in path does not count usage or start the lookup task. A
                // JSONException is only printed.
                displayResult(apiResponseJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Show loading indicator
            loadingIndicator.show();

            // Fetch results from waybill API
            String waybillNumber = extras.getString("waybillNumber");
            RequestParams requestParams = new RequestParams();
            requestParams.add("waybill", waybillNumber);
            // The courier code sent is fixed to "star".
            requestParams.add("courier", "star");

            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject apiResponseJson) {
                    if (isFinishing()) {
                        // Quit if the activity is finishing
                        return;
                    }

                    // The dialog closes before the result or an error dialog appears.
                    loadingIndicator.dismiss();

                    try {
                        // A missing or null result means not found. A missing rajaongkir throws
                        // into the outer catch, so no usage is counted.
                        if (apiResponseJson.getJSONObject("rajaongkir").isNull("result")) { // No results
                            ErrorDialogs.showWaybillNotFound(WaybillResultSTAR.this);
                        } else {
                            // Display the response in layout
                            try {
                                displayResult(apiResponseJson);
                                // Runs only when displayResult completed, and receives the full
                                // response object.
                                new WaybillLookupTask(getBaseContext()).execute(apiResponseJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached for found and not-found waybills, even when the display step
                        // threw.
                        UsageCounter.incrementUsageCount(WaybillResultSTAR.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) {
                        return;
                    }
                    loadingIndicator.dismiss();
                    // Every failure callback ends here, without looking at the status code or
                    // body.
                    ErrorDialogs.showNetworkError(WaybillResultSTAR.this);
                }

                // The null cast chooses the JSONObject variant of onFailure.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the share menu whose item handleMenuItem handles.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }
    /**
     * Called on destroy
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Closes any loading dialog still showing before the activity is torn down.
        loadingIndicator.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delegates entirely, so unhandled ids return false.
        return handleMenuItem(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // A pending request's dialog closes on pause, and the callbacks dismiss again later.
        loadingIndicator.dismiss();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the banner only after the posted runnable has created it.
        if (adView != null) {
            adView.resume();
        }
    }
}
