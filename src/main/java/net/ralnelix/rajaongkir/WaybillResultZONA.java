/*
 * Shows the tracking result of one ZONA waybill. The result comes either from a JSON string in the
 * intent extras or from posting the waybill number and courier code "zona" to the "waybill"
 * endpoint behind a loading dialog. showWaybillResult fills the summary fields, weight and action
 * bar and, when present, one delivery status row. It also stores waybillNumber and courierStatus,
 * which the share menu item reads. There is no shipment history table. A banner ad is created
 * after the layout is posted and follows the activity lifecycle.
 */
package net.ralnelix.rajaongkir;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONException;
import org.json.JSONObject;

public class WaybillResultZONA extends Activity {

	private LoadingDialog loadingIndicator;
	private FrameLayout adContainer;
	private AdView adView;
	private ActionBar actionBar;
	/**
	 * Both start empty, so sharing before a result is shown passes empty strings.
	 */
	private String courierStatus="";
	private String waybillNumber="";

	@SuppressWarnings("deprecation")
	private void showWaybillResult(JSONObject jsonObject) throws JSONException {
		// The result layout is made visible before any parsing, so it stays visible after a
		// partial fill.
		findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
						
		JSONObject detail = jsonObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
		JSONObject summary = jsonObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");			
		TextView txtNoResi = (TextView) findViewById(R.id.txtNoResiValue);
		txtNoResi.setText(summary.getString("waybill_number"));
		TextView txtTanggalKirim = (TextView) findViewById(R.id.txtTanggalKirimValue);
		// The date comes from summary and the time from details, separated by one space.
		txtTanggalKirim.setText(summary.getString("waybill_date") + " " + detail.getString("waybill_time"));
		TextView txtWeight = (TextView) findViewById(R.id.txtWeightValue);
		// getString throws if weight is missing, which stops the rest of the screen from being
		// filled. The weight is shown as sent, so 2.5 shows as "2.5 kg".
		txtWeight.setText(detail.getString("weight") + " kg"); 
		TextView txtPengirim = (TextView) findViewById(R.id.txtPengirimValue);
		txtPengirim.setText(summary.getString("shipper_name"));
		TextView txtPenerima = (TextView) findViewById(R.id.txtPenerimaValue);
		txtPenerima.setText(summary.getString("receiver_name"));
		TextView txtAsal = (TextView) findViewById(R.id.txtAsalValue);
		txtAsal.setText(summary.getString("origin"));
		TextView txtTujuan = (TextView) findViewById(R.id.txtTujuanValue);
		txtTujuan.setText(summary.getString("destination"));
		TextView txtStatus = (TextView) findViewById(R.id.txtStatusValue);
		txtStatus.setText(summary.getString("status"));

		// Kept for the share action in handleMenuItem.
		waybillNumber = summary.getString("waybill_number");

		// getActionBar is null when the theme has no action bar.
		if (actionBar!=null) {
			actionBar.setTitle(summary.getString("waybill_number") + " (ZONA)");
			actionBar.setSubtitle(summary.getString("status"));
		}
		
		// status pengiriman
		if(jsonObject.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
			findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
			findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
		} else {
			JSONObject statusPengiriman = jsonObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
			TableLayout statusPengirimanContainer = (TableLayout) findViewById(R.id.statusPengirimanContainer);
	        // Exactly one row with three cells: proof-of-delivery date and time, status, and
	        // receiver.
	        TableRow tr = new TableRow(this);
	        tr.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
	        tr.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));		        		    			
	        TextView textView = new TextView(this);  
	        textView.setTextColor(getResources().getColor(R.color.primary_text));
	        textView.setPadding(
	        		(int)getResources().getDimension(R.dimen.table_row_padding), 
	        		(int)getResources().getDimension(R.dimen.table_row_padding), 
	        		(int)getResources().getDimension(R.dimen.table_row_padding), 
	        		(int)getResources().getDimension(R.dimen.table_row_padding)
	        );
	        // With only one of pod_date or pod_time present, the other becomes empty and trim
	        // drops the space between them.
	        if(statusPengiriman.isNull("pod_date") && statusPengiriman.isNull("pod_time")) {
	        	textView.setText("");
	        } else {
	        	textView.setText(((statusPengiriman.isNull("pod_date") ? "" : statusPengiriman.getString("pod_date")) + " " + (statusPengiriman.isNull("pod_time") ? "" : statusPengiriman.getString("pod_time"))).trim());
	        }
	        tr.addView(textView);
	        
	        textView = new TextView(this);  
	        textView.setTextColor(getResources().getColor(R.color.primary_text));
	        textView.setPadding(
	        		(int)getResources().getDimension(R.dimen.table_row_padding), 
	        		(int)getResources().getDimension(R.dimen.table_row_padding), 
	        		(int)getResources().getDimension(R.dimen.table_row_padding), 
	        		(int)getResources().getDimension(R.dimen.table_row_padding)
	        );
	        textView.setText(statusPengiriman.getString("status"));
	        // Only set here. Without delivery_status the share action gets the empty initial
	        // value.
	        courierStatus = statusPengiriman.getString("status");
	        tr.addView(textView);
	        
