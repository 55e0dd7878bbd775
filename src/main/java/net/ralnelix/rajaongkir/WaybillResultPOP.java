/*
 * Shows the tracking result for one POP Express waybill, either from a JSON response handed in
 * through the launching intent or by posting the waybill number with courier "pop" to the
 * "waybill" path through RajaOngkirClient. onCreate picks the path from the "dataType" extra, and
 * both paths end in populateTrackingViews. That method fills fixed summary views and builds table
 * rows for the manifest and the delivery status. It also stores the waybill number and delivery
 * status in fields that the share menu item reads later, so sharing before a result has loaded
 * sends empty strings. A banner ad is created after onCreate returns and is paused, resumed and
 * destroyed with the lifecycle.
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

public class WaybillResultPOP extends Activity {

    
    /**
     * Set only by populateTrackingViews. It stays empty until a result has been shown, and it is
     * the number the share item sends.
     */
    private String waybillNumber = "";
    /**
     * Taken from delivery_status.status, not from summary.status. It stays empty when the response
     * has a null or absent delivery_status.
     */
    private String deliveryStatus = "";
    
    /**
     * Null when the window has no action bar, so every use checks it first.
     */
    private ActionBar actionBar;
    /**
     * Created in onCreate before either branch, because onPause and onDestroy dismiss it without a
     * null check.
     */
    private LoadingDialog loadingDialog;

    /**
     * Null until the runnable posted in onCreate runs, hence the null checks in onPause, onResume
     * and onDestroy.
     */
    private AdView adView;
    private FrameLayout adContainer;
    
    /**
     * Expects a response shaped as rajaongkir.result holding summary, details, manifest and
     * delivery_status. A missing required key throws JSONException partway through, leaving
     * earlier views filled and later ones untouched; callers catch and print it. Rows are appended
     * to the table containers and never cleared, so calling this twice on one screen would add
     * every row twice.
     */
    private void populateTrackingViews(JSONObject response) throws JSONException {
        
        // The result block stays hidden until there is data to put in it.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
        
        // Each getJSONObject throws if its key is absent or not an object, so a response without
        // details fails here before any view is filled.
        JSONObject resultDetails = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        JSONObject summary = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");

        TextView txtNoResiValue = (TextView) findViewById(R.id.txtNoResiValue);
        txtNoResiValue.setText(summary.getString("waybill_number"));
        TextView txtTanggalKirimValue = (TextView) findViewById(R.id.txtTanggalKirimValue);
        txtTanggalKirimValue.setText(summary.getString("waybill_date"));
        TextView txtServiceValue = (TextView) findViewById(R.id.txtServiceValue);
        txtServiceValue.setText(summary.getString("service_code"));

        TextView txtOriginValue = (TextView) findViewById(R.id.txtAsalValue);
        txtOriginValue.setText(summary.getString("origin"));

        TextView txtShipperValue = (TextView) findViewById(R.id.txtPengirimValue);
        txtShipperValue.setText(summary.getString("shipper_name"));

        TextView txtDestinationValue = (TextView) findViewById(R.id.txtTujuanValue);
        txtDestinationValue.setText(summary.getString("destination"));

        TextView txtReceiverValue = (TextView) findViewById(R.id.txtPenerimaValue);
        txtReceiverValue.setText(summary.getString("receiver_name"));


        TextView txtStatusValue = (TextView) findViewById(R.id.txtStatusValue);
        txtStatusValue.setText(summary.getString("status"));

        

        // Kept for the share action; the title adds the courier label, e.g. "<number> (POP
        // Express)", with the summary status below it.
        waybillNumber = summary.getString("waybill_number");
        if (actionBar !=  null) {
            actionBar.setTitle(summary.getString("waybill_number") + " (POP Express)");
            actionBar.setSubtitle(summary.getString("status"));
        }


        
        
        // isNull is true both for an absent key and for a JSON null, so either case hides the
        // history heading and its table.
        if (response.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        }
        else {

            JSONArray manifest = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");        
            TableLayout newTableLayout = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);
             
            // One row per manifest entry, in array order. An empty array leaves the table visible
            // but with no rows. A missing key in entry i throws after rows 0 to i-1 were already
            // added.
            for (int i = 0; i < manifest.length(); i++) { 
                TableRow newTableRow = new TableRow(this);
                newTableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                newTableRow.setLayoutParams(new LayoutParams(
                                LayoutParams.MATCH_PARENT, 
                                LayoutParams.WRAP_CONTENT));

                TextView newTextView = new TextView(this);
                // Cell text is the description on one line and "date time" on the next; e.g.
                // description "Received", date "<d>" and time "<t>" give "Received\n<d> <t>".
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
                // getDimension returns pixels as a float, truncated here to int; the same padding
                // is applied on all four sides.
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

        // Same null test as the manifest; when it hides the section, deliveryStatus keeps its
        // previous value.
        if (response.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
            
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        }
        else {

            JSONObject status = response.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");


            TableLayout newTableLayout = (TableLayout) findViewById(R.id.statusPengirimanContainer);

            
            // A single row of three cells in this order: pod date and time, status, pod receiver.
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

            // Joins whichever of pod_date and pod_time are non-null, and trim removes the leftover
            // space. For example, date "<d>" with a null time gives "<d>", and both null give an
            // empty cell.
            if (!status.isNull("pod_date") || !status.isNull("pod_time")) {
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
            
            // getString throws if status is absent, which stops before this row reaches the table.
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
            // A null receiver still gets an empty cell, so the row always has three cells.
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
     * Share passes the two fields filled by populateTrackingViews plus the courier code "pop" and
     * returns the helper's result. Up cancels this context's pending requests before finishing,
     * and a callback that still arrives is dropped by its isFinishing check. Any other item
     * returns false.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

        case R.id.action_share:
            return WaybillShareHelper.shareWaybill(
                WaybillResultPOP.this, waybillNumber, "pop", deliveryStatus);

        case android.R.id.home:
            // Cancel all running requests
            RajaOngkirClient.cancelAll(WaybillResultPOP.this, true);
            WaybillResultPOP.this.finish();
            return true;

        }
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_waybill_pop);
        MobileAds.initialize(this.getApplicationContext());
        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // Ad creation is queued on the container's message queue, so it runs after onCreate
        // returns; until then adView stays null.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultPOP.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The border views appear only once an ad has loaded; a load that never
                        // succeeds leaves them hidden.
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultPOP.this);
            }
        });
        
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.pop_color)));
        }

        // Fixed to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        loadingDialog = new LoadingDialog(this);
        
        
        // getExtras returns null when the intent carries none, and dataType must be non-null, or
        // the next lines throw; the launching code has to set both.
        Bundle bundlePassed = getIntent().getExtras();

        String dataType = bundlePassed.getString("dataType");

        
        
        // "json" means the caller already holds a response; any other value starts a network
        // lookup for the "waybillNumber" extra.
        if (dataType.equals("json")) {

            String jsonPassed = bundlePassed.getString("json");

            try {
                populateTrackingViews(new JSONObject(jsonPassed));
            }
            catch (JSONException e) {
                // Bad or incomplete JSON leaves the screen partly or wholly empty, and this path
                // shows no error dialog.
                e.printStackTrace();
            }
            
            

        }
        else {

            // Shown before the request starts; each callback dismisses it, and so do onPause and
            // onDestroy.
            loadingDialog.show();

            // This local shadows the field of the same name; the field is set only from the
            // response summary.
            String waybillNumber = bundlePassed.getString("waybillNumber");
            
            
            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            params.add("courier", "pop");
            
            
            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
                
                
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) {
                        return;
                    }
                    // Dismissed first so the loading dialog does not stay up behind the error.
                    loadingDialog.dismiss();
                    ErrorDialogs.showNetworkError(WaybillResultPOP.this);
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
                        // A null or absent result means no match for this waybill. A missing
                        // rajaongkir object throws into the outer catch, which also skips the
                        // usage count.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultPOP.this);
                        }
                        else {
                            

                            try {
                                // The lookup task runs only when the views filled without an
                                // exception, and it receives the whole response.
                                WaybillResultPOP.this.populateTrackingViews(response);

                                // Execute AsyncTask
                                WaybillLookupTask myTask = new WaybillLookupTask(getBaseContext());
                                myTask.execute(response);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted for both found and not-found results, and also when
                        // populateTrackingViews threw, because that exception is caught inside.
                        UsageCounter.incrementUsageCount(WaybillResultPOP.this);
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
        // Returning true makes the share menu visible.
        return true;
    }

    @Override
    protected void onDestroy() {
        // adView can still be null if the posted runnable never ran.
        if (adView != null) {
            adView.destroy();
        }
        // Dismissed here so no dialog window outlives the activity.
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
        // Leaving mid-request hides the dialog and it is not shown again on resume. A response
        // that arrives later still fills the views unless the activity is finishing.
        loadingDialog.dismiss();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            // Resumes ad refresh paused in onPause, once the ad exists.
            adView.resume();
        }
    }

}
