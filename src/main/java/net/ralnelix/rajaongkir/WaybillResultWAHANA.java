/*
 * Shows the tracking result for one WAHANA waybill on a portrait-locked screen with a banner ad.
 * onCreate either parses a JSON result handed over in the intent or posts a waybill lookup through
 * RajaOngkirClient, and both routes feed displayResult. displayResult sets the summary labels,
 * adds a history row per manifest entry and one delivery-status row. It also records the waybill
 * number and delivery status in fields that the share item reads. The banner is built after a
 * posted runnable, so lifecycle methods null-check it, and pause and destroy dismiss the loading
 * dialog.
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
import app.courier.LoadingDialog;
import app.courier.RajaOngkirClient;
import app.courier.UsageCounter;
import app.courier.WaybillLookupTask;
import app.courier.WaybillShareHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaybillResultWAHANA extends Activity {
    private FrameLayout adContainer;
    /**
     * Null until the posted runnable has run, which is why onResume, onPause and onDestroy check
     * it.
     */
    private AdView adView;
    private LoadingDialog loadingIndicator;
    /**
     * Both are written by displayResult and read by the share action; status comes only from
     * delivery_status, so it stays empty when that object is null.
     */
    private String waybillNumber = "", status = "";
    /**
     * Null when the activity has no action bar; every use is guarded.
     */
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_waybill_wahana);

        // Configure ads
        MobileAds.initialize(getApplicationContext());
        adContainer = findViewById(R.id.ad_view_container);
        // Posting defers creating the banner until the UI thread handles the container's queued
        // message, after onCreate has returned.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultWAHANA.this);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The borders framing the ad are revealed only after an ad loads.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });

                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultWAHANA.this);
            }
        });

        actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            ColorDrawable color = new ColorDrawable(getResources().getColor(R.color.wahana_color));

            actionBar.setBackgroundDrawable(color);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loadingIndicator = new LoadingDialog(this);

        // A dataType of "json" carries a complete response string to render directly; any other
        // value makes the screen fetch the waybillNumber extra from the network.
        Bundle extras = getIntent().getExtras();
        String type = extras.getString("dataType");

        if (type.equals("json")) {
            final String data = extras.getString("json");

            try {
                // On a parse failure the error is only logged and nothing is rendered.
                displayResult(new JSONObject(data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Shown only for the network path; success and failure both dismiss it.
            loadingIndicator.show();

            final String waybill = extras.getString("waybillNumber");
            RequestParams rp = new RequestParams();
            rp.add("waybill", waybill);
            // The courier parameter selects the WAHANA tracker for the same "waybill" endpoint.
            rp.add("courier", "wahana");

            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Once the screen is finishing, for example after Home cancelled the request,
                    // the callback returns before touching the dialog or views.
                    if (isFinishing()) {
                        return;
                    }

                    loadingIndicator.dismiss();

                    try {
                        // A null result is reported as waybill-not-found; if rajaongkir itself is
                        // missing, the outer catch runs and the usage count is skipped.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultWAHANA.this);
                        } else {
                            try {
                                // The response is saved only after it displayed without a
                                // JSONException; that exception is caught here so the usage count
                                // still increments.
                                displayResult(response);

                                WaybillLookupTask saveHandler = new WaybillLookupTask(getBaseContext());
                                saveHandler.execute(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Counts every lookup that had a rajaongkir object, found or not.
                        UsageCounter.incrementUsageCount(WaybillResultWAHANA.this);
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
                    ErrorDialogs.showNetworkError(WaybillResultWAHANA.this);
                }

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
        // The share item from this menu and the Up button are handled in handleMenuItem.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    /**
     * Requires rajaongkir.result.summary; unlike the Trawlbens screen it reads no details object,
     * sets no origin label and shows only waybill_date as the send date. A missing key throws
     * JSONException after the earlier labels were already set.
     */
    private void displayResult(JSONObject response) throws JSONException {
        // Display resi layout
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);

        JSONObject summary = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        TextView label;
        label = findViewById(R.id.txtNoResiValue);
        label.setText(summary.getString("waybill_number"));
        label = findViewById(R.id.txtTanggalKirimValue);
        label.setText(summary.getString("waybill_date"));
        label = findViewById(R.id.txtPengirimValue);
        label.setText(summary.getString("shipper_name"));
        label = findViewById(R.id.txtPenerimaValue);
        label.setText(summary.getString("receiver_name"));
        label = findViewById(R.id.txtTujuanValue);
        label.setText(summary.getString("destination"));
        label = findViewById(R.id.txtStatusValue);
        label.setText(summary.getString("status"));

        // Set action bar title
        waybillNumber = summary.getString("waybill_number");

        // Title is the waybill number plus " (WAHANA)", with the summary status as subtitle.
        if (actionBar != null) {
            actionBar.setTitle(summary.getString("waybill_number") + " (WAHANA)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // Null or absent manifest hides the history heading and table; an empty array leaves them
        // shown and empty.
        if (response.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            // Hide
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONArray manifest = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            TableLayout historyContainer = findViewById(R.id.riwayatPengirimanContainer);

            // Rows are appended without clearing, relying on displayResult running at most once
            // per onCreate.
            for (int i = 0; i < manifest.length(); i++) {
                TableRow row = new TableRow(this);
                row.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                TextView detail = new TextView(this);
                String dateTime = TextUtils.join(" ", new String[]{
                        manifest.getJSONObject(i).getString("manifest_date"),
                        manifest.getJSONObject(i).getString("manifest_time")
                });

                // One cell per entry: the description on the first line, then the date and time
                // joined by a space.
                String[] strings = new String[]{
                        manifest.getJSONObject(i).getString("manifest_description"),
                        dateTime
                };

                detail.setTextColor(getResources().getColor(R.color.primary_text));
                detail.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding)
                );
                detail.setText(TextUtils.join("\n", strings));
                row.addView(detail);
                historyContainer.addView(row);
            }
        }

        // Show delivery status
        if (response.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
            // Hide
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        } else {
            // One row is built with three cells in order: delivery date and time, status, receiver
            // name.
            JSONObject delivery = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
            TableLayout deliveryContainer = findViewById(R.id.statusPengirimanContainer);
            TableRow row = new TableRow(this);
            row.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            // Delivery date and time
            TextView date = new TextView(this);
            date.setTextColor(getResources().getColor(R.color.primary_text));
            date.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );

            // The date cell is blank only when both pod_date and pod_time are null. Otherwise the
            // present ones are joined with a space.
            if (delivery.isNull("pod_date") && delivery.isNull("pod_time")) {
                date.setText("");
            } else {
                date.setText(((delivery.isNull("pod_date") ? "" : delivery.getString("pod_date")) + " " + (delivery.isNull("pod_time") ? "" : delivery.getString("pod_time"))).trim());
            }

            row.addView(date);

            // Stored for sharing before the status cell is built; the summary status is never
            // stored in this field.
            status = delivery.getString("status");

            TextView delivery_status = new TextView(this);
            delivery_status.setTextColor(getResources().getColor(R.color.primary_text));
            delivery_status.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            delivery_status.setText(delivery.getString("status"));
            row.addView(delivery_status);

            TextView pod = new TextView(this);
            pod.setTextColor(getResources().getColor(R.color.primary_text));
            pod.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );

            // getString turns a JSON null into the text "null", so a null receiver is handled
            // first and shown as a blank cell.
            if (delivery.isNull("pod_receiver")) {
                pod.setText("");
            } else {
                pod.setText(delivery.getString("pod_receiver"));
            }

            row.addView(pod);
            deliveryContainer.addView(row);
        }
    }

    /**
     * Returns true for handled items to stop further dispatch, and false otherwise.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                // Sends the stored number and status, which are empty if no result was displayed.
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "wahana", status);
            case android.R.id.home:
                // Outstanding requests for this context are cancelled before finish; any response
                // that still arrives is dropped by the isFinishing checks.
                RajaOngkirClient.cancelAll(this, true);

                finish();

                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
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

        // Also dismissed here so the dialog never outlives the activity's window.
        loadingIndicator.dismiss();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }

        // A lookup still pending when the user comes back finishes with no indicator, since the
        // dialog is not shown again on resume.
        loadingIndicator.dismiss();

        super.onPause();
    }
}
