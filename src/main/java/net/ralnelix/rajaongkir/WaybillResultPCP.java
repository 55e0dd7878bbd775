/*
 * Shows the tracking result for one PCP waybill on a portrait-locked screen that also hosts a
 * banner ad. The intent supplies either ready JSON (dataType "json") or a waybill number, which is
 * posted to the "waybill" endpoint with courier "pcp". Both paths feed showResult, which fills the
 * summary fields, including shipper and receiver names, then builds the manifest rows and the
 * delivery-status row. showResult also records waybillNumber and deliveryStatusText for the share
 * menu action. Network callbacks return early once the screen is finishing, which happens after
 * the home action cancels requests.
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

public class WaybillResultPCP extends Activity {

	/**
	 * Null until the runnable posted in onCreate creates it, so onResume, onPause and onDestroy
	 * each test it first.
	 */
	private AdView      adBanner;
	private FrameLayout adContainer;
    private LoadingDialog loadingIndicator;
	private ActionBar actionBar;
	/**
	 * Taken from delivery_status.status by showResult. It remains "" when delivery_status is null
	 * or no result has been shown, and share then sends "".
	 */
	private String deliveryStatusText = "";
	/**
	 * Taken from summary.waybill_number and used only by the share action.
	 */
	private String waybillNumber = "";

    /**
     * Home calls RajaOngkirClient.cancelAll for this screen, then finishes. Share passes the
     * waybill number, the "pcp" code and the delivery status to WaybillShareHelper and returns its
     * result. Other items return false.
     */
    private boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				RajaOngkirClient.cancelAll(this, true);
				finish();
				return true;
			case R.id.action_share:
				return WaybillShareHelper.shareWaybill(this, waybillNumber, "pcp", deliveryStatusText);
			default:
				return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waybill_pcp);
        MobileAds.initialize(getApplicationContext());

        adContainer =  findViewById(R.id.ad_view_container);
		// The posted runnable creates the ad on the UI thread after onCreate has returned. Before
		// that, adBanner is still null.
		adContainer.post(new Runnable() {
			@Override
			public void run() {
				adBanner = new AdView(WaybillResultPCP.this);
				// The borders appear only after a successful ad load.
				adBanner.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
						findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
					}
				});
				BannerAdLoader.loadBanner(adBanner, adContainer, WaybillResultPCP.this);
			}
		});

		actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.pcp_color)));
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		loadingIndicator = new LoadingDialog(this);
		Bundle extras = getIntent().getExtras();

		// A dataType extra is required. In "json" mode the data is rendered directly: no loading
		// indicator, no request, no WaybillLookupTask and no usage count. A JSONException stops
		// showResult partway and leaves what it already set.
		if(extras.getString("dataType").equals("json")) {
			String data = extras.getString("json");
			try {
				showResult(new JSONObject(data));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Dismissed by the first callback that runs, and also in onPause and onDestroy.
			loadingIndicator.show();
			String waybill = extras.getString("waybillNumber");
			RequestParams params = new RequestParams();
			params.add("waybill", waybill);
			params.add("courier", "pcp");
  		// Posts the waybill number with courier "pcp" to the "waybill" endpoint.
  		RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
  			@Override
  			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
  				// A failure that arrives after the screen started finishing is dropped too.
  				if (isFinishing()) return;
  				loadingIndicator.dismiss();
          ErrorDialogs.showNetworkError(WaybillResultPCP.this);
			}

  			// Casting null to JSONObject picks the JSON failure overload, so a non-JSON failure
  			// takes the same path: dismiss the indicator, then show the network error.
  			@Override
  			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
  				// A body that is not JSON, such as an error page, is the same failure.
  				onFailure(statusCode, headers, throwable, (JSONObject) null);
  			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Mirrors the failure guard, so a finishing screen gets no dialog and no rendering.
        if (isFinishing()) return;
        loadingIndicator.dismiss();
				try {
					// A missing or null result means the waybill was not found. A missing
					// rajaongkir object throws instead, which skips the usage count.
					if (response
							.getJSONObject("rajaongkir").isNull("result")) {
  				ErrorDialogs.showWaybillNotFound(WaybillResultPCP.this);
					} else {
							try {
								// The lookup task is started only if showResult completes, because
								// a JSONException from it jumps past the next line.
								showResult(response);
                (new WaybillLookupTask(getBaseContext())).execute(response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
          // Counted for found and not-found replies alike, and also when showResult failed, since
          // that failure is caught in the inner try.
          UsageCounter.incrementUsageCount(WaybillResultPCP.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
  		});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adBanner != null) adBanner.resume();
	}

	@Override
	protected void onPause() {
		if (adBanner != null) adBanner.pause();
		loadingIndicator.dismiss();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adBanner != null) adBanner.destroy();
		loadingIndicator.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(item);
	}

	/**
	 * Everything comes from rajaongkir.result. details, summary and every summary string read here
	 * must exist, otherwise an exception aborts the remaining steps. manifest and delivery_status
	 * may be null or absent, and their sections are then hidden.
	 */
	private void showResult(JSONObject result) throws JSONException {
		TableLayout t;

		findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);

		JSONObject details = result
				.getJSONObject("rajaongkir")
				.getJSONObject("result")
				.getJSONObject("details");

		JSONObject summary = result
				.getJSONObject("rajaongkir")
				.getJSONObject("result")
				.getJSONObject("summary");

		TextView txtNoResiValue, txtServiceValue, txtStatusValue, txtPengirimValue;
		TextView txtPenerimaValue, txtAsalValue, txtTujuanValue;

		txtNoResiValue = (TextView) findViewById(R.id.txtNoResiValue);
		txtServiceValue = (TextView) findViewById(R.id.txtServiceValue);
		txtPengirimValue = (TextView) findViewById(R.id.txtPengirimValue);
		txtPenerimaValue = (TextView) findViewById(R.id.txtPenerimaValue);
		txtAsalValue = (TextView) findViewById(R.id.txtAsalValue);
		txtTujuanValue = (TextView) findViewById(R.id.txtTujuanValue);
		txtStatusValue = (TextView) findViewById(R.id.txtStatusValue);

  		txtNoResiValue.setText(summary.getString("waybill_number"));
  		txtServiceValue.setText(summary.getString("service_code"));
  		txtPengirimValue.setText(summary.getString("shipper_name"));
  		txtPenerimaValue.setText(summary.getString("receiver_name"));
  		txtAsalValue.setText(summary.getString("origin"));
  		txtTujuanValue.setText(summary.getString("destination"));
  		txtStatusValue.setText(summary.getString("status"));
  		waybillNumber = summary.getString("waybill_number");

		// Title is the waybill number followed by " (PCP)", and subtitle is the summary status.
		if (actionBar != null) {
			actionBar.setTitle(summary.getString("waybill_number") + " (PCP)");
			actionBar.setSubtitle(summary.getString("status"));
		}

		// A missing key and JSON null both count as null here and hide header and table. An empty
		// array shows the header with no rows.
		if (result.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
			findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
			findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
		} else {

			JSONArray manifest = result
					.getJSONObject("rajaongkir")
					.getJSONObject("result")
					.getJSONArray("manifest");

			LayoutParams lp;
			TableRow tr;

			t = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);

			TextView tv;
			String content, mDateTime, mCityName, mDescription;

			// Rows are added in array order, one text cell each, with three lines: description,
			// "date time", then city name. For description "Arrived", date d, time t and city c,
			// the cell reads "Arrived\nd t\nc".
			for(int i = 0; i < manifest.length(); i++) {
  			tr = new TableRow(this);
  			tr.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
  			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  			tr.setLayoutParams(lp);
  			tv = new TextView(this);
  			mCityName = manifest.getJSONObject(i).getString("city_name");
  			mDateTime = TextUtils.join(" ", new String[] {
  					manifest.getJSONObject(i).getString("manifest_date"),
  					manifest.getJSONObject(i).getString("manifest_time")});
  			mDescription = manifest.getJSONObject(i).getString("manifest_description");
  			content = TextUtils.join("\n", new String[] {
  					mDescription, mDateTime, mCityName});
  			tv.setTextColor(getResources().getColor(R.color.primary_text));
  			tv.setPadding(
  					(int) getResources().getDimension(R.dimen.table_row_padding),
  					(int) getResources().getDimension(R.dimen.table_row_padding),
  					(int) getResources().getDimension(R.dimen.table_row_padding),
  					(int) getResources().getDimension(R.dimen.table_row_padding));
  			tv.setText(content);
  			tr.addView(tv);
  			t.addView(tr);
  		}

		}

		// One row with three cells: proof-of-delivery date and time, status, and receiver name.
		if (result.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
			findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
			findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
		} else {
			JSONObject deliveryStatus = result
					.getJSONObject("rajaongkir")
					.getJSONObject("result")
					.getJSONObject("delivery_status");

			LayoutParams lp;
			TableRow tr;

			t = (TableLayout) findViewById(R.id.statusPengirimanContainer);

			tr = new TableRow(this);
			tr.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tr.setLayoutParams(lp);

			TextView mTvPodDate = new TextView(this);
			mTvPodDate.setTextColor(getResources().getColor(R.color.primary_text));
			mTvPodDate.setPadding(
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding));

			// If both parts are null the cell is blank. If only one is null it becomes "" and trim
			// removes the joining space: pod_date "d" with a null pod_time shows "d".
			if (
					deliveryStatus.isNull("pod_date")
				&&	deliveryStatus.isNull("pod_time")
			) {
				mTvPodDate.setText("");
			} else {
				mTvPodDate.setText(
						((deliveryStatus.isNull("pod_date") ? "" : deliveryStatus.getString("pod_date"))
						+ " " 
						+ (deliveryStatus.isNull("pod_time") ? "" : deliveryStatus.getString("pod_time"))).trim()
				);
			}

			tr.addView(mTvPodDate);

			TextView mTvStatus = new TextView(this);
			mTvStatus.setTextColor(getResources().getColor(R.color.primary_text));
			mTvStatus.setPadding(
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding));
			mTvStatus.setText(deliveryStatus.getString("status"));
			// Stored for the share action.
			deliveryStatusText = deliveryStatus.getString("status");

			tr.addView(mTvStatus);

			TextView mTvPodReceiver = new TextView(this);
			mTvPodReceiver.setTextColor(getResources().getColor(R.color.primary_text));
			mTvPodReceiver.setPadding(
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding));
			if (deliveryStatus.isNull("pod_receiver")) {
				mTvPodReceiver.setText("");
			} else {
				mTvPodReceiver.setText(deliveryStatus.getString("pod_receiver"));
			}

			tr.addView(mTvPodReceiver);
			t.addView(tr);
		}
	}
}
