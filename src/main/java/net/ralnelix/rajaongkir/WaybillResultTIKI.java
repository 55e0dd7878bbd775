/*
 * Shows the tracking result for one waybill of the "tiki" courier. The launch extras either carry
 * the result as JSON or supply a number that is posted to the "waybill" endpoint through
 * RajaOngkirClient. Either way, showWaybillDetails fills fixed text views from
 * rajaongkir.result.summary and details, then builds the history and delivery status tables. The
 * waybill number and status it reads are kept in fields for the share menu action. The lifecycle
 * callbacks keep the banner ad in step with the activity and close the loading dialog.
 */
package net.ralnelix.rajaongkir;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

public class WaybillResultTIKI extends Activity {

    /**
     * Status text from delivery_status, used only when sharing; it remains "" if the response had
     * no delivery_status.
     */
    private String deliveryStatus = "";
    /**
     * Null until the Runnable posted in onCreate runs, so every lifecycle use is guarded.
     */
    private AdView adView;
    private ActionBar actionBar;
    /**
     * onPause and onDestroy dismiss it without checking for null, relying on onCreate having
     * created it.
     */
    private LoadingDialog progress;
    /**
     * Filled from the summary once a result is shown; "" before that.
     */
    private String waybillNumber = "";
    private FrameLayout adContainer;

    /**
     * Requires rajaongkir.result with "details" and "summary" objects. Any required key missing
     * throws JSONException and stops partway through. Rows are only ever added, so calling it
     * twice would list each entry twice.
     */
    private void showWaybillDetails(JSONObject response) throws JSONException {

        // Made visible before parsing, so a failure below still leaves the layout on screen.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);

        JSONObject details = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        JSONObject summary = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        ((TextView) findViewById(R.id.txtNoResiValue)).setText(summary.getString("waybill_number"));
        ((TextView) findViewById(R.id.txtTanggalKirimValue)).setText(summary.getString("waybill_date") + " " + details.getString("waybill_time"));
        ((TextView) findViewById(R.id.txtServiceValue)).setText(summary.getString("service_code"));
        ((TextView) findViewById(R.id.txtPengirimValue)).setText(summary.getString("shipper_name"));
        ((TextView) findViewById(R.id.txtPenerimaValue)).setText(summary.getString("receiver_name"));
        ((TextView) findViewById(R.id.txtAsalValue)).setText(summary.getString("origin"));
        ((TextView) findViewById(R.id.txtTujuanValue)).setText(summary.getString("destination"));
        ((TextView) findViewById(R.id.txtStatusValue)).setText(summary.getString("status"));

        // Remembered for the share action.
        waybillNumber = summary.getString("waybill_number");

        // Without an action bar nothing is set. Otherwise the title reads like "<number> (TIKI)"
        // and the subtitle is the status.
        if (actionBar != null) {
            actionBar.setTitle(summary.getString("waybill_number") + " (TIKI)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // Both a missing key and a JSON null hide the history heading and table. An empty array
        // leaves the heading with no rows.
        if (response.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {

            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);

        } else {

            JSONArray manifest = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            TableLayout riwayatPengirimanContainer = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);

            // One single-cell row per manifest entry, added in the array's order.
            for (int i = 0; i< manifest.length(); i++) {

                TableRow row = new TableRow(this);

                Drawable drawable = getResources().getDrawable(R.drawable.table_row_border);
                row.setBackgroundDrawable(drawable);
                TableRow.LayoutParams tableRowLayout = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(tableRowLayout);

                TextView txtView = new TextView(this);
                String dateAndTime = TextUtils.join(" ", new String[]{manifest.getJSONObject(i).getString("manifest_date"), manifest.getJSONObject(i).getString("manifest_time")});
                // Three lines per row: the description, then "date time", then city_name. All
                // three keys are required, and getString throws if any is missing.
                String strValue = TextUtils.join("\n", new String[]{manifest.getJSONObject(i).getString("manifest_description"), dateAndTime, manifest.getJSONObject(i).getString("city_name")});

                txtView.setText(strValue);
                txtView.setTextColor(getResources().getColor(R.color.primary_text));
                // The padding dimension is converted to pixels as a float, then truncated by the
                // int cast.
                txtView.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding));
                row.addView(txtView);

                riwayatPengirimanContainer.addView(row);

            }
        }

