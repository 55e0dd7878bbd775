/*
 * Shows the tracking result for one POS waybill, either from a ready JSON response in the
 * launching intent or by posting the waybill number with courier "pos" through RajaOngkirClient.
 * The "dataType" extra decides the path in onCreate, and both end in populateTrackingViews. That
 * method writes summary and details values into fixed views and appends table rows for the
 * manifest and the delivery status. The waybillNumber and deliveryStatus fields it writes are what
 * the share action sends, so both are empty before a result loads. A banner ad is built after
 * onCreate and follows pause, resume and destroy.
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
import android.widget.TableRow.LayoutParams;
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

public class WaybillResultPOS extends Activity {
    
    /**
     * Written only from summary.waybill_number in populateTrackingViews; empty until then, and
     * read by the share item.
     */
    private String waybillNumber = "";
    /**
     * Comes from delivery_status.status; remains empty if delivery_status is null or missing.
     */
    private String deliveryStatus = "";
    
    /**
     * May be null, so title, subtitle and styling are applied only after a null check.
     */
    private ActionBar actionBar;
    /**
     * Must exist before any lifecycle callback, since onPause and onDestroy call dismiss on it
     * unconditionally.
     */
    private LoadingDialog loadingDialog;

    /**
     * Assigned inside the posted runnable, so the lifecycle methods may see it null.
     */
    private AdView adView;
    private FrameLayout adContainer;
    
    /**
     * Reads rajaongkir.result and needs both summary and details, because weight and send time
     * come from details. Any getString or getJSONObject on a missing key throws JSONException
     * midway, leaving some views filled. Rows are appended to existing containers and never
     * removed, so a second call duplicates them.
     */
    private void populateTrackingViews(JSONObject response) throws JSONException {
        
        // Unhides the result block, which the layout keeps hidden until data arrives.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
        
        // Throws if result, details or summary is absent or not an object, before any view is
        // touched.
        JSONObject resultDetails = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        JSONObject summary = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        TextView txtNoResiValue = (TextView) findViewById(R.id.txtNoResiValue);
        txtNoResiValue.setText(summary.getString("waybill_number"));
        TextView txtTanggalKirimValue = (TextView) findViewById(R.id.txtTanggalKirimValue);
        // Combines the summary date with the details time, e.g. "<d>" and "<t>" give "<d> <t>". A
        // missing waybill_time throws here.
        txtTanggalKirimValue.setText(summary.getString("waybill_date") + " " + resultDetails.getString("waybill_time"));
        TextView txtServiceValue = (TextView) findViewById(R.id.txtServiceValue);
        txtServiceValue.setText(summary.getString("service_code"));
        TextView txtWeightValue = (TextView) findViewById(R.id.txtWeightValue);
        // Shown exactly as the API returns it; no unit or formatting is added.
        txtWeightValue.setText(resultDetails.getString("weight"));

       
        TextView txtShipperValue = (TextView) findViewById(R.id.txtPengirimValue);
        txtShipperValue.setText(summary.getString("shipper_name"));

        TextView txtReceiverValue = (TextView) findViewById(R.id.txtPenerimaValue);
        txtReceiverValue.setText(summary.getString("receiver_name"));

        TextView txtOriginValue = (TextView) findViewById(R.id.txtAsalValue);
        txtOriginValue.setText(summary.getString("origin"));

        TextView txtDestinationValue = (TextView) findViewById(R.id.txtTujuanValue);
        txtDestinationValue.setText(summary.getString("destination"));

        TextView txtStatusValue = (TextView) findViewById(R.id.txtStatusValue);
        txtStatusValue.setText(summary.getString("status"));

        

        // Stored for sharing; the title becomes "<number> (POS)" with the summary status as
        // subtitle.
        waybillNumber = summary.getString("waybill_number");
        if (actionBar !=  null) {
            actionBar.setTitle(summary.getString("waybill_number") + " (POS)");
            actionBar.setSubtitle(summary.getString("status"));
        }


        
        
        // isNull treats a missing key and a JSON null alike, and either hides the history heading
        // and container.
        if (response.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        }
        else {

            JSONArray manifest = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");        
            TableLayout newTableLayout = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);
             
            // Appends one bordered row per entry in array order. An empty array adds nothing but
            // keeps the section visible. An exception on entry i leaves entries before it on
            // screen.
            for (int i = 0; i < manifest.length(); i++) { 
                TableRow newTableRow = new TableRow(this);
                newTableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                newTableRow.setLayoutParams(new LayoutParams(
                                LayoutParams.MATCH_PARENT, 
                                LayoutParams.WRAP_CONTENT));

                TextView newTextView = new TextView(this);
                // Builds "date time" first, then puts the description above it on its own line,
                // e.g. "Delivered\n<d> <t>".
                String[] stringArray = new String[] {
                    manifest.getJSONObject(i).getString("manifest_date"), 
                    manifest.getJSONObject(i).getString("manifest_time")
                };
                String date_time = TextUtils.join(" ", stringArray);
                stringArray = new String[] {
                    manifest.getJSONObject(i).getString("manifest_description"),
                    date_time
                };
                String content = TextUtils.join("\n", stringArray);
                newTextView.setTextColor(getResources().getColor(R.color.primary_text));
                // Pixel padding from a float dimension, cast to int, applied equally on every
                // side.
                newTextView.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding));
                newTextView.setText(content);

               
                newTableRow.addView(newTextView);
                newTableLayout.addView(newTableRow);
            
            }
        }

        // When delivery_status is absent or null, its section is hidden and deliveryStatus is left
        // as it was.
        if (response.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
            
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        }
        else {

            JSONObject status = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");


            TableLayout newTableLayout = (TableLayout) findViewById(R.id.statusPengirimanContainer);

            
            // One row whose three cells are, in order, pod date and time, status, and pod
            // receiver.
            TableRow newTableRow = new TableRow(this);
            newTableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
            newTableRow.setLayoutParams(new LayoutParams(
                                LayoutParams.MATCH_PARENT, 
                                LayoutParams.WRAP_CONTENT));

            TextView newTextView1 = new TextView(this);
            
            newTextView1.setTextColor(getResources().getColor(R.color.primary_text));
            newTextView1.setPadding(
                (int) getResources().getDimension(R.dimen.table_row_padding),
                (int) getResources().getDimension(R.dimen.table_row_padding),
                (int) getResources().getDimension(R.dimen.table_row_padding),
                (int) getResources().getDimension(R.dimen.table_row_padding));

            if (!status.isNull("pod_date") || !status.isNull("pod_time")) {
                // Either part may be null: a null part becomes "" and trim drops the joining
                // space, so only pod_time "<t>" shows "<t>". With both null the cell is empty.
                newTextView1.setText(((status.isNull("pod_date") ? "" : status.getString("pod_date")) + " " + (status.isNull("pod_time") ? "" : status.getString("pod_time"))).trim());
            }
            else {
                newTextView1.setText("");
            }

            newTableRow.addView(newTextView1);

            TextView newTextView2 = new TextView(this);
            
            newTextView2.setTextColor(getResources().getColor(R.color.primary_text));
            newTextView2.setPadding(
                (int) getResources().getDimension(R.dimen.table_row_padding),
                (int) getResources().getDimension(R.dimen.table_row_padding),
                (int) getResources().getDimension(R.dimen.table_row_padding),
                (int) getResources().getDimension(R.dimen.table_row_padding));
            
            // Throws when status is missing, so this row is never added to the table in that case.
            newTextView2.setText(status.getString("status"));
            deliveryStatus = status.getString("status");

            newTableRow.addView(newTextView2);

            TextView newTextView3 = new TextView(this);
            
            newTextView3.setTextColor(getResources().getColor(R.color.primary_text));
            newTextView3.setPadding(
                (int) getResources().getDimension(R.dimen.table_row_padding),
                (int) getResources().getDimension(R.dimen.table_row_padding),
                (int) getResources().getDimension(R.dimen.table_row_padding),
                (int) getResources().getDimension(R.dimen.table_row_padding));
            // An empty cell stands in for a null receiver, keeping three cells in the row.
            if (!status.isNull("pod_receiver")) {
                newTextView3.setText(status.getString("pod_receiver"));
            }
            else {
                newTextView3.setText("");
            }
            
            newTableRow.addView(newTextView3);

            newTableLayout.addView(newTableRow);
        
            
        }

        
        
    }

    /**
     * Share hands the helper the stored number, the courier code "pos" and the stored status, and
     * returns its result. Up cancels pending requests for this context, then finishes; a callback
     * that still arrives returns early on isFinishing. Unhandled items return false.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

        case R.id.action_share:
            return WaybillShareHelper.shareWaybill(
                WaybillResultPOS.this, waybillNumber, "pos", deliveryStatus);

        case android.R.id.home:
            // Cancel all running requests
            RajaOngkirClient.cancelAll(WaybillResultPOS.this, true);
            WaybillResultPOS.this.finish();
            return true;

        }
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls that follow.
        setContentView(R.layout.activity_waybill_pos);
        MobileAds.initialize(this.getApplicationContext());
        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // Posting defers ad creation until after onCreate returns, which is why adView can be null
        // in the lifecycle methods.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultPOS.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The ad borders stay hidden unless an ad actually loads.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultPOS.this);
            }
        });
        
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.pos_color)));
        }

        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loadingDialog = new LoadingDialog(this);
        

        // Needs non-null extras and a non-null dataType, otherwise the calls below throw.
        Bundle bundlePassed = getIntent().getExtras();

        String dataType = bundlePassed.getString("dataType");

        
        
        // With "json" the response comes ready from the caller; otherwise the "waybillNumber"
        // extra is fetched over the network.
        if (dataType.equals("json")) {

            String jsonPassed = bundlePassed.getString("json");

            try {
                populateTrackingViews(new JSONObject(jsonPassed));
            }
            catch (JSONException e) {
                // Parse or fill errors are only printed, so the screen may stay empty with no
                // dialog shown.
                e.printStackTrace();
            }
            
            

        }
        else {

            // A local that shadows the field; the field is filled only from the response.
            String waybillNumber = bundlePassed.getString("waybillNumber");
            
            
            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            params.add("courier", "pos");
            
            // Unlike the POP screen, the dialog is shown after the parameters are built, right
            // before the request.
            loadingDialog.show();
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
                
                
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) {
                        return;
                    }
                    // The loading dialog closes before the network error dialog opens.
                    loadingDialog.dismiss();
                    ErrorDialogs.showNetworkError(WaybillResultPOS.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, t, (JSONObject) null);
                }
                
                
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // If the Activity is already in the process of finishing by the time
                    // the AsyncHttpResponseHandler callback is invoked, don't do anything
                    if (isFinishing()) {
                        return;
                    }
                    loadingDialog.dismiss();
                    // If Raja Ongkir has a result or not
                    try {
                        // A null result shows the not-found dialog. A missing rajaongkir key lands
                        // in the outer catch and skips the usage increment.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultPOS.this);
                        }
                        else {
                            

                            try {
                                // The lookup task starts only if populating finished without an
                                // exception.
                                WaybillResultPOS.this.populateTrackingViews(response);

                                // Execute AsyncTask
                                WaybillLookupTask myTask = new WaybillLookupTask(getBaseContext());
                                myTask.execute(response);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for found and not-found alike; a populate failure is caught by the
                        // inner try, so it still counts.
                        UsageCounter.incrementUsageCount(WaybillResultPOS.this);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                }
                
                
            });

        }
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        // Returns true so the inflated share menu is displayed.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Skipped when the ad was never created.
        if (adView != null) {
            adView.destroy();
        }
        // Dismissing on destroy keeps the dialog from outliving its activity.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return handleMenuItem(menuItem);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Pausing mid-request closes the dialog for good; a later response still fills the views
        // unless the activity is finishing.
        loadingDialog.dismiss();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            // Restarts the ad paused in onPause, if it was created.
            adView.resume();
        }
    }

}
