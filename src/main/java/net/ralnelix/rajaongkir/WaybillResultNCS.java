/*
 * Shows the tracking result for one waybill of the courier code "ncs". The data comes either as
 * JSON passed in the intent extras or from a "waybill" request posted with that courier code. Both
 * paths end in displayResult, which fills the summary text views, builds one row per manifest
 * entry and one delivery-status row, and records the waybill number and delivery status that the
 * share menu item later sends. A banner ad is built in a posted Runnable, so adView stays null
 * until that runs and each lifecycle method checks it first.
 */
package net.ralnelix.rajaongkir;

import android.annotation.SuppressLint;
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

public class WaybillResultNCS extends Activity {

    /**
     * Created inside the Runnable posted in onCreate, so it is null until that runs; onPause,
     * onResume and onDestroy skip it while it is null.
     */
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * Cached from getActionBar in onCreate and may be null; displayResult sets the title and
     * subtitle only when it is not null.
     */
    private ActionBar actionBar;
    /**
     * Created in onCreate before either data path but shown only on the request path; it is
     * dismissed on any server answer, on pause and on destroy.
     */
    private LoadingDialog loadingDialog;
    /**
     * Filled only from delivery_status.status in displayResult; when delivery_status is null or
     * missing it stays empty and the share action sends the empty string.
     */
    private String deliveryStatus = "";
    /**
     * Set only by displayResult, so a share before a result has been shown sends the empty string.
     */
    private String waybillNumber = "";

