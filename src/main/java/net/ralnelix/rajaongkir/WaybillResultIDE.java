/*
 * Shows the tracking result for one waybill with the courier code "ide", in a portrait screen with
 * a banner ad. The "dataType" extra decides the source. With "json", a response held in the intent
 * is parsed and shown at once. Otherwise the "waybillNumber" extra is posted to the "waybill"
 * endpoint and shown from the success callback. populateResult fills the summary views and the
 * history and delivery tables, and stores the number and status the share item uses. The loading
 * dialog is dismissed by the callbacks, onPause and onDestroy.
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
import android.view.MenuInflater;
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

public class WaybillResultIDE extends Activity {
    private ActionBar actionBar;
    private LoadingDialog progressIndicator;
    /**
     * Both fields start empty and are set only in populateResult. Sharing before a result is
     * shown, or with no delivery_status, passes the empty strings on.
     */
    private String deliveryStatus = "", waybillNumber = "";
    /**
     * Null until the posted runnable builds it, which is why the lifecycle methods check it first.
     */
    private AdView adView;
    private FrameLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_ide);
        MobileAds.initialize(getApplicationContext());
        adContainer = findViewById(R.id.ad_view_container);
        // The posted runnable runs later on the UI thread, after onCreate returns. Until then
        // adView is null.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultIDE.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The frame lines around the ad appear only once an ad has loaded.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultIDE.this);
            }
        });
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ide_color)));
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        progressIndicator = new LoadingDialog(this);
        Bundle bundle = getIntent().getExtras();
        // Extras with a "dataType" string must be present, or this line throws
        // NullPointerException. "json" reads a response from the "json" extra. Any other value
        // requests the "waybillNumber" extra from the service.
        if (bundle.getString("dataType").equals("json")) {
            String json = bundle.getString("json");
            try {
                JSONObject result = new JSONObject(json);
                populateResult(result);
            } catch (JSONException e) {
                // A bad or incomplete JSON only prints the stack trace. Views filled before the
                // failing key stay as they are, and no dialog is shown.
                e.printStackTrace();
            }
        } else {
            // Stays up until a callback dismisses it, or until onPause or onDestroy does.
            progressIndicator.show();
            // Hides the field of the same name. The field is filled later from the response
            // summary.
            String waybillNumber = bundle.getString("waybillNumber");
            RequestParams rp = new RequestParams();
            rp.add("waybill", waybillNumber);
            // The courier code "ide" is sent with the number and reused by the share helper.
            rp.add("courier", "ide");
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", rp, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) return;
                    progressIndicator.dismiss();
                    ErrorDialogs.showNetworkError(WaybillResultIDE.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Ignored once the screen is finishing, so nothing is filled and no task
                    // starts after the user has left.
                    if (isFinishing()) return;
                    progressIndicator.dismiss();
                    try {
                        // A null "result" means the waybill was not found. A missing "rajaongkir"
                        // object throws instead, goes to the outer catch, and skips the usage
                        // count.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultIDE.this);
                        } else {
                            try {
                                populateResult(response);
                                // Starts only if populateResult did not throw. On a throw the task
                                // is skipped, but the count below still goes up.
                                new WaybillLookupTask(getBaseContext()).execute(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted for found and not-found replies alike.
                        UsageCounter.incrementUsageCount(WaybillResultIDE.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Needs rajaongkir.result with "details" and "summary"; a missing key throws JSONException.
     * The layout is shown before any field is read, so a partial fill stays visible. Table rows
     * are only ever appended, so a second call would add duplicates.
     */
    private void populateResult(JSONObject json) throws JSONException {
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
        JSONObject details = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        JSONObject summary = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");
        TextView txtNoResiValue = findViewById(R.id.txtNoResiValue);
        txtNoResiValue.setText(summary.getString("waybill_number"));
        TextView txtTanggalKirimValue = findViewById(R.id.txtTanggalKirimValue);
        // The send date and time come from two objects: waybill_date from the summary and
        // waybill_time from the details. A summary date "D" and a time "T" show as "D T".
        txtTanggalKirimValue.setText(summary.getString("waybill_date") + " " + details.getString("waybill_time"));
        TextView txtWeightValue = findViewById(R.id.txtWeightValue);
        // The weight is shown as sent, so 2.7 shows as "2.7 kg".
        txtWeightValue.setText(details.getString("weight") + " kg");
        TextView txtPengirimValue = findViewById(R.id.txtPengirimValue);
        txtPengirimValue.setText(summary.getString("shipper_name"));
        TextView txtPenerimaValue = findViewById(R.id.txtPenerimaValue);
        txtPenerimaValue.setText(summary.getString("receiver_name"));
        TextView txtAsalValue = findViewById(R.id.txtAsalValue);
        txtAsalValue.setText(summary.getString("origin"));
        TextView txtTujuanValue = findViewById(R.id.txtTujuanValue);
        txtTujuanValue.setText(summary.getString("destination"));
        TextView txtStatusValue = findViewById(R.id.txtStatusValue);
        txtStatusValue.setText(summary.getString("status"));
        // Stored for the share action from the same key the title uses.
        waybillNumber = summary.getString("waybill_number");
        if (actionBar != null) {
            // A number "ABC123" gives the title "ABC123 (IDE)", with the summary status as
            // subtitle.
            actionBar.setTitle(summary.getString("waybill_number") + " (IDE)");
            actionBar.setSubtitle(summary.getString("status"));
        }
        // Both a missing key and JSON null count as null here, and either one hides the history
        // heading and table.
        if (json.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONArray manifests = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            TableLayout container = findViewById(R.id.riwayatPengirimanContainer);
            // Each manifest entry becomes one row with a two-line cell: the description, then date
            // and time joined by a space. Unlike the "first" screen, no city line is added. A
            // missing key throws and leaves earlier rows in place.
            for (int i = 0; i < manifests.length(); i++) {
                TableRow row = new TableRow(this);
                Drawable border = getResources().getDrawable(R.drawable.table_row_border);
                row.setBackgroundDrawable(border);
                row.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, // width
                        TableRow.LayoutParams.WRAP_CONTENT  // height
                ));
                TextView tv = new TextView(this);
                String dateTime = TextUtils.join(" ", new String[]{manifests.getJSONObject(i).getString("manifest_date"),
                        manifests.getJSONObject(i).getString("manifest_time")});
                String[] contents = new String[]{
                        manifests.getJSONObject(i).getString("manifest_description"),
                        dateTime
                };
                tv.setTextColor(getResources().getColor(R.color.primary_text));
                tv.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding), // left
                        (int) getResources().getDimension(R.dimen.table_row_padding), // top
                        (int) getResources().getDimension(R.dimen.table_row_padding), // right
                        (int) getResources().getDimension(R.dimen.table_row_padding)  // bottom
                );
                tv.setText(TextUtils.join("\n", contents));
                row.addView(tv);
                container.addView(row);
            }
        }
        // Under the same null rule, the delivery table gets one row of three cells:
        // proof-of-delivery date and time, status, receiver.
        if (json.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONObject deliveryStatus = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
            TableLayout container = findViewById(R.id.statusPengirimanContainer);
            TableRow row = new TableRow(this);
            Drawable border = getResources().getDrawable(R.drawable.table_row_border);
            row.setBackgroundDrawable(border);
            row.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, // width
                    TableRow.LayoutParams.WRAP_CONTENT  // height
            ));
            TextView tv = new TextView(this);
            tv.setTextColor(getResources().getColor(R.color.primary_text));
            tv.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding), // left
                    (int) getResources().getDimension(R.dimen.table_row_padding), // top
                    (int) getResources().getDimension(R.dimen.table_row_padding), // right
                    (int) getResources().getDimension(R.dimen.table_row_padding)  // bottom
            );
            // The cell is blank only when both parts are null. If just one part is missing, it is
            // left out.
            if (deliveryStatus.isNull("pod_date") && deliveryStatus.isNull("pod_time")) {
                tv.setText("");
            } else {
                // With pod_date null, the text is "" plus " " plus the time, and trim removes the
                // leading space, so only the time is shown.
                tv.setText(((deliveryStatus.isNull("pod_date") ? "" : deliveryStatus.getString("pod_date")) + " " + (deliveryStatus.isNull("pod_time") ? "" : deliveryStatus.getString("pod_time"))).trim());
            }
            row.addView(tv);
            TextView tv2 = new TextView(this);
            tv2.setTextColor(getResources().getColor(R.color.primary_text));
            tv2.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding), // left
                    (int) getResources().getDimension(R.dimen.table_row_padding), // top
                    (int) getResources().getDimension(R.dimen.table_row_padding), // right
                    (int) getResources().getDimension(R.dimen.table_row_padding)  // bottom
            );
            tv2.setText(deliveryStatus.getString("status"));
            // The local JSONObject hides the field, so "this." stores the status text for sharing.
            this.deliveryStatus = deliveryStatus.getString("status");
            row.addView(tv2);
            TextView tv3 = new TextView(this);
            tv3.setTextColor(getResources().getColor(R.color.primary_text));
            tv3.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding), // left
                    (int) getResources().getDimension(R.dimen.table_row_padding), // top
                    (int) getResources().getDimension(R.dimen.table_row_padding), // right
                    (int) getResources().getDimension(R.dimen.table_row_padding)  // bottom
            );
            // The receiver cell is added even when empty, keeping three cells in the row.
            if (deliveryStatus.isNull("pod_receiver")) {
                tv3.setText("");
            } else {
                tv3.setText(deliveryStatus.getString("pod_receiver"));
            }
            row.addView(tv3);
            container.addView(row);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Returning true makes the share menu show.
        inflater.inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation calls RajaOngkirClient.cancelAll for this activity and then
                // finishes. Any late reply is dropped by the isFinishing checks.
                RajaOngkirClient.cancelAll(this, true);
                this.finish();
                return true;
            case R.id.action_share:
                // Uses the number and status stored by populateResult with the courier code "ide",
                // and returns the helper's result.
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "ide", deliveryStatus);
            default:
                // Returning false passes any other item to the framework.
                return false;
        }
    }

    @Override
    protected void onDestroy() {
        // adView is still null if the screen is destroyed before the posted runnable ran.
        if (adView != null) {
            adView.destroy();
        }
        // Dismissed so the dialog does not outlive the activity.
        progressIndicator.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Also dismissed on pause, and onResume does not show it again, even if the request is
        // still running.
        progressIndicator.dismiss();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The ad resumes after super.onResume, while onPause pauses it before super.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
