/*
 * Shows the tracking result for a JNE waybill on a portrait-locked screen. The data comes either
 * as a JSON string in the intent extras or from a POST of the waybill number with courier "jne"
 * through RajaOngkirClient. showWaybill turns the result into the summary labels, one table row
 * per manifest entry and one delivery-status row. It also stores waybillNumber and deliveryStatus,
 * which the share menu item later passes to WaybillShareHelper. The HTTP callbacks do nothing once
 * the activity is finishing. Otherwise they dismiss the loading dialog and show the data or an
 * error dialog; onPause and onDestroy also dismiss that dialog.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaybillResultJNE extends Activity {

    /**
     * Created in onCreate before any branch uses it; shown only while a network lookup is pending,
     * and dismissed by the callbacks, onPause and onDestroy.
     */
    private LoadingDialog progress;
    /**
     * Filled by showWaybill from the summary; until then it is "", so sharing before a result
     * arrives passes an empty waybill number.
     */
    private String waybillNumber = "";
    /**
     * Set only when the result has a non-null delivery_status, so it can stay "" even after a
     * successful lookup.
     */
    private String deliveryStatus = "";
    /**
     * Captured in onCreate and may be null, which is why showWaybill checks it before setting the
     * title.
     */
    private ActionBar actionBar;

    /**
     * Set text in labels.
     */
    private void showWaybill(JSONObject response) throws JSONException {
        // The container is made visible before any JSON is read, so if a later key is missing the
        // JSONException leaves the screen showing whatever labels were filled so far; callers only
        // print that exception.
        final View container = findViewById(R.id.resiLayout);
        container.setVisibility(View.VISIBLE);

        // Both details and summary are required; getJSONObject throws when either is absent or
        // JSON null.
        JSONObject details = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        JSONObject summary = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        TextView noResiValue = (TextView)findViewById(R.id.txtNoResiValue);
        noResiValue.setText(summary.getString("waybill_number"));

        TextView tglKirimValue = (TextView)findViewById(R.id.txtTanggalKirimValue);
        // The send time joins the summary date and the details time with one space, e.g. date "D"
        // and time "T" give "D T".
        String waktuKirim = summary.getString("waybill_date") + " " + details.getString("waybill_time");
        tglKirimValue.setText(waktuKirim);

        TextView serviceValue = (TextView)findViewById(R.id.txtServiceValue);
        serviceValue.setText(summary.getString("service_code"));

        TextView weightValue = (TextView)findViewById(R.id.txtWeightValue);
        // The weight text is used as given and " kg" is appended, e.g. "1.5" becomes "1.5 kg".
        String weight = details.getString("weight") + " kg";
        weightValue.setText(weight);

        TextView shipperNameValue = (TextView)findViewById(R.id.txtPengirimValue);
        shipperNameValue.setText(summary.getString("shipper_name"));

        TextView receiverNameValue = (TextView)findViewById(R.id.txtPenerimaValue);
        receiverNameValue.setText(summary.getString("receiver_name"));

        TextView originValue = (TextView)findViewById(R.id.txtAsalValue);
        originValue.setText(summary.getString("origin"));

        TextView destinationValue = (TextView)findViewById(R.id.txtTujuanValue);
        destinationValue.setText(summary.getString("destination"));

        TextView statusValue = (TextView)findViewById(R.id.txtStatusValue);
        statusValue.setText(summary.getString("status"));

        // Kept for the share action, which reads this field rather than the label.
        this.waybillNumber = summary.getString("waybill_number");

        if (actionBar != null) {
            // For a waybill "ABC123" the title reads "ABC123 (JNE)", and the subtitle is the
            // summary status.
            actionBar.setTitle(summary.getString("waybill_number") + " (JNE)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // isNull is true for a missing key as well as a JSON null; in both cases the manifest
        // header and table are hidden instead of left empty.
        if (response.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            final View manifestHeader = findViewById(R.id.txtRiwayatPengiriman);
            manifestHeader.setVisibility(View.GONE);
            final View manifestTable = findViewById(R.id.riwayatPengirimanContainer);
            manifestTable.setVisibility(View.GONE);
        } else {
            JSONArray manifest = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            TableLayout table = (TableLayout)findViewById(R.id.riwayatPengirimanContainer);
            // Each manifest entry, in array order, becomes one bordered row holding a single text
            // cell.
            for (int i = 0; i < manifest.length(); i++) {
                TableRow tr = new TableRow(this);
                tr.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                tr.setLayoutParams(layoutParams);

                // Create table row cell. Use .addView() to add multiple
                // columns to a table row.
                TextView td = new TextView(this);

                // Cell text puts the description on the first line and the date and time on the
                // second, e.g. description "X", date "D", time "T" give "X\nD T".
                String datetime = TextUtils.join(" ", new String[]{
                    manifest.getJSONObject(i).getString("manifest_date"),
                    manifest.getJSONObject(i).getString("manifest_time")
                });
                String[] strings = new String[]{manifest.getJSONObject(i).getString("manifest_description"), datetime};
                td.setTextColor(getResources().getColor(R.color.primary_text));
                td.setPadding(
                        (int)getResources().getDimension(R.dimen.table_row_padding),
                        (int)getResources().getDimension(R.dimen.table_row_padding),
                        (int)getResources().getDimension(R.dimen.table_row_padding),
                        (int)getResources().getDimension(R.dimen.table_row_padding)
                );
                td.setText(TextUtils.join("\n", strings));
                tr.addView(td);

                table.addView(tr);
            }
        }

        // A missing or null delivery_status hides its header and table. Otherwise one row is added
        // with three cells: proof-of-delivery time, status and receiver.
        if (response.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
            final View deliveryStatusHeader = findViewById(R.id.txtStatusPengiriman);
            deliveryStatusHeader.setVisibility(View.GONE);
            final View deliveryStatusTable = findViewById(R.id.statusPengirimanContainer);
            deliveryStatusTable.setVisibility(View.GONE);
        } else {
            JSONObject deliveryStatus = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
            TableLayout table = (TableLayout)findViewById(R.id.statusPengirimanContainer);

            TableRow tr = new TableRow(this);
            tr.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            tr.setLayoutParams(layoutParams);

            TextView td = new TextView(this);
            td.setTextColor(getResources().getColor(R.color.primary_text));
            td.setPadding(
                    (int)getResources().getDimension(R.dimen.table_row_padding),
                    (int)getResources().getDimension(R.dimen.table_row_padding),
                    (int)getResources().getDimension(R.dimen.table_row_padding),
                    (int)getResources().getDimension(R.dimen.table_row_padding)
            );
            // With both parts null the cell is empty. With one null, trim drops the leftover
            // space, e.g. only pod_time "T" gives " T", shown as "T".
            if (deliveryStatus.isNull("pod_date") && deliveryStatus.isNull("pod_time")) {
                td.setText("");
            } else {
                td.setText(((deliveryStatus.isNull("pod_date") ? "" : deliveryStatus.getString("pod_date")) + " " + (deliveryStatus.isNull("pod_time") ? "" : deliveryStatus.getString("pod_time"))).trim());
            }
            tr.addView(td);

            td = new TextView(this);
            td.setTextColor(getResources().getColor(R.color.primary_text));
            td.setPadding(
                    (int)getResources().getDimension(R.dimen.table_row_padding),
                    (int)getResources().getDimension(R.dimen.table_row_padding),
                    (int)getResources().getDimension(R.dimen.table_row_padding),
                    (int)getResources().getDimension(R.dimen.table_row_padding)
            );
            // status is required here; if it is missing, getString throws before the row is added
            // to the table.
            td.setText(deliveryStatus.getString("status"));
            // The local deliveryStatus object shadows the field, hence the explicit this; the copy
            // is what the share action sends.
            this.deliveryStatus = deliveryStatus.getString("status");
            tr.addView(td);

            td = new TextView(this);
            td.setTextColor(getResources().getColor(R.color.primary_text));
            td.setPadding(
                    (int)getResources().getDimension(R.dimen.table_row_padding),
                    (int)getResources().getDimension(R.dimen.table_row_padding),
                    (int)getResources().getDimension(R.dimen.table_row_padding),
                    (int)getResources().getDimension(R.dimen.table_row_padding)
            );
            // A null receiver shows as an empty cell so the row keeps its three columns.
            if (deliveryStatus.isNull("pod_receiver")) {
                td.setText("");
            } else {
                td.setText(deliveryStatus.getString("pod_receiver"));
            }
            tr.addView(td);

            table.addView(tr);
        }
    }

    /**
     * Up cancels pending requests through RajaOngkirClient.cancelAll and finishes the activity.
     * Share passes the stored waybill number and delivery status, both "" until showWaybill sets
     * them. Any other item returns false so the framework can handle it.
     */
    private boolean handleOptionsItem(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                RajaOngkirClient.cancelAll(this, true);
                finish();
                return true;
            case R.id.action_share:
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "jne", deliveryStatus);
            default:
                return false;
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_jne);

        // Show action bar with up navigation and background colored by courier theme color
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(
                getResources().getColor(R.color.jne_color)));
        }

        // lock to portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must exist before either branch runs, since the callbacks and onPause call dismiss on
        // it.
        progress = new LoadingDialog(this);

        // show waybill data
        Bundle extras = getIntent().getExtras();

        // "dataType" must be present in the extras. "json" means the result was already fetched
        // and arrives as a string under "json", so no request is made. Any other value triggers a
        // lookup by "waybillNumber".
        if (extras.getString("dataType").equals("json")) {
            String jsonData = extras.getString("json");
            try {
                // A parse error or a missing key only prints the stack trace; no error dialog is
                // shown on this path.
                showWaybill(new JSONObject(jsonData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Shown before the request starts; each callback dismisses it unless the activity is
            // already finishing.
            progress.show();
            String waybillNumber = extras.getString("waybillNumber");

            RequestParams params = new RequestParams();
            // Sent as form fields: the waybill number read from the extras and the fixed courier
            // code "jne".
            params.add("waybill", waybillNumber);
            params.add("courier", "jne");

            // The application context is passed, not the activity; the request goes to the
            // "waybill" endpoint and the anonymous handler receives the reply.
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                        JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) {
                        return;
                    }
                    progress.dismiss();
                    // Any transport or HTTP failure ends in the same network-error dialog,
                    // whatever the status code or body.
                    ErrorDialogs.showNetworkError(WaybillResultJNE.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // in case the activity is dismissed before callback fired
                    if (isFinishing()) {
                        return;
                    }

                    // Dismissed first, so the loading dialog is gone before a not-found dialog or
                    // the data appears.
                    progress.dismiss();

                    try {
                        // A null result means the service returned no waybill and shows the
                        // not-found dialog. A missing "rajaongkir" object throws to the outer
                        // catch, which skips the usage count.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultJNE.this);
                        } else {
                            try {
                                showWaybill(response);
                                // The lookup task gets the full response, and it runs only when
                                // showWaybill completed without throwing.
                                WaybillLookupTask lookupTask = new WaybillLookupTask(getBaseContext());
                                lookupTask.execute(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The usage count rises for both found and not-found replies, but not for
                        // failed requests or replies without a "rajaongkir" object.
                        UsageCounter.incrementUsageCount(WaybillResultJNE.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Dismissed before super.onPause, so the dialog does not stay up while the activity is
        // paused.
        progress.dismiss();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismissed again here in case the activity is destroyed without a prior dismiss.
        progress.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        // Returning true makes the inflated share item show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // delegate handling to shared method
        return handleOptionsItem(item);
    }
}