    /**
     * Reads rajaongkir.result from a full response object, which has the same shape on the extras
     * path and on the request path, and writes straight into the views of activity_waybill_ncs.
     */
    private void displayResult(JSONObject json) throws JSONException {
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
        // Every key read from details and summary is required, and a missing one throws
        // JSONException. The fields set before it stay filled and resiLayout stays visible. Weight
        // is shown as sent, so a value of 2.7 shows as "2.7 kg".
        JSONObject details = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        JSONObject summary = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        ((TextView) findViewById(R.id.txtNoResiValue)).setText(summary.getString("waybill_number"));
        ((TextView) findViewById(R.id.txtTanggalKirimValue))
                .setText(summary.getString("waybill_date") + " " + details.getString("waybill_time"));
        ((TextView) findViewById(R.id.txtWeightValue)).setText(details.getString("weight") + " kg");
        ((TextView) findViewById(R.id.txtPengirimValue)).setText(summary.getString("shipper_name"));
        ((TextView) findViewById(R.id.txtPenerimaValue)).setText(summary.getString("receiver_name"));
        ((TextView) findViewById(R.id.txtAsalValue)).setText(summary.getString("origin"));
        ((TextView) findViewById(R.id.txtTujuanValue)).setText(summary.getString("destination"));
        ((TextView) findViewById(R.id.txtStatusValue)).setText(summary.getString("status"));
        // Kept in the field for handleMenuItem; the local of the same name in onCreate never sets
        // this field.
        waybillNumber = summary.getString("waybill_number");
        if (actionBar != null) {
            actionBar.setTitle(summary.getString("waybill_number") + " (NCS)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        TableRow tableRow;
        TextView textView;
        // isNull is true both for a missing key and for a JSON null, so either case hides the
        // history heading and its table instead of throwing.
        if (json.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONArray riwayat = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            TableLayout tableLayout = findViewById(R.id.riwayatPengirimanContainer);
            // Each manifest entry becomes its own row with a single cell. An empty array adds no
            // rows but leaves the heading visible, and new rows are appended after whatever the
            // table already holds.
            for (int i = 0; i < riwayat.length(); i++) {
                tableRow = new TableRow(this);
                tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                tableRow.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));

                textView = new TextView(this);
                // The two-element array joined with a space gives "date time"; the trailing comma
                // in the initializer adds no third element.
                String manifestDeliveryTime = TextUtils.join(" ", new String[]{
                        riwayat.getJSONObject(i).getString("manifest_date"),
                        riwayat.getJSONObject(i).getString("manifest_time"),
                });
                // Joined with newlines below, so the cell shows three lines: description, then
                // date and time, then city name. A missing key throws JSONException and stops the
                // loop, and the rows already added stay in the table.
                String[] manifestComponents = {
                        riwayat.getJSONObject(i).getString("manifest_description"),
                        manifestDeliveryTime,
                        riwayat.getJSONObject(i).getString("city_name")
                };
                textView.setTextColor(getResources().getColor(R.color.primary_text));
                textView.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding)
                );
                textView.setText(TextUtils.join("\n", manifestComponents));
                tableRow.addView(textView);

                tableLayout.addView(tableRow);
            }
        }

        // Unlike the manifest, delivery_status yields exactly one row with three cells in this
        // order: proof-of-delivery date and time, status, receiver.
        if (json.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONObject status = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
            TableLayout tableLayout = findViewById(R.id.statusPengirimanContainer);
            tableRow = new TableRow(this);
            tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
            tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            textView = new TextView(this);
            textView.setTextColor(getResources().getColor(R.color.primary_text));
            textView.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            // The cell is blank only when both date and time are null. If either is present, the
            // present ones are joined with a space.
            if (status.isNull("pod_date") && status.isNull("pod_time")) {
                textView.setText("");
            } else {
                // Example: pod_date "D" with a null pod_time builds "D " and trim leaves "D"; a
                // null pod_date with pod_time "T" builds " T" and gives "T".
                textView.setText(((status.isNull("pod_date") ? "" : status.getString("pod_date")) + " " + (status.isNull("pod_time") ? "" : status.getString("pod_time"))).trim());
            }
            tableRow.addView(textView);

            textView = new TextView(this);
            textView.setTextColor(getResources().getColor(R.color.primary_text));
            textView.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            textView.setText(status.getString("status"));
            // Saved for the share action. A missing status key throws here, after the first cell
            // was added to the row but before the row reaches the table.
            deliveryStatus = status.getString("status");
            tableRow.addView(textView);

            textView = new TextView(this);
            textView.setTextColor(getResources().getColor(R.color.primary_text));
            textView.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            // A null or missing receiver leaves the third cell blank, so the row still has three
            // columns.
            if (status.isNull("pod_receiver")) {
                textView.setText("");
            } else {
                textView.setText(status.getString("pod_receiver"));
            }
            tableRow.addView(textView);

            tableLayout.addView(tableRow);
        }
    }

    /**
     * Returns true for the two items it handles and false for any other, so the framework's
     * default handling runs for those.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen instead of opening a parent
            // activity.
            case android.R.id.home:
                RajaOngkirClient.cancelAll(this, true);
                finish();
                return true;
            case R.id.action_share:
                // Passes the courier code "ncs" together with the two fields that displayResult
                // filled.
                return WaybillShareHelper.shareWaybill(this,
                    waybillNumber, "ncs", deliveryStatus);
            default:
                return false;
        }
    }

    /**
     * The lint suppression covers the fixed portrait orientation requested below.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_ncs);

        MobileAds.initialize(getApplicationContext());
        adContainer = findViewById(R.id.ad_view_container);
        // post runs the Runnable on a later turn of the UI thread's queue, after setContentView
        // has returned and the container is in the view hierarchy.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultNCS.this);
                adView.setAdListener(new AdListener() {
                    // shows the borders around the banner once it is in place
                    @Override
                    public void onAdLoaded() {
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultNCS.this);
            }
        });

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ncs_color)));
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Created on both paths because onPause and onDestroy dismiss it without a null check.
        loadingDialog = new LoadingDialog(this);

        Bundle extras = getIntent().getExtras();
        // With dataType "json" the caller already holds a response, and it is rendered at once
        // with no request, no loading dialog, no lookup task and no usage count. Any other value
        // leads to a network lookup. A parse error here is only logged, and the layout keeps
        // whatever was filled before it.
        if (extras.getString("dataType").equals("json")) {
            String json = extras.getString("json");
            try {
                displayResult(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadingDialog.show();
            // A local that shadows the field and is used only as the request parameter.
            String waybillNumber = extras.getString("waybillNumber");
            final RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            params.add("courier", "ncs");
            // The answer arrives through the handler below, and both onFailure overloads end in
            // the same network-error dialog.
            RajaOngkirClient.postWithVolume(
                getApplicationContext(),
                "waybill",
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // A failure that arrives after the screen started finishing is dropped too.
                        if (isFinishing()) return;
                        loadingDialog.dismiss();
                        ErrorDialogs.showNetworkError(WaybillResultNCS.this);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A body that is not JSON, such as an error page, is the same failure.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Once the screen is finishing, the callback touches no views or dialogs.
                        if (isFinishing()) return;

                        loadingDialog.dismiss();

                        try {
                            // A null or missing result is reported through the not-found dialog
                            // instead of an empty layout.
                            if (response.getJSONObject("rajaongkir").isNull("result")) {
                                ErrorDialogs.showWaybillNotFound(WaybillResultNCS.this);
                            } else {
                                try {
                                    displayResult(response);
                                    // Runs only if displayResult finished without throwing, and it
                                    // gets the same response object.
                                    new WaybillLookupTask(getBaseContext()).execute(response);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Counted for both a found and a not-found result. It is skipped on
                            // failure and when the response lacks the rajaongkir object, which
                            // jumps to the outer catch.
                            UsageCounter.incrementUsageCount(WaybillResultNCS.this);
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
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    /**
     * A request still running when the screen pauses loses its dialog here. Its onSuccess still
     * renders on return, because it only checks isFinishing.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        loadingDialog.dismiss();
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
