/*
 * Shows the tracking result for one Lion Parcel waybill. The result comes either from a JSON
 * string passed in the intent, or from posting the waybill number and courier code to the
 * RajaOngkir "waybill" endpoint. onCreate sets up the ad banner, action bar and loading dialog,
 * then takes one of those two paths. Both paths end in showResult, which fills the summary fields,
 * the manifest table and the delivery status row. showResult also stores the waybill number and
 * delivery status in fields that the share menu item reads later, and the lifecycle methods pause,
 * resume and destroy the banner and dismiss the loading dialog.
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

/**
 * Shows check result for Lion Parcel.
 */
public class WaybillResultLION extends Activity {
    /**
     * Set in onCreate before any call to showResult, which uses it for the title and subtitle;
     * null when the window has no action bar.
     */
    private ActionBar actionBar;
    private FrameLayout adContainer;
    /**
     * Stays null until the posted runnable in onCreate creates it, so every lifecycle method
     * checks it before use.
     */
    private AdView adView;
    /**
     * Holds the status text of the delivery_status object, which is passed to the share helper; it
     * stays empty until showResult finds a non-null delivery_status.
     */
    private String deliveryStatus = "";
    /**
     * Created in onCreate before the two data paths split, so onPause and onDestroy can dismiss it
     * without a null check.
     */
    private LoadingDialog loadingDialog;
    /**
     * Filled only from the response summary, not from the number in the intent, so sharing before
     * a result has been shown passes an empty string.
     */
    private String waybillNumber = "";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the share item appear; taps on it reach handleMenuItem through
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    /**
     * Expects a response whose rajaongkir.result object is non-null and holds summary and details.
     * Any missing key throws JSONException partway through, and the fields set up to that point
     * stay filled. Rows are appended to the existing tables, not put in place of earlier ones.
     */
    private void showResult(final JSONObject response) throws JSONException {
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);

        // The details object is read only for the weight; every other summary field comes from the
        // summary object.
        JSONObject details = response.getJSONObject("rajaongkir")
                .getJSONObject("result").getJSONObject("details");
        JSONObject summary = response.getJSONObject("rajaongkir")
                .getJSONObject("result").getJSONObject("summary");

        // insert data into table
        ((TextView) findViewById(R.id.txtNoResiValue))
                .setText(summary.getString("waybill_number"));
        ((TextView) findViewById(R.id.txtTanggalKirimValue))
                .setText(summary.getString("waybill_date"));
        ((TextView) findViewById(R.id.txtWeightValue))
                .setText(details.getString("weight") + " kg");
        ((TextView) findViewById(R.id.txtPengirimValue))
                .setText(summary.getString("shipper_name"));
        ((TextView) findViewById(R.id.txtPenerimaValue))
                .setText(summary.getString("receiver_name"));
        ((TextView) findViewById(R.id.txtAsalValue))
                .setText(summary.getString("origin"));
        ((TextView) findViewById(R.id.txtTujuanValue))
                .setText(summary.getString("destination"));
        ((TextView) findViewById(R.id.txtStatusValue))
                .setText(summary.getString("status"));