	        textView = new TextView(this);  
	        textView.setTextColor(getResources().getColor(R.color.primary_text));
	        textView.setPadding(
	        		(int)getResources().getDimension(R.dimen.table_row_padding), 
	        		(int)getResources().getDimension(R.dimen.table_row_padding), 
	        		(int)getResources().getDimension(R.dimen.table_row_padding), 
	        		(int)getResources().getDimension(R.dimen.table_row_padding)
	        );
	        // A null or missing receiver gives an empty cell, so the row keeps three columns.
	        if(statusPengiriman.isNull("pod_receiver")) {
	        	textView.setText("");
	        } else {
	        	textView.setText(statusPengiriman.getString("pod_receiver"));
	        }
	        tr.addView(textView);
	        
	        // The row is appended after any rows the table already holds.
	        statusPengirimanContainer.addView(tr);
		}
	}

	private boolean handleMenuItem(MenuItem item){
		switch (item.getItemId()) {
			case R.id.action_share:
				// The courier code for sharing is the same "zona" sent with the request.
				return WaybillShareHelper.shareWaybill(this, waybillNumber, "zona", courierStatus);
			case android.R.id.home:
				// After cancelAll the activity finishes. A late reply sees isFinishing and is
				// dropped.
				RajaOngkirClient.cancelAll(this, true);
				this.finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_waybill_zona);

		MobileAds.initialize(this.getApplicationContext());
		adContainer = findViewById(R.id.ad_view_container);
		// post queues ad creation on the UI thread to run after the container is attached. adView
		// stays null until then, hence the null checks in the lifecycle methods.
		adContainer.post(new Runnable() {
			@Override
			public void run() {
				adView = new AdView(WaybillResultZONA.this);
				// The borders around the ad appear only once an ad has loaded.
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
						findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
					}
				});
				BannerAdLoader.loadBanner(adView, adContainer, WaybillResultZONA.this);
			}
		});

		actionBar = getActionBar();
		if (actionBar!=null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.zona_color)));
		}

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		this.loadingIndicator = new LoadingDialog(this);
		
    	Bundle extras = getIntent().getExtras();
    	        
    	// dataType must be present. "json" only displays the given data, with no request, history
    	// save or usage count, and any other value triggers the request.
    	if (extras.getString("dataType").equals("json")) {
    		String json = extras.getString("json");
    		
    		try {
				this.showWaybillResult(new JSONObject(json));							
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
    	} else {
	    	// Shown before the request. The callbacks dismiss it unless the activity is finishing.
	    	loadingIndicator.show();
    		
	    	// Only used to build the request. The field of the same name is set from the reply.
	    	final String waybillNumber = extras.getString("waybillNumber");
			RequestParams params = new RequestParams();
			params.add("waybill", waybillNumber);
			params.add("courier", "zona");
			RajaOngkirClient.postWithVolume(this.getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
				
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
			    	// A reply after the user left returns without touching views or the dialog.
			    	if (isFinishing()) {
						return;
					}

			    	loadingIndicator.dismiss();
			    	
			    	try {
			    		// A null or missing result means not found, and an error dialog replaces
			    		// the result.
			    		if (!jsonObject.getJSONObject("rajaongkir").isNull("result")) {
							try {

								showWaybillResult(jsonObject);

								// History is stored only when the result was displayed without a
								// JSONException.
								WaybillLookupTask saveWaybillLookupHistory = new WaybillLookupTask(getBaseContext());
								saveWaybillLookupHistory.execute(jsonObject);
							} catch (JSONException e) {
								e.printStackTrace();
							}
			    		} else {
			    			ErrorDialogs.showWaybillNotFound(WaybillResultZONA.this);
			    		}

						// Counted for both found and not-found replies. It is skipped only when
						// rajaongkir is missing and the outer catch runs.
						UsageCounter.incrementUsageCount(WaybillResultZONA.this);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }

			    @Override
			    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			    	// A failure that arrives after the screen started finishing is dropped too.
			    	if (isFinishing()) {
			    		return;
			    	}
			    	loadingIndicator.dismiss();
			    	// HTTP and parse failures both end in the same network error dialog.
			    	ErrorDialogs.showNetworkError(WaybillResultZONA.this);
				}			    

			    @Override
			    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			    	// A body that is not JSON, such as an error page, is the same failure.
			    	onFailure(statusCode, headers, throwable, (JSONObject) null);
			    }
			});
    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Supplies the action_share item that handleMenuItem handles.
		getMenuInflater().inflate(R.menu.share, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// adView is null if the posted ad setup never ran.
		if (this.adView != null) {
			this.adView.destroy();
		}

		this.loadingIndicator.dismiss();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { return this.handleMenuItem(item); }

	@Override
	protected void onPause() {
		if (this.adView != null) {
			this.adView.pause();
		}

		// The loading dialog is closed whenever the activity leaves the screen, not only when it
		// is destroyed.
		this.loadingIndicator.dismiss();

		super.onPause();
	}

	@Override
	protected void onResume() {
		// The ad resumes after super.onResume, mirroring onPause, where it pauses before
		// super.onPause.
		super.onResume();
		if (this.adView != null) {
			this.adView.resume();
		}
	}
}
