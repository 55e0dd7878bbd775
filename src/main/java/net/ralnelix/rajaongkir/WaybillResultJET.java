/*
 * Shows the tracking result for one JET waybill, taken either from a JSON string passed in the
 * launching intent or from a "waybill" request sent through RajaOngkirClient with courier code
 * "jet". onCreate sets up the banner ad, the tinted action bar and the loading dialog, then
 * chooses the source. Both paths end in showResult, which fills the summary views, appends a table
 * row per manifest entry and builds a single delivery row. The waybill number and delivery status
 * that showResult stores are what the share menu item later passes on, so both are empty until a
 * result is shown. The lifecycle methods manage the possibly not-yet-created ad and dismiss the
 * loading dialog.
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

public class WaybillResultJET extends Activity {

    /**
     * Needed again in showResult for the title and subtitle. It can be null, and each use checks
     * for that.
     */
    private ActionBar actionBar;
    /**
     * Visible only during a network lookup; it is dismissed on failure, success, pause and
     * destroy.
     */
    private LoadingDialog progressDialog;
    /**
     * Filled from the response's "delivery_status" object for sharing; it stays "" if that object
     * is null or absent.
     */
    private String deliveryStatus = "";
    /**
     * Filled by showResult from the summary, not from the intent extra, so it is "" until a result
     * is shown.
     */
    private String waybillNumber = "";
	private FrameLayout adContainer;
	/**
	 * Stays null until the posted Runnable in onCreate runs, which is why pause, resume and
	 * destroy check it.
	 */
	private AdView adView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_jet);

        // Initialize ads
        MobileAds.initialize(getApplicationContext());

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);

        // The Runnable runs on the UI thread after onCreate has returned, so adView does not exist
        // yet for the rest of onCreate.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultJET.this);
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded()
                    {
                        // The frame lines around the banner appear only once an ad has loaded.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });

                // Load Banner ad
                BannerAdLoader.loadBanner(adView, adContainer,WaybillResultJET.this);

            }
        });

        actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.jet_color)));
        }

        // Prevent orientation change
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Built even for the JSON path because onPause and onDestroy dismiss it unconditionally.
        progressDialog = new LoadingDialog(this);

        // Needs extras with a "dataType" string, or equals throws. Anything but "json" means a
        // network lookup, which reads "waybillNumber".
        Bundle b = getIntent().getExtras();
        // Used only for the request parameters; the field with this name is set from the response
        // in showResult.
        String waybillNumber = "";
        if(b.getString("dataType").equals("json")){
            // Show result from paramater json string
            String json = b.getString("json");
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Unlike the network path, this path counts no usage and starts no background
                // task. On a parse error, only the stack trace is printed and the result layout
                // remains hidden.
                showResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // The dialog stays until the asynchronous handler below responds, or until onPause
            // dismisses it.
            progressDialog.show();
            waybillNumber = b.getString("waybillNumber");
            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            // The same "jet" code is given to the share helper.
            params.add("courier", "jet");
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if(isFinishing()) { return; }
                    // The spinner is dismissed first so the network error dialog appears on its
                    // own.
                    progressDialog.dismiss();
                    ErrorDialogs.showNetworkError(WaybillResultJET.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    // Ignores a late response once the screen is finishing, such as after the home
                    // button, so no views or dialogs are touched on a closing activity.
                    if(isFinishing()) { return; }

                    progressDialog.dismiss();
                    try {
                        // A missing "rajaongkir" throws to the outer catch, which logs it and
                        // skips the usage count. A null or absent "result" is treated as not
                        // found.
                        if (jsonObject.getJSONObject("rajaongkir").isNull("result")){
                            // After this dialog the not-found case still reaches the usage count.
                            ErrorDialogs.showWaybillNotFound(WaybillResultJET.this);
                        }else{
                            try{
                                // A throw inside showResult keeps whatever views it already filled
                                // and skips the background task that follows.
                                showResult(jsonObject);

                                // Hand the result to a background task
                                new WaybillLookupTask(getBaseContext()).execute(jsonObject);

                            }catch(JSONException e){
                                e.printStackTrace();
                            }
                        }
                        // Count the number of successful Waybill check calls
                        UsageCounter.incrementUsageCount(WaybillResultJET.this);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Needs "rajaongkir.result" with "details" and "summary"; any missing key or summary field
     * raises JSONException to the caller. It appends rows without clearing the tables, so calling
     * it again would duplicate them.
     */
    private void showResult(JSONObject rootObject) throws JSONException{
        // Shown before any lookup, so a later throw still leaves the layout visible.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
        JSONObject details = rootObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        // All text fields read from summary except weight, which comes from details with " kg"
        // appended, e.g. "3" becomes "3 kg".
        JSONObject summary = rootObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        ((TextView) findViewById(R.id.txtNoResiValue)).setText(summary.getString("waybill_number"));
        ((TextView) findViewById(R.id.txtServiceValue)).setText(summary.getString("service_code"));
        ((TextView) findViewById(R.id.txtWeightValue)).setText(details.getString("weight") + " kg");
        ((TextView) findViewById(R.id.txtPengirimValue)).setText(summary.getString("shipper_name"));
        ((TextView) findViewById(R.id.txtPenerimaValue)).setText(summary.getString("receiver_name"));
        ((TextView) findViewById(R.id.txtAsalValue)).setText(summary.getString("origin"));
        ((TextView) findViewById(R.id.txtTujuanValue)).setText(summary.getString("destination"));
        ((TextView) findViewById(R.id.txtStatusValue)).setText(summary.getString("status"));


        // The only assignment of this field, and the value shareWaybill uses.
        waybillNumber = summary.getString("waybill_number");

        // For waybill "X1" and status "S", the title reads "X1 (JET)" and the subtitle reads "S".
        if(actionBar != null) {
			//Set title to waybill number 
			actionBar.setTitle(summary.getString("waybill_number")+" (JET)");
            // Set subtitle to status
            actionBar.setSubtitle(summary.getString("status"));
        }


        // Riwayat Pengiriman
        if(rootObject.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")){
            // With no manifest, the history heading and table are both hidden.
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        }else{
            // getJSONArray throws if "manifest" holds something other than an array.
            JSONArray manifest = rootObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            TableLayout tl = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);
            // Each entry must carry all four string fields. Otherwise getString throws mid-loop,
            // keeping the rows already added and skipping the rest.
            int i=0;

            for(i=0; i<manifest.length(); i++){
                // Add row to vertical list/table layout

                // Prepare row container
                TableRow tableRow = new TableRow(this);
                // Each row gets the bordered background and full width to separate the entries
                // visually.
                tableRow.setBackgroundDrawable(WaybillResultJET.this.getResources().getDrawable(R.drawable.table_row_border));
                tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                // Prepare item cell
                TextView historyRow = new TextView(this);

                // Prepare data
                String strDate = TextUtils.join(" ",new String[]{
                        manifest.getJSONObject(i).getString("manifest_date"),
                        manifest.getJSONObject(i).getString("manifest_time"),
                });
                // Three lines per cell: description, then date and time with a space between them,
                // then city. Description "X", date "D", time "T" and city "C" give "X", "D T",
                // "C".
                String[] rowList = {
                        manifest.getJSONObject(i).getString("manifest_description"),
                        strDate,
                        manifest.getJSONObject(i).getString("city_name")
                };

                // Prepare styling
                historyRow.setTextColor(WaybillResultJET.this.getResources().getColor(R.color.primary_text));
                // Equal padding on every side, taken as the dimension's pixel float cast to int.
                historyRow.setPadding(
                        (int)(getResources().getDimension( R.dimen.table_row_padding )),
                        (int)(getResources().getDimension( R.dimen.table_row_padding )),
                        (int)(getResources().getDimension( R.dimen.table_row_padding )),
                        (int)(getResources().getDimension( R.dimen.table_row_padding ))
                );
                historyRow.setText(TextUtils.join("\n", rowList));

                // Add view to row & row to table
                tableRow.addView(historyRow);
                // Rows follow the order of the response array.
                tl.addView(tableRow);
            }
        }

        // Pengiriman
        if(rootObject.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")){
            // Without "delivery_status", the delivery heading and table are hidden and the status
            // field keeps "".
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        }else{
            JSONObject delivery = rootObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
            TableLayout tl = (TableLayout) findViewById(R.id.statusPengirimanContainer);
            // One row holding three cells: proof-of-delivery date and time, status, and receiver.
            TableRow tableRow = new TableRow(this);

            tableRow.setBackgroundDrawable(WaybillResultJET.this.getResources().getDrawable(R.drawable.table_row_border));
            tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            // Pod Date
            TextView deliveryPodDate = new TextView(this);
            deliveryPodDate.setTextColor(WaybillResultJET.this.getResources().getColor(R.color.primary_text));
            deliveryPodDate.setPadding(
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding ))
            );
            // Blank only when both values are null or absent. With just one, it is left out.
            if(delivery.isNull("pod_date") && delivery.isNull("pod_time")){
                deliveryPodDate.setText("");
            }else{
                // With pod_date null and pod_time "T", this builds " T" and trim yields "T"; with
                // both present it yields "D T".
                deliveryPodDate.setText(((delivery.isNull("pod_date") ? "" : delivery.getString("pod_date")) + " " + (delivery.isNull("pod_time") ? "" : delivery.getString("pod_time"))).trim());
            }
            tableRow.addView(deliveryPodDate);

            // Status
            TextView deliveryStatus = new TextView(this);
            deliveryStatus.setTextColor(WaybillResultJET.this.getResources().getColor(R.color.primary_text));
            deliveryStatus.setPadding(
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding ))
            );
            // A missing "status" throws here, so the row never reaches the table.
            deliveryStatus.setText(delivery.getString("status"));
            // Stored for shareWaybill.
            this.deliveryStatus = delivery.getString("status");
            tableRow.addView(deliveryStatus);

            // Receiver
            TextView deliveryReceiver = new TextView(this);
            deliveryReceiver.setTextColor(WaybillResultJET.this.getResources().getColor(R.color.primary_text));
            deliveryReceiver.setPadding(
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding ))
            );
            // The receiver may be null or absent; it then shows as an empty cell rather than
            // throwing.
            if(delivery.isNull("pod_receiver")){
                deliveryReceiver.setText("");
            }else{
                deliveryReceiver.setText(delivery.getString("pod_receiver"));
            }
            tableRow.addView(deliveryReceiver);

            // The row is added last, so any earlier throw leaves the delivery table empty.
            tl.addView(tableRow);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        // Returning true lets the share menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    private boolean handleMenuItem(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                // Cancellation is requested before finish. A callback arriving afterwards is
                // discarded by the isFinishing checks.
                RajaOngkirClient.cancelAll(this, true);

                finish();
                return true;
            case R.id.action_share:
                // The helper's result tells the framework whether the item was handled.
                return shareWaybill();
        }
        // Other ids return false so the framework can process them.
        return false;
    }

    private boolean shareWaybill(){
        // Both fields come from showResult and stay "" until a result has been shown.
        return WaybillShareHelper.shareWaybill(this, this.waybillNumber, "jet", this.deliveryStatus);
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
        // onCreate always creates progressDialog, so no null check is needed here.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pause the AdView.
        if (adView != null) {
            adView.pause();
        }
        // Leaving mid-request hides the spinner. The request is not stopped here, so its handler
        // can still update the screen later.
        progressDialog.dismiss();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Resuming after super mirrors onPause, which pauses the ad before super.
        super.onResume();

        // Resume the AdView.
        if (adView != null) {
            adView.resume();
        }
    }
}
