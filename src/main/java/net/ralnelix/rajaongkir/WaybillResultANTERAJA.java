/*
 * Shows the tracking result for an ANTERAJA waybill, either from a JSON string passed in the
 * intent or by posting a lookup to the server. onCreate defers the banner to a posted runnable,
 * styles the action bar, locks portrait and then branches on the "dataType" extra. Both branches
 * end in populateResult, which fills the summary views, builds the manifest table and the
 * delivery-status row, and stores waybillNumber and status. The share menu action reads those two
 * fields, and the lifecycle methods pause, resume or destroy the banner and dismiss the loading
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
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaybillResultANTERAJA extends Activity {

    /**
     * getActionBar returns null when the window has no action bar, so every use below is guarded.
     */
    private ActionBar actionBar;
    /**
     * Created in onCreate before any request starts; onPause and onDestroy dismiss it whichever
     * branch ran.
     */
    private LoadingDialog loader;
    /**
     * Set only from delivery_status.status, not from the summary status. When delivery_status is
     * null it stays empty, and the share action receives "".
     */
    private String status = "";
    /**
     * Holds summary.waybill_number once populateResult reaches that line; until then the share
     * action receives an empty string.
     */
    private String waybillNumber = "";
    /**
     * Null until the posted runnable in onCreate runs, which is why onPause, onResume and
     * onDestroy check it first.
     */
    private AdView adBanner;
    private FrameLayout adContainer;

    /**
     * Reads everything under rajaongkir.result and fills views in order. A missing key throws
     * JSONException midway, leaving the views already set filled and the later ones untouched. The
     * result layout is made visible before any read, so it shows even if a later read fails.
     */
    private void populateResult(JSONObject jsonObject) throws JSONException{
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
        JSONObject detailsObj = jsonObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        JSONObject summaryObj = jsonObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");
        TextView txtWaybillNumber = (TextView) findViewById(R.id.txtNoResiValue);
        txtWaybillNumber.setText(summaryObj.getString("waybill_number"));
        TextView txtWaybillDate = (TextView) findViewById(R.id.txtTanggalKirimValue);
        // The date comes from summary and the time from details; they are joined with one space.
        txtWaybillDate.setText(summaryObj.getString("waybill_date") + " " + detailsObj.getString("waybill_time"));
        TextView txtWeight = (TextView) findViewById(R.id.txtWeightValue);
        // The weight is shown as sent, so 1.5 is shown as "1.5 kg".
        txtWeight.setText(detailsObj.getString("weight") + " kg");
        TextView txtShipper = (TextView) findViewById(R.id.txtPengirimValue);
        txtShipper.setText(summaryObj.getString("shipper_name"));
        TextView txtService = (TextView) findViewById(R.id.txtServiceValue);
        txtService.setText(summaryObj.getString("service_code"));
        TextView txtReceiver = (TextView) findViewById(R.id.txtPenerimaValue);
        txtReceiver.setText(summaryObj.getString("receiver_name"));
        TextView txtOrigin = (TextView) findViewById(R.id.txtAsalValue);
        txtOrigin.setText(summaryObj.getString("origin"));
        TextView txtDestination = (TextView) findViewById(R.id.txtTujuanValue);
        txtDestination.setText(summaryObj.getString("destination"));
        TextView txtStatus = (TextView) findViewById(R.id.txtStatusValue);
        txtStatus.setText(summaryObj.getString("status"));
        // Kept for the share action, since the local waybill number in onCreate is not stored.
        waybillNumber = summaryObj.getString("waybill_number");
        if (actionBar != null) {
            actionBar.setTitle(summaryObj.getString("waybill_number") +
                    " (ANTERAJA)");
            actionBar.setSubtitle(summaryObj.getString("status"));
        }
        // isNull is true both for a missing key and for JSON null. Either case hides the history
        // header and its table.
        if (jsonObject.getJSONObject("rajaongkir").
                getJSONObject("result").isNull("manifest")) {
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).
                    setVisibility(View.GONE);
        } else {
            JSONArray manifestList = jsonObject.getJSONObject("rajaongkir").
                    getJSONObject("result").getJSONArray("manifest");
            TableLayout layoutRiwayatPengiriman = (TableLayout)
                    findViewById(R.id.riwayatPengirimanContainer);
            // Adds one bordered row per manifest entry in array order. Each row is a single
            // TextView of three lines: description, then "date time", then city.
            for (int i = 0; i < manifestList.length(); i++) {
                TableRow row = new TableRow(this);
                row.setBackgroundDrawable(getResources().
                        getDrawable(R.drawable.table_row_border));
                row.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));
                TextView rowText = new TextView(this);
                String date = TextUtils.join(" ", new String[] {
                        manifestList.getJSONObject(i).
                                getString("manifest_date"),
                        manifestList.getJSONObject(i).
                                getString("manifest_time")
                });
                // The cell order is the line order in the TextView: description first, timestamp
                // second, city last.
                String[] cellText = new String[] {
                        manifestList.getJSONObject(i).
                                getString("manifest_description"),
                        date,
                        manifestList.getJSONObject(i).getString("city_name")
                };
                rowText.setTextColor(getResources().getColor(R.color.primary_text));
                rowText.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding)
                );
                // For an entry with description "Received", date D, time T and city C, the text is
                // "Received\nD T\nC".
                rowText.setText(TextUtils.join("\n", cellText));
                row.addView(rowText);
                layoutRiwayatPengiriman.addView(row);
            }
        }
        // Hides the status header and table when delivery_status is missing or null. Otherwise it
        // adds exactly one row of three cells: proof-of-delivery timestamp, status and receiver.
        if (jsonObject.getJSONObject("rajaongkir").
                getJSONObject("result").isNull("delivery_status")) {
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).
                    setVisibility(View.GONE);
        } else {
            JSONObject deliveryStatus = jsonObject.getJSONObject("rajaongkir").
                    getJSONObject("result").getJSONObject("delivery_status");
            TableLayout layoutStatusPengiriman = (TableLayout)
                    findViewById(R.id.statusPengirimanContainer);
            TableRow row1 = new TableRow(this);
            row1.setBackgroundDrawable(getResources().
                    getDrawable(R.drawable.table_row_border));
            row1.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            TextView text11 = new TextView(this);
            text11.setTextColor(getResources().getColor(R.color.primary_text));
            text11.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            // The timestamp cell is blank only when both pod_date and pod_time are null. Otherwise
            // the present ones are joined with a space.
            if (deliveryStatus.isNull("pod_date") &&
                    deliveryStatus.isNull("pod_time")) {
                text11.setText("");
            } else {
                // trim drops the lone space left when one side is null. For example, date D with a
                // null time gives "D " and then "D".
                text11.setText(((deliveryStatus.isNull("pod_date") ? "" : deliveryStatus.getString("pod_date")) + " " +
                        (deliveryStatus.isNull("pod_time") ? "" : deliveryStatus.getString("pod_time"))).trim());
            }
            row1.addView(text11);
            TextView text12 = new TextView(this);
            text12.setTextColor(getResources().getColor(R.color.primary_text));
            text12.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            text12.setText(deliveryStatus.getString("status"));
            // The share action reads this field, so sharing carries a status only when
            // delivery_status was present.
            status = deliveryStatus.getString("status");
            row1.addView(text12);
            TextView text13 = new TextView(this);
            text13.setTextColor(getResources().getColor(R.color.primary_text));
            text13.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );

            // A null receiver gives an empty third cell so the row keeps its three columns.
            if (deliveryStatus.isNull("pod_receiver")) {
                text13.setText("");
            } else {
                text13.setText(deliveryStatus.getString("pod_receiver"));
            }
            row1.addView(text13);
            layoutStatusPengiriman.addView(row1);
        }
    }

    /**
     * Home calls RajaOngkirClient.cancelAll before finish(); any late callback is also dropped by
     * the isFinishing checks. Returning false for other items leaves them unconsumed.
     */
    private boolean handleMenuItem (MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                RajaOngkirClient.cancelAll(this, true);
                finish();
                return true;
            case R.id.action_share:
                // Passes the stored fields as they are, so they are empty if no result has been
                // shown yet.
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "anteraja", status);
            default:
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById below, or those lookups find no views.
        setContentView(R.layout.activity_waybill_anteraja);

        // Initialization is called before the banner is built in the posted runnable.
        MobileAds.initialize(getApplicationContext());

        adContainer = findViewById(R.id.ad_view_container);

        // Posting defers banner creation until the container's queued runnable runs. The rest of
        // onCreate, including the request, starts first.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adBanner = new AdView(WaybillResultANTERAJA.this);
                adBanner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The border lines around the ad appear only after an ad actually loads,
                        // so an empty slot shows no borders.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adBanner, adContainer, WaybillResultANTERAJA.this);
            }
        });

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.anteraja_color)));
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loader = new LoadingDialog(this);

        // "dataType" equal to "json" means the full response is in the "json" extra. Any other
        // value triggers a server lookup using the "waybillNumber" extra.
        final Bundle b = getIntent().getExtras();
        if (b.getString("dataType").equals("json")) {
            String jsonRawString = b.getString("json");
            try {
                this.populateResult(new JSONObject(jsonRawString));
            } catch (JSONException e) {
                // A parse or populate failure is only printed. No dialog appears, and the layout
                // stays in whatever state populateResult reached.
                e.printStackTrace();
            }

        } else {
            // Every callback dismisses this unless the activity is finishing; in that case onPause
            // and onDestroy dismiss it.
            loader.show();
            // This local shadows the field, which is set only later from the response summary.
            String waybillNumber = b.getString("waybillNumber");

            // Fetch the waybill from the server
            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            params.add("courier", "anteraja");
            // Posts to the "waybill" endpoint with the waybill number and the fixed courier code
            // "anteraja".
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            // A failure that arrives after the screen started finishing is dropped too.
                            if (isFinishing()) {
                                return;
                            }
                            // Dismissed before the error dialog so the two dialogs do not stack.
                            loader.dismiss();
                            ErrorDialogs.showNetworkError(WaybillResultANTERAJA.this);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A body that is not JSON, such as an error page, is the same failure.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject jsonObject) {
                            // Drops responses that arrive after the screen began finishing, so no
                            // views or dialogs are touched on a closing activity.
                            if (isFinishing()) {
                                return;
                            }
                            loader.dismiss();
                            try {
                                // A null result means the waybill was not found: a dialog is shown
                                // and populateResult is skipped.
                                if (jsonObject.getJSONObject("rajaongkir").isNull("result")) {
                                    ErrorDialogs.showWaybillNotFound(WaybillResultANTERAJA.this);
                                } else {
                                    try {
                                        populateResult(jsonObject);
                                        // Starts only when populateResult returns without
                                        // throwing; a JSONException there skips the task. The task
                                        // receives the full response object.
                                        WaybillLookupTask task = new WaybillLookupTask(getBaseContext());
                                        task.execute(jsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Counts both found and not-found responses. A response with no
                                // "rajaongkir" object throws before this line and is not counted.
                                UsageCounter.incrementUsageCount(WaybillResultANTERAJA.this);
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
        // Returning true makes the inflated share item appear.
        return true;
    }

    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy() {
        // The banner is destroyed before super.onDestroy, and only if the posted runnable ever
        // created it.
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
        // The loader is dismissed when leaving. If the user returns while a request is still
        // running, the loader is not shown again.
        if (adBanner != null) {
            adBanner.pause();
        }
        loader.dismiss();
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    protected void onResume() {
        // super.onResume runs first here, the reverse of onPause, where super runs last.
        super.onResume();
        if (adBanner != null) {
            adBanner.resume();
        }
    }
}
