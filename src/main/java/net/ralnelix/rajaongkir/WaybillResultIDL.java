/*
 * Shows the tracking result for one IDL Cargo waybill, taken either from a JSON string passed in
 * the launching intent or from a "waybill" request sent through RajaOngkirClient. onCreate sets up
 * the banner ad, action bar and loading dialog, then picks one of these two sources. Both paths
 * end in showResult, which fills the summary views, appends one table row per manifest entry and
 * builds one delivery row. showResult also stores the waybill number and delivery status in fields
 * that the share menu item reads later, so sharing before any result passes empty strings. The
 * lifecycle methods pause, resume and destroy the ad, which may not exist yet, and dismiss the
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

public class WaybillResultIDL extends Activity {

    /**
     * Kept so that showResult, which runs after onCreate, can set the title and subtitle. It is
     * null when the theme has no action bar, and every use checks for that.
     */
    private ActionBar actionBar;
    /**
     * Shown only while a network lookup is pending; it is dismissed on failure, on success, on
     * pause and on destroy.
     */
    private LoadingDialog progressDialog;
    /**
     * Status text from the response's "delivery_status" object, passed to the share helper. It
     * stays "" when the response has no delivery status.
     */
    private String deliveryStatus = "";
    /**
     * Set by showResult from the summary's "waybill_number", not from the intent, so it stays ""
     * until a result is displayed.
     */
    private String waybillNumber = "";
	private FrameLayout adContainer;
	/**
	 * Created later inside a posted Runnable, so it is null until that runs; the lifecycle methods
	 * check for this.
	 */
	private AdView adView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_idl);

        // Initialize ads
        MobileAds.initialize(getApplicationContext());

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);

        // Posting runs the ad setup on the UI thread after onCreate returns, so adView is still
        // null during the rest of onCreate and in any onPause or onDestroy that comes first.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultIDL.this);
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdLoaded()
                    {
                        // The borders around the banner stay hidden until an ad actually loads, so
                        // a failed load leaves no empty frame.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });

                // Load Banner ad
                BannerAdLoader.loadBanner(adView, adContainer,WaybillResultIDL.this);

            }
        });

        actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.idl_color)));
        }

        // Prevent orientation change
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Created in both paths, though only the network path shows it, because onPause and
        // onDestroy call dismiss on it without a check.
        progressDialog = new LoadingDialog(this);

        // The extras must exist and carry "dataType", or the equals call throws. Any value other
        // than "json" takes the network path, which then needs "waybillNumber".
        Bundle b = getIntent().getExtras();
        // Local value used only to build the request; the field of the same name is filled later
        // from the response by showResult.
        String waybillNumber = "";
        if(b.getString("dataType").equals("json")){
            // Show result from paramater json string
            String json = b.getString("json");
            try {
                JSONObject jsonObject = new JSONObject(json);
                // This path adds no usage count and starts no background task. A parse failure is
                // only logged, and the result layout stays hidden.
                showResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // The request is asynchronous. The handler below runs when it completes, and the
            // dialog stays up until then unless onPause dismisses it first.
            progressDialog.show();
            waybillNumber = b.getString("waybillNumber");
            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            // The courier code sent with the number; the share helper gets the same code.
            params.add("courier", "idl");
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if(isFinishing()) { return; }
                    // Dismissed before the error dialog opens so the spinner does not stay over
                    // it.
                    progressDialog.dismiss();
                    ErrorDialogs.showNetworkError(WaybillResultIDL.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    // Drops the response if the screen is already closing, for example after the
                    // home button called finish, so no views or dialogs are touched then.
                    if(isFinishing()) { return; }

                    progressDialog.dismiss();
                    try {
                        // "rajaongkir" must exist, or getJSONObject throws; the outer catch then
                        // only logs it and skips the usage count. A null or absent "result" means
                        // the number was not found.
                        if (jsonObject.getJSONObject("rajaongkir").isNull("result")){
                            // The not-found case still falls through to the usage count below.
                            ErrorDialogs.showWaybillNotFound(WaybillResultIDL.this);
                        }else{
                            try{
                                // If showResult throws part way, the views filled so far stay, and
                                // the background task is skipped because the throw comes before
                                // it.
                                showResult(jsonObject);

                                // Hand the result to a background task
                                new WaybillLookupTask(getBaseContext()).execute(jsonObject);

                            }catch(JSONException e){
                                e.printStackTrace();
                            }
                        }

                        // Count the number of successful Waybill check calls
                        UsageCounter.incrementUsageCount(WaybillResultIDL.this);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Requires "rajaongkir.result" to hold "details" and "summary" objects; a missing key or
     * summary field throws JSONException to the caller. Rows are appended to the tables, not
     * replaced, so a second call would repeat them.
     */
    private void showResult(JSONObject rootObject) throws JSONException{
        // Made visible first, so the layout shows even if a later lookup throws.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
        JSONObject details = rootObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        // Every text field comes from summary, including the send date, except weight. Weight
        // comes from details with " kg" added, so "2" shows as "2 kg".
        JSONObject summary = rootObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        ((TextView) findViewById(R.id.txtNoResiValue)).setText(summary.getString("waybill_number"));
        ((TextView) findViewById(R.id.txtTanggalKirimValue)).setText(summary.getString("waybill_date"));
        ((TextView) findViewById(R.id.txtServiceValue)).setText(summary.getString("service_code"));
        ((TextView) findViewById(R.id.txtWeightValue)).setText(details.getString("weight") + " kg");
        ((TextView) findViewById(R.id.txtAsalValue)).setText(summary.getString("origin"));
        ((TextView) findViewById(R.id.txtPengirimValue)).setText(summary.getString("shipper_name"));
        ((TextView) findViewById(R.id.txtTujuanValue)).setText(summary.getString("destination"));
        ((TextView) findViewById(R.id.txtPenerimaValue)).setText(summary.getString("receiver_name"));
        ((TextView) findViewById(R.id.txtStatusValue)).setText(summary.getString("status"));


        // Kept for sharing. This is the only place the field is set.
        waybillNumber = summary.getString("waybill_number");

        // For waybill "X1" with status "S", the title reads "X1 (IDL Cargo)" and the subtitle
        // reads "S".
        if(actionBar != null) {
			//Set title to waybill number 
			actionBar.setTitle(summary.getString("waybill_number")+" (IDL Cargo)");
            // Set subtitle to status
            actionBar.setSubtitle(summary.getString("status"));
        }

        // Riwayat Pengiriman

        if(rootObject.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")){
            // A null or absent "manifest" hides both the history heading and its table.
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        }else{
            // Throws if "manifest" is present but is not an array.
            JSONArray manifest = rootObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            TableLayout tl = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);
            // Each entry needs all four string fields, or getString throws and stops the remaining
            // rows; rows already added stay.
            int i=0;

            for(i=0; i<manifest.length(); i++){
                // Add row to vertical list/table layout

                // Prepare row container
                TableRow tableRow = new TableRow(this);
                // Every row gets the bordered background and full width, so each entry reads as
                // its own box.
                tableRow.setBackgroundDrawable(WaybillResultIDL.this.getResources().getDrawable(R.drawable.table_row_border));
                tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                // Prepare item cell
                TextView historyRow = new TextView(this);

                // Prepare data
                String strDate = TextUtils.join(" ",new String[]{
                        manifest.getJSONObject(i).getString("manifest_date"),
                        manifest.getJSONObject(i).getString("manifest_time"),
                });
                // The cell holds three lines: description, then date and time joined by a space,
                // then city. For description "X", date "D", time "T" and city "C", the cell reads
                // "X", "D T", "C".
                String[] rowList = {
                        manifest.getJSONObject(i).getString("manifest_description"),
                        strDate,
                        manifest.getJSONObject(i).getString("city_name")
                };

                // Prepare styling
                historyRow.setTextColor(WaybillResultIDL.this.getResources().getColor(R.color.primary_text));
                // The same padding on all four sides, truncated from the dimension's float pixel
                // value to int.
                historyRow.setPadding(
                        (int)(getResources().getDimension( R.dimen.table_row_padding )),
                        (int)(getResources().getDimension( R.dimen.table_row_padding )),
                        (int)(getResources().getDimension( R.dimen.table_row_padding )),
                        (int)(getResources().getDimension( R.dimen.table_row_padding ))
                );
                historyRow.setText(TextUtils.join("\n", rowList));

                // Add view to row & row to table
                tableRow.addView(historyRow);
                // Rows are appended in array order, so the table follows the order of the
                // response.
                tl.addView(tableRow);
            }
        }

        // Pengiriman
        if(rootObject.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")){
            // A null or absent "delivery_status" hides the delivery heading and table, and the
            // status field stays "".
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        }else{
            JSONObject delivery = rootObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
            TableLayout tl = (TableLayout) findViewById(R.id.statusPengirimanContainer);
            // A single row with three cells: proof-of-delivery date and time, status, and
            // receiver.
            TableRow tableRow = new TableRow(this);

            tableRow.setBackgroundDrawable(WaybillResultIDL.this.getResources().getDrawable(R.drawable.table_row_border));
            tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            // Pod Date
            TextView deliveryPodDate = new TextView(this);
            deliveryPodDate.setTextColor(WaybillResultIDL.this.getResources().getColor(R.color.primary_text));
            deliveryPodDate.setPadding(
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding ))
            );
            // The cell is blank only when both values are null or absent. If just one is, it is
            // left out.
            if(delivery.isNull("pod_date") && delivery.isNull("pod_time")){
                deliveryPodDate.setText("");
            }else{
                // For pod_date "D" and a null pod_time, this builds "D " and trim gives "D"; with
                // both present it gives "D T".
                deliveryPodDate.setText(((delivery.isNull("pod_date") ? "" : delivery.getString("pod_date")) + " " + (delivery.isNull("pod_time") ? "" : delivery.getString("pod_time"))).trim());
            }
            tableRow.addView(deliveryPodDate);

            // Status
            TextView deliveryStatus = new TextView(this);
            deliveryStatus.setTextColor(WaybillResultIDL.this.getResources().getColor(R.color.primary_text));
            deliveryStatus.setPadding(
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding ))
            );
            // "status" is required here. If it is missing, getString throws, and the row is never
            // added to the table.
            deliveryStatus.setText(delivery.getString("status"));
            // Copied to the field so shareWaybill can pass it on.
            this.deliveryStatus = delivery.getString("status");
            tableRow.addView(deliveryStatus);

            // Receiver
            TextView deliveryReceiver = new TextView(this);
            deliveryReceiver.setTextColor(WaybillResultIDL.this.getResources().getColor(R.color.primary_text));
            deliveryReceiver.setPadding(
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding )),
                    (int)(getResources().getDimension( R.dimen.table_row_padding ))
            );
            // A null or absent receiver shows as an empty cell instead of throwing.
            if(delivery.isNull("pod_receiver")){
                deliveryReceiver.setText("");
            }else{
                deliveryReceiver.setText(delivery.getString("pod_receiver"));
            }
            tableRow.addView(deliveryReceiver);

            // Added only once all three cells are built, so a throw above leaves this table empty.
            tl.addView(tableRow);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        // Returning true makes the share menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    private boolean handleMenuItem(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                // Asked to cancel this screen's requests before finish. Any callback that still
                // arrives once finishing has begun is ignored by the isFinishing checks.
                RajaOngkirClient.cancelAll(this, true);

                finish();
                return true;
            case R.id.action_share:
                // The helper's boolean is reported as whether the item was handled.
                return shareWaybill();
        }
        // Unknown ids return false so the framework can handle them.
        return false;
    }

    private boolean shareWaybill(){
        // Passes the fields set by showResult; before any result, both are "".
        return WaybillShareHelper.shareWaybill(this, this.waybillNumber, "idl", this.deliveryStatus);
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
        // progressDialog is always assigned in onCreate, so it can be dismissed here without a
        // check.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pause the AdView.
        if (adView != null) {
            adView.pause();
        }
        // Dismissing on pause hides the spinner if the user leaves mid-request. Nothing here stops
        // the request, so its handler may still fill the screen later.
        progressDialog.dismiss();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The ad resumes after super, the reverse of onPause, which pauses it before super.
        super.onResume();

        // Resume the AdView.
        if (adView != null) {
            adView.resume();
        }
    }
}
