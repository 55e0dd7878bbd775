/*
 * Shows the tracking result for one waybill as text fields and tables. The extras either carry a
 * complete response as JSON, which is rendered at once, or carry a waybill number, which is posted
 * with courier "dse" to "waybill" while a loading dialog is shown. populateResult is the single
 * rendering path for both sources. It fills the summary fields, the action bar title, one row per
 * manifest entry and one delivery-status row. It also stores waybillNumber and deliveryStatus,
 * which the share menu action later reads. A banner ad is built in a runnable queued on its
 * container, and the lifecycle methods forward pause, resume and destroy to it once it exists.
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

public class WaybillResultDSE extends Activity {

    // UI references.
    private LoadingDialog loadingDialog;
    /**
     * May be null when the theme has no action bar, so populateResult checks it before setting the
     * title.
     */
    private ActionBar actionBar;

    /**
     * Stays null until the runnable posted in onCreate has run, which is why onPause, onResume and
     * onDestroy check it first.
     */
    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Remains empty unless the response has a non-null delivery_status, and is passed to the share
     * helper as it stands.
     */
    private String deliveryStatus = "";
    /**
     * Empty until populateResult succeeds, so sharing before a result arrives passes an empty
     * number.
     */
    private String waybillNumber = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_dse);

        MobileAds.initialize(getApplicationContext());

        adContainer = findViewById(R.id.ad_view_container);
        // The runnable is queued on the container rather than run inline, so the ad view is
        // created only after onCreate has returned.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultDSE.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The borders appear only after an ad has loaded, so a failed ad leaves no
                        // empty framed box.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultDSE.this);
            }
        });

        // Set up the resi form.
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.dse_color)));
        }
        // Locking to portrait stops rotation from recreating the activity, which would run
        // onCreate again and repeat the request.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        loadingDialog = new LoadingDialog(this);

        // A dataType of "json" means the whole response is in the "json" extra; any other value
        // means it is fetched by "waybillNumber". Malformed JSON only prints a stack trace,
        // leaving the layout unfilled.
        Bundle b = getIntent().getExtras();
        if (b.getString("dataType").equals("json")) {
            String json = b.getString("json");
            try {
                populateResult(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadingDialog.show();
            String waybill = b.getString("waybillNumber");
            RequestParams params = new RequestParams();
            params.add("waybill", waybill);
            params.add("courier", "dse");

            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) return;
                    // The spinner is removed before the error dialog opens, so the two never
                    // overlap.
                    loadingDialog.dismiss();
                    ErrorDialogs.showNetworkError(WaybillResultDSE.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isFinishing()) return;

                    loadingDialog.dismiss();
                    try {
                        // A null result means the lookup found no such waybill, so a not-found
                        // dialog is shown instead of rendering.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultDSE.this);
                        } else {
                            try {
                                populateResult(response);
                                // The lookup task gets the response only after populateResult
                                // finished without throwing; an exception skips it.
                                new WaybillLookupTask(getBaseContext()).execute(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted for both found and not-found answers, but skipped when the
                        // response has no "rajaongkir" object, because getJSONObject throws first.
                        UsageCounter.incrementUsageCount(WaybillResultDSE.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Closes the loading dialog as the screen goes away, whether or not the request has
        // answered.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Leaving the screen mid-request closes the dialog, and onResume does not show it again
        // even if the response is still pending.
        loadingDialog.dismiss();
        super.onPause();
    }

    /**
     * Reads result.summary and result.details; any missing key throws JSONException, which the
     * callers catch and print, leaving the views partly filled. Table rows are appended, so a
     * second call would duplicate them.
     */
    private void populateResult(JSONObject json) throws JSONException {

        // The result layout is made visible before parsing, so a later exception still leaves the
        // fields filled so far on screen.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);

        JSONObject details = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        JSONObject summary = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        // --- headers ---
        TextView noResi = (TextView) findViewById(R.id.txtNoResiValue);
        noResi.setText(summary.getString("waybill_number"));

        TextView tanggalKirim = (TextView) findViewById(R.id.txtTanggalKirimValue);
        // The date comes from summary and the time from details, joined by one space, e.g. "d" and
        // "t" give "d t".
        tanggalKirim.setText(summary.getString("waybill_date") + " " + details.getString("waybill_time"));

        TextView pengirim = (TextView) findViewById(R.id.txtPengirimValue);
        pengirim.setText(summary.getString("shipper_name"));

        TextView penerima = (TextView) findViewById(R.id.txtPenerimaValue);
        penerima.setText(summary.getString("receiver_name"));

        TextView asal = (TextView) findViewById(R.id.txtAsalValue);
        asal.setText(summary.getString("origin"));

        TextView tujuan = (TextView) findViewById(R.id.txtTujuanValue);
        tujuan.setText(summary.getString("destination"));

        TextView status = (TextView) findViewById(R.id.txtStatusValue);
        status.setText(summary.getString("status"));

        // Kept for the share action, since the text view alone is not read back.
        waybillNumber = summary.getString("waybill_number");

        if (actionBar != null) {
            actionBar.setTitle(summary.getString("waybill_number") + " (21Express)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // A null manifest hides both the heading and the table, so no empty section is shown.
        if (json.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONArray manifestArray = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            TableLayout table = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);

            // Each entry becomes a row holding one TextView of three lines: description, date and
            // time, then city. For example, "X", "d", "t" and "C" give "X\nd t\nC".
            for (int i = 0; i < manifestArray.length(); i++) {
                TableRow tr = new TableRow(this);
                tr.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                TextView tv = new TextView(this);

                String datetime = TextUtils.join(" ", new String[]{manifestArray.getJSONObject(i).getString("manifest_date"), manifestArray.getJSONObject(i).getString("manifest_time")});
                String manifest = manifestArray.getJSONObject(i).getString("manifest_description");
                String kota = manifestArray.getJSONObject(i).getString("city_name");

                String[] arr = {manifest, datetime, kota};
                tv.setTextColor(getResources().getColor(R.color.primary_text));
                tv.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding)
                );
                tv.setText(TextUtils.join("\n", arr));
                tr.addView(tv);

                table.addView(tr);
            }
        }

        // A null delivery_status hides the section and leaves deliveryStatus empty for sharing.
        if (json.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONObject delivery = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
            TableLayout table = (TableLayout) findViewById(R.id.statusPengirimanContainer);
            // A single row is built with three cells in this order: proof-of-delivery time, status
            // and receiver.
            TableRow tr = new TableRow(this);

            tr.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            // pod_date pod_time
            TextView tv = new TextView(this);
            tv.setTextColor(getResources().getColor(R.color.primary_text));
            tv.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            // Both null gives an empty cell. If only one is null, trim drops the leftover space,
            // e.g. pod_date "d" with no pod_time gives "d " and then "d".
            if (delivery.isNull("pod_date") && delivery.isNull("pod_time")) {
                tv.setText("");
            } else {
                tv.setText(((delivery.isNull("pod_date") ? "" : delivery.getString("pod_date")) + " " + (delivery.isNull("pod_time") ? "" : delivery.getString("pod_time"))).trim());
            }
            tr.addView(tv);

            // status
            tv = new TextView(this);
            tv.setTextColor(getResources().getColor(R.color.primary_text));
            tv.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            tv.setText(delivery.getString("status"));

            // Stored for the share action; this is the only place deliveryStatus is set.
            deliveryStatus = delivery.getString("status");

            tr.addView(tv);

            // pod_receiver
            tv = new TextView(this);
            tv.setTextColor(getResources().getColor(R.color.primary_text));
            tv.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            // A null receiver still gets an empty cell, so the row keeps three columns.
            if (delivery.isNull("pod_receiver")) {
                tv.setText("");
            } else {
                tv.setText(delivery.getString("pod_receiver"));
            }
            tr.addView(tv);

            table.addView(tr);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuAction(item);
    }

    /**
     * Share passes the stored waybill number, the code "dse" and the stored status, and returns
     * the helper's result. Home calls the client's cancelAll with this activity and then finishes.
     * Any other item returns false, so it is reported as unhandled.
     */
    private boolean handleMenuAction(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            return WaybillShareHelper.shareWaybill(this, waybillNumber, "dse", deliveryStatus);
        }
        if (id == android.R.id.home) {
            // A response that still arrives after this is dropped by the isFinishing() checks in
            // the callbacks.
            RajaOngkirClient.cancelAll(this, true);
            finish();
            return true;
        }
        return false;
    }
}