        // change title and subtitle in action bar
        waybillNumber = summary.getString("waybill_number");
        if (actionBar != null) {
            actionBar.setTitle(summary.getString("waybill_number") + " (Lion Parcel)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // isNull is true both for a missing manifest key and for an explicit JSON null, so either
        // case hides the history section.
        if (response.getJSONObject("rajaongkir")
                .getJSONObject("result").isNull("manifest")) {
            // hide label and table if manifest result = null
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        } else {

            // get manifest array
            JSONArray manifest = response.getJSONObject("rajaongkir")
                    .getJSONObject("result").getJSONArray("manifest");

            TableLayout manifestTable = (TableLayout)
                    findViewById(R.id.riwayatPengirimanContainer);
            // Each manifest entry becomes one row holding a single multi-line cell.
            int count = manifest.length();
            for (int i = 0; i < count; i++) {
                TableRow row = new TableRow(this);
                row.setBackgroundDrawable(getResources()
                        .getDrawable(R.drawable.table_row_border));
                row.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT));

                TextView manifestInfo = new TextView(this);

                String manifestDateTime = TextUtils.join(" ", new String[]{
                        manifest.getJSONObject(i).getString("manifest_date"),
                        manifest.getJSONObject(i).getString("manifest_time")
                });

                // For an entry with description "D", date "A", time "B" and city "C", the cell
                // reads "D", then "A B", then "C" on three lines.
                String text = TextUtils.join("\n", new String[]{
                        manifest.getJSONObject(i).getString("manifest_description"),
                        manifestDateTime,
                        manifest.getJSONObject(i).getString("city_name")
                });

                manifestInfo.setTextColor(getResources().getColor(R.color.primary_text));
                manifestInfo.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding)
                );
                manifestInfo.setText(text);

                row.addView(manifestInfo);

