/*
 * Shows the tracking result for one waybill from the courier whose code is "rex". The data comes
 * either from a JSON string in the launching intent or from a waybill lookup posted when the
 * screen opens. Both paths end in showResult, which fills the fixed summary fields, adds one table
 * row per manifest entry and one row for the delivery status, and stores the waybill number and
 * delivery status that the share menu item later sends. The banner ad is built only after onCreate
 * returns, so the lifecycle methods check adView for null. The loading dialog appears only on the
 * network path and is dismissed on reply, pause or destroy.
 */
package net.ralnelix.rajaongkir;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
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

public class WaybillResultREX extends Activity {
    private ActionBar actionBar;
    private LoadingDialog progress;
    /**
     * Set only from delivery_status.status, not from the summary status, so it stays empty when
     * delivery_status is null or absent.
     */
    private String deliveryStatus = "";
    /**
     * Stays empty until showResult reaches it, and the share action sends whatever it holds.
     */
    private String waybillNumber = "";

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Any getString or getInt throws JSONException for a missing key, which stops the method there
     * and leaves the views filled so far as they are. resiLayout is made visible first, so it
     * shows even in that case.
     */
    private void showResult(JSONObject json) throws JSONException {
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);

        // details and summary are both read from rajaongkir.result, and a missing one throws
        // before any text is set.
        JSONObject details = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        JSONObject summary = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        ((TextView) findViewById(R.id.txtNoResiValue)).setText(summary.getString("waybill_number"));
        ((TextView) findViewById(R.id.txtTanggalKirimValue)).setText(summary.getString("waybill_date") + " " + details.getString("waybill_time"));
        ((TextView) findViewById(R.id.txtServiceValue)).setText(summary.getString("service_code"));
        ((TextView) findViewById(R.id.txtWeightValue)).setText(details.getInt("weight") + " gr");
        ((TextView) findViewById(R.id.txtPengirimValue)).setText(summary.getString("shipper_name"));
        ((TextView) findViewById(R.id.txtPenerimaValue)).setText(summary.getString("receiver_name"));
        ((TextView) findViewById(R.id.txtAsalValue)).setText(summary.getString("origin"));
        ((TextView) findViewById(R.id.txtTujuanValue)).setText(summary.getString("destination"));
        ((TextView) findViewById(R.id.txtStatusValue)).setText(summary.getString("status"));

        waybillNumber = summary.getString("waybill_number");
        if (actionBar != null) {
            // For waybill_number "123" the title reads "123 (REX)", with the summary status as the
            // subtitle.
            actionBar.setTitle(summary.getString("waybill_number") + " (REX)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // isNull is true both for a missing key and for JSON null. In either case the heading and
        // the table are hidden rather than left empty.
        if (json.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONArray manifest = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");

            TableLayout riwayatPengirimanContainer = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);
            for (int i = 0; i < manifest.length(); i++) {
                // Each manifest entry becomes one row with a single text cell, appended to the
                // table in array order.
                TableRow manifestRow = new TableRow(this);
                manifestRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                manifestRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                TextView manifestTextView = new TextView(this);

                String datetime = TextUtils.join(" ", new String[] {manifest.getJSONObject(i).getString("manifest_date"),
                        manifest.getJSONObject(i).getString("manifest_time")});

                // The cell holds three lines: description, then date and time, then city.
                // Description A, date D, time T and city C give "A\nD T\nC".
                String content = TextUtils.join("\n", new String[] {manifest.getJSONObject(i).getString("manifest_description"),
                        datetime, manifest.getJSONObject(i).getString("city_name")});
                manifestTextView.setTextColor(getResources().getColor(R.color.primary_text));
                // The same dimension is used for all four sides, and the cast to int truncates any
                // fraction.
                manifestTextView.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding)
                );
                manifestTextView.setText(content);

                manifestRow.addView(manifestTextView);
                riwayatPengirimanContainer.addView(manifestRow);
            }
        }

        // Uses the same null-or-absent rule as the manifest: the heading and the table are hidden.
        if (json.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONObject status = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");

            TableLayout statusPengirimanContainer = (TableLayout) findViewById(R.id.statusPengirimanContainer);
            // The delivery status becomes a single row of three cells: pod date and time, status,
            // and pod_receiver.
            TableRow tblRow = new TableRow(this);
            tblRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
            tblRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            TextView txtRow1 = new TextView(this);
            txtRow1.setTextColor(getResources().getColor(R.color.primary_text));
            txtRow1.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );

            // The cell is left blank only when both pod_date and pod_time are null. Otherwise the
            // present ones are joined with a space.
            if (status.isNull("pod_date") && status.isNull("pod_time")) {
                txtRow1.setText("");
            } else {
                // Only the parts that are present are used. A null pod_date with pod_time T gives
                // " T", which trim reduces to "T".
                txtRow1.setText(((status.isNull("pod_date") ? "" : status.getString("pod_date")) + " " + (status.isNull("pod_time") ? "" : status.getString("pod_time"))).trim());
            }
            tblRow.addView(txtRow1);

            TextView txtRow2 = new TextView(this);
            txtRow2.setTextColor(getResources().getColor(R.color.primary_text));
            txtRow2.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            txtRow2.setText(status.getString("status"));
            // This is the status the share action sends, not the summary status shown in the
            // subtitle.
            deliveryStatus = status.getString("status");
            tblRow.addView(txtRow2);

            TextView txtRow3 = new TextView(this);
            txtRow3.setTextColor(getResources().getColor(R.color.primary_text));
            txtRow3.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            // A null or missing pod_receiver leaves the third cell empty, so the row still has
            // three cells.
            if (status.isNull("pod_receiver")) {
                txtRow3.setText("");
            } else {
                txtRow3.setText(status.getString("pod_receiver"));
            }

            tblRow.addView(txtRow3);

            // The row is added only after all three cells are in place.
            statusPengirimanContainer.addView(tblRow);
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
                // When delivery_status was null, deliveryStatus is still empty here, even though
                // the subtitle shows a status.
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "rex", deliveryStatus);

            default:
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_rex);

        MobileAds.initialize(getApplicationContext());

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // The ad view is created in a posted Runnable, so it does not exist yet when onCreate
        // returns. This is why onPause, onResume and onDestroy check adView for null.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultREX.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The borders around the ad container are made visible only once an ad has
                        // loaded.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultREX.this);
            }
        });

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.rex_color)));
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progress = new LoadingDialog(WaybillResultREX.this);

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
            params.add("courier", "rex");
            // Posts the waybill with courier "rex" to the "waybill" endpoint. The callbacks run
            // after onCreate has returned.
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) {
                        return;
                    }
                    progress.dismiss();
                    ErrorDialogs.showNetworkError(WaybillResultREX.this);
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
                            ErrorDialogs.showWaybillNotFound(WaybillResultREX.this);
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
                        UsageCounter.incrementUsageCount(WaybillResultREX.this);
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