        // A missing or null delivery_status hides the whole delivery status section.
        if (response.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {

            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);

        } else {

            // The local name shadows the String field; "this." below writes the field.
            JSONObject deliveryStatus = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
            TableLayout statusPengirimanContainer = (TableLayout) findViewById(R.id.statusPengirimanContainer);

            TableRow row = new TableRow(this);

            Drawable drawable = getResources().getDrawable(R.drawable.table_row_border);
            row.setBackgroundDrawable(drawable);
            TableRow.LayoutParams tableRowLayout = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(tableRowLayout);

            TextView podDateTimeValue = new TextView(this);
            podDateTimeValue.setTextColor(getResources().getColor(R.color.primary_text));
            podDateTimeValue.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding));

            // The cell is left blank only if both values are null. Otherwise the present ones are
            // joined with a space.
            if (deliveryStatus.isNull("pod_date") && deliveryStatus.isNull("pod_time")) {
                podDateTimeValue.setText("");
            } else {
                // With only pod_time present, the string starts with a space that trim drops; with
                // only pod_date present, the trailing space goes instead.
                podDateTimeValue.setText(((deliveryStatus.isNull("pod_date") ? "" : deliveryStatus.getString("pod_date")) + " " + (deliveryStatus.isNull("pod_time") ? "" : deliveryStatus.getString("pod_time"))).trim());
            }
            row.addView(podDateTimeValue);

            TextView statusValue = new TextView(this);
            statusValue.setTextColor(getResources().getColor(R.color.primary_text));
            statusValue.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding));
            // "status" has no null handling here: if it is missing, getString throws and the row
            // is never added.
            statusValue.setText(deliveryStatus.getString("status"));
            // The only assignment of the field that sharing reads.
            this.deliveryStatus = deliveryStatus.getString("status");
            row.addView(statusValue);

            TextView receiverValue = new TextView(this);
            receiverValue.setTextColor(getResources().getColor(R.color.primary_text));
            receiverValue.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding));
            // An empty cell still goes in when the receiver is null, keeping three cells per row.
            if (deliveryStatus.isNull("pod_receiver")) {
                receiverValue.setText("");
            } else {
                receiverValue.setText(deliveryStatus.getString("pod_receiver"));
            }
            row.addView(receiverValue);

            // The row has three cells: date and time, then status, then receiver.
            statusPengirimanContainer.addView(row);
        }
    }

    /**
     * Returns true for the up button and passes along the share helper's result. Unknown items
     * return false so that normal menu handling continues.
     */
    private boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Outstanding requests are cancelled before finish. A response that still arrives
                // is dropped by the isFinishing checks in the callbacks.
                RajaOngkirClient.cancelAll(this, true);
                finish();
                return true;
            case R.id.action_share:
                // Sends the courier code "tiki", matching the request, with the number and status
                // saved by showWaybillDetails.
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "tiki", deliveryStatus);
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_tiki);

        // The ads SDK is set up before the posted Runnable builds the banner.
        MobileAds.initialize(getApplicationContext());
        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);

        // Building the banner is deferred to the view's message queue, so it runs after onCreate
        // returns. adView stays null until then.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultTIKI.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The ad slot borders appear only after an ad has actually loaded.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(WaybillResultTIKI.this.adView, WaybillResultTIKI.this.adContainer, WaybillResultTIKI.this);
            }
        });

        actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable drawable = new ColorDrawable(getResources().getColor(R.color.tiki_color));
            actionBar.setBackgroundDrawable(drawable);
        }

        // Portrait is locked, so rotation does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progress = new LoadingDialog(this);
        // Extras must exist and hold "dataType", or the following line throws a
        // NullPointerException.
        Bundle extras = getIntent().getExtras();

        // The result is either handed over as JSON or fetched by waybill number
        if (extras.getString("dataType").equals("json")) {

            String json = extras.getString("json");

            try {
                // No dialog here, and neither WaybillLookupTask nor UsageCounter runs on this
                // path. A malformed string is only logged.
                showWaybillDetails(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            // Each callback below dismisses the dialog before anything else reaches the screen.
            progress.show();
            // This shadows the field, which is filled only after a result is displayed.
            String waybillNumber = extras.getString("waybillNumber");

            RequestParams postData = new RequestParams();
            postData.add("waybill", waybillNumber);
            postData.add("courier", "tiki");

            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", postData, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    // A response that lands while the activity is finishing is ignored entirely.
                    if (WaybillResultTIKI.this.isFinishing()) {
                        return;
                    }

                    progress.dismiss();

                    try {
                        // A null result shows the not-found dialog. An exception from reading
                        // "rajaongkir" jumps to the outer catch and skips the usage count.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultTIKI.this);
                        } else {
                            try {
                                // Only when this succeeds does the lookup task get the full
                                // response.
                                showWaybillDetails(response);
                                new WaybillLookupTask(getBaseContext()).execute(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs both when the waybill was found and when it was not found, but
                        // never after a network failure.
                        UsageCounter.incrementUsageCount(WaybillResultTIKI.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Transport errors and error responses with a JSON body arrive here and show the
                // network error dialog.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (WaybillResultTIKI.this.isFinishing()) {
                        return;
                    }
                    progress.dismiss();
                    ErrorDialogs.showNetworkError(WaybillResultTIKI.this);
                }

                // This overload handles a non-JSON body by forwarding to the JSON overload with a
                // null body.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }
    }

    /**
     * Adds the share item handled by handleMenuItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    /**
     * The ad is released before super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // The dialog is closed so it does not outlive the activity's window.
        progress.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    /**
     * The ad pauses and the dialog closes. Nothing reopens the dialog on resume, so a request
     * still in flight finishes without a spinner.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        progress.dismiss();
        super.onPause();
    }

    /**
     * The ad resumes after super.onResume. If the posted Runnable has not run yet, adView is still
     * null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}