                manifestTable.addView(row);
            }
        }

        // As with the manifest, a missing or null delivery_status hides the whole status section
        // and leaves the deliveryStatus field empty.
        if (response.getJSONObject("rajaongkir")
                .getJSONObject("result").isNull("delivery_status")) {
            // hide label and table if delivery status = null
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONObject deliveryStatus = response.getJSONObject("rajaongkir")
                    .getJSONObject("result").getJSONObject("delivery_status");

            TableLayout deliveryStatusTable = (TableLayout)
                    findViewById(R.id.statusPengirimanContainer);

            // One row with three cells in order: proof-of-delivery date and time, status, and
            // receiver.
            TableRow row = new TableRow(this);
            row.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.table_row_border));
            row.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT));

            TextView deliveryDateTimeTV = new TextView(this);
            deliveryDateTimeTV.setTextColor(getResources().getColor(R.color.primary_text));
            deliveryDateTimeTV.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );

            // The cell is blank only when both pod_date and pod_time are null. Otherwise the
            // present ones are joined with a space.
            if (deliveryStatus.isNull("pod_date") && deliveryStatus.isNull("pod_time")) {
                deliveryDateTimeTV.setText("");
            } else {
                // For a null pod_date and a pod_time of "T", the joined text " T" is trimmed to
                // "T", so no stray space remains.
                deliveryDateTimeTV.setText(
                        ((deliveryStatus.isNull("pod_date") ? "" : deliveryStatus.getString("pod_date")) + " "
                                + (deliveryStatus.isNull("pod_time") ? "" : deliveryStatus.getString("pod_time"))).trim()
                );
            }
            row.addView(deliveryDateTimeTV);

            TextView deliveryStatusTV = new TextView(this);
            deliveryStatusTV.setTextColor(getResources().getColor(R.color.primary_text));
            deliveryStatusTV.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            deliveryStatusTV.setText(deliveryStatus.getString("status"));
            // The local variable shadows the field of the same name, so this. is needed to store
            // the status for sharing.
            this.deliveryStatus = deliveryStatus.getString("status");
            row.addView(deliveryStatusTV);

            TextView podPersonTV = new TextView(this);
            podPersonTV.setTextColor(getResources().getColor(R.color.primary_text));
            podPersonTV.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );

            // A null receiver still adds an empty cell, so the row keeps three columns.
            if (deliveryStatus.isNull("pod_receiver")) {
                podPersonTV.setText("");
            } else {
                podPersonTV.setText(deliveryStatus.getString("pod_receiver"));
            }
            row.addView(podPersonTV);

            deliveryStatusTable.addView(row);
        }
    }

    /**
     * Handle Action bar menu items.
     *
     * @param item MenuItem
     * @return boolean
     */
    private boolean handleMenuItem(MenuItem item) {
        // Unhandled ids fall through to return false so the framework can process them.
        switch (item.getItemId()) {
            case R.id.action_share:
                // Hands the share helper the number and status stored by showResult, together with
                // the courier code, and returns its result as the handled flag.
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "lion", deliveryStatus);
            case android.R.id.home:
                // Pending requests for this activity are cancelled before it finishes; a callback
                // that still arrives is ignored by its isFinishing check.
                RajaOngkirClient.cancelAll(WaybillResultLION.this, true);
                finish();
                return true;
            default:
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_lion);

        // initialize the ads SDK
        MobileAds.initialize(getApplicationContext());

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // The banner is created only when this queued runnable runs after the container is
        // attached, which is why adView can still be null in the lifecycle methods.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                // Instantiate an AdView view.
                adView = new AdView(WaybillResultLION.this);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The borders around the ad area appear only once an ad has actually
                        // loaded.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });

                // Fetch an ad into the ad container
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultLION.this);
            }
        });

        // Assigned before either data path runs, because showResult sets the title through this
        // field.
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.lion_color))
            );
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        loadingDialog = new LoadingDialog(this);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with a dataType. The value "json" means the result is
        // already in the "json" extra; any other value triggers a network lookup by waybill
        // number.
        if (extras.getString("dataType").equals("json")) {
            String jsonString = extras.getString("json");

            // A malformed or incomplete JSON string only prints a stack trace, and the screen
            // keeps whatever showResult managed to fill. This path neither counts usage nor starts
            // the background task.
            try {
                showResult(new JSONObject(jsonString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The dialog is dismissed by either callback, or by onPause or onDestroy if the screen
            // goes away first.
            loadingDialog.show();

            // This local shadows the field; the field is set only later, from the response
            // summary.
            String waybillNumber = extras.getString("waybillNumber");

            RequestParams params = new RequestParams();
            // Posts the waybill number with the fixed courier code "lion" to the "waybill"
            // endpoint.
            params.add("waybill", waybillNumber);
            params.add("courier", "lion");
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            // The user may have left through the home item, which finishes the
                            // activity; a late response is then ignored and leaves the dialog and
                            // views untouched.
                            if (isFinishing()) {
                                return;
                            }

                            loadingDialog.dismiss();

                            try {
                                JSONObject rajaOngkir = response.getJSONObject("rajaongkir");

                                // A response with a null result counts as an unknown waybill, not
                                // as a network failure.
                                if (rajaOngkir.isNull("result")) {
                                    // show alert dialog if the result is empty
                                    ErrorDialogs.showWaybillNotFound(WaybillResultLION.this);
                                } else {
                                    // show the result of the waybill request
                                    try {
                                        // If showResult throws, the background task is skipped,
                                        // but the usage count below still increases.
                                        showResult(response);
                                        // hand the response to a background task
                                        WaybillLookupTask task = new WaybillLookupTask(
                                                getBaseContext());
                                        // The task gets the base context and the full response
                                        // object.
                                        task.execute(response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Runs for both found and not-found results, but is skipped when
                                // the response has no rajaongkir object.
                                UsageCounter.incrementUsageCount(WaybillResultLION.this);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                              JSONObject response) {
                            // A failure that arrives after the screen started finishing is dropped too.
                            if (isFinishing()) {
                                return;
                            }
                            loadingDialog.dismiss();

                            // show alert dialog
                            ErrorDialogs.showNetworkError(WaybillResultLION.this);
                        }

                        // The cast to JSONObject picks that onFailure overload out of the
                        // handler's variants, so the null argument is not ambiguous.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A body that is not JSON, such as an error page, is the same failure.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }
                    }
            );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    protected void onPause() {
        // Pausing the banner stops its extra work while the screen is not in the foreground.
        if (adView != null) {
            adView.pause();
        }
        // stop and dismiss the loading dialog if shown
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

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // Releases the banner before the activity is destroyed.
            adView.destroy();
        }
        // stop and dismiss the loading dialog if shown
        loadingDialog.dismiss();
        super.onDestroy();
    }
}
