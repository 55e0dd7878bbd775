/*
 * Shows an ALFA waybill tracking result, either from a JSON response passed in the intent extras
 * or by posting a lookup to RajaOngkirClient and rendering its response. showWaybillResult reads
 * the summary and details under "rajaongkir.result" into fixed text views, then builds table rows
 * for the manifest and the delivery status, hiding each section when its key is null. It also
 * stores the waybill number and delivery status that the share menu item sends. The network
 * callbacks check isFinishing before touching any dialog, and the loading dialog is also dismissed
 * on pause and destroy.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaybillResultALFA extends Activity {

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waybill_alfa);
		MobileAds.initialize(getApplicationContext());
		adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
		// Posting defers ad creation until the container is laid out, so adView may still be null
		// in the lifecycle methods below.
		adContainer.post(new Runnable() {
			@Override
			public void run() {
				adView = new AdView(WaybillResultALFA.this);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
						findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
					}
				});
				BannerAdLoader.loadBanner(adView, adContainer, WaybillResultALFA.this);
			}
		});

		// getActionBar() can return null, so every later use of actionBar is guarded.
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.alfa_color)));
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		loadingDialog = new LoadingDialog(this);

		final Bundle bundle = getIntent().getExtras();
		// "dataType" equal to "json" means a full response arrives in "json"; any other value
		// means the screen looks up "waybillNumber" itself. A parse failure is only logged,
		// leaving the screen as far as it was filled.
		if (bundle.getString("dataType").equals("json")) {
			String json = bundle.getString("json");
			try {
				showWaybillResult(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			loadingDialog.show();
			String waybillNumber = bundle.getString("waybillNumber");
			RequestParams params = new RequestParams();
			params.add("waybill", waybillNumber);
			params.add("courier", "alfa");
			// The loading dialog, shown just before, is the only progress cue until one of the
			// callbacks below dismisses it.
			RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// Returning when finishing keeps dialogs from being shown on a closing
					// activity.
					if (WaybillResultALFA.this.isFinishing()) {
						return;
					}
					loadingDialog.dismiss();
					try {
						// A null or absent "result" means the waybill was not found; a missing
						// "rajaongkir" object jumps to the outer catch, which also skips the usage
						// count.
						if (response.getJSONObject("rajaongkir").isNull("result")) {
							ErrorDialogs.showWaybillNotFound(WaybillResultALFA.this);
						} else {
							try {
								showWaybillResult(response);
								// The lookup task only runs after the result has rendered, because
								// a JSONException from showWaybillResult skips it.
								new WaybillLookupTask(getBaseContext()).execute(response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// The count rises for every response that has a "rajaongkir" object,
						// including not-found ones and ones that failed to render.
						UsageCounter.incrementUsageCount(WaybillResultALFA.this);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// A failure that arrives after the screen started finishing is dropped too.
					if (WaybillResultALFA.this.isFinishing()) {
						return;
					}
					loadingDialog.dismiss();
					ErrorDialogs.showNetworkError(WaybillResultALFA.this);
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
		getMenuInflater().inflate(R.menu.share, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Dismissing here as well as on response covers the case where the request is still
		// pending when the screen goes away.
		loadingDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleOptionsItem(item);
	}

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

	/**
	 * Any missing required key throws JSONException partway through, and views already filled keep
	 * their values. "s" holds the summary fields, and "d" holds the details, which give time and
	 * weight.
	 */
	private void showWaybillResult(JSONObject data) throws JSONException {
		findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
		JSONObject d = data.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
		JSONObject s = data.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");
		((TextView) findViewById(R.id.txtNoResiValue)).setText(s.getString("waybill_number"));
		((TextView) findViewById(R.id.txtTanggalKirimValue)).setText(s.getString("waybill_date") + " "
				+ d.getString("waybill_time"));
		// The weight is shown as sent, so 2.5 shows as "2.5 kg".
		String weight = d.getString("weight") + " kg";
		((TextView) findViewById(R.id.txtWeightValue)).setText(weight);
		((TextView) findViewById(R.id.txtServiceValue)).setText(s.getString("service_code"));
		((TextView) findViewById(R.id.txtPengirimValue)).setText(s.getString("shipper_name"));
		((TextView) findViewById(R.id.txtPenerimaValue)).setText(s.getString("receiver_name"));
		((TextView) findViewById(R.id.txtAsalValue)).setText(s.getString("origin"));
		((TextView) findViewById(R.id.txtTujuanValue)).setText(s.getString("destination"));
		((TextView) findViewById(R.id.txtStatusValue)).setText(s.getString("status"));
		// Kept for the share action; it stays "" until a result renders.
		waybillNumber = s.getString("waybill_number");
		if (actionBar != null) {
			actionBar.setTitle(s.getString("waybill_number") + " (ALFA)");
			actionBar.setSubtitle(s.getString("status"));
		}

		// isNull is true both for an absent key and for JSON null, and either one hides the
		// heading and its table.
		if (data.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
			findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
			findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
		} else {
			JSONArray manifest = data.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
			TableLayout tableLayout = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);
			// Each manifest entry becomes one row with a single cell of three lines: the
			// description, then date and time joined by a space, then the city, for example
			// "Received\nD T\nCity".
			for (int i = 0; i < manifest.length(); i++) {
				TableRow tableRow = new TableRow(this);
				tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
				tableRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				TextView textView = new TextView(this);
				String datetime = TextUtils.join(" ",
						new String[]{manifest.getJSONObject(i).getString("manifest_date"),
								manifest.getJSONObject(i).getString("manifest_time")});
				String span = TextUtils.join("\n",
						new String[]{manifest.getJSONObject(i).getString("manifest_description"),
								datetime,
								manifest.getJSONObject(i).getString("city_name")});
				textView.setTextColor(getResources().getColor(R.color.primary_text));
				textView.setPadding((int) getResources().getDimension(R.dimen.table_row_padding),
						(int) getResources().getDimension(R.dimen.table_row_padding),
						(int) getResources().getDimension(R.dimen.table_row_padding),
						(int) getResources().getDimension(R.dimen.table_row_padding));
				textView.setText(span);
				tableRow.addView(textView);

				tableLayout.addView(tableRow);
			}
		}

		// The delivery status becomes one row of three cells: proof-of-delivery date and time,
		// status, and receiver.
		if (data.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
			findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
			findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
		} else {
			JSONObject deliveryInfo = data.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject(
					"delivery_status");
			TableLayout tableLayout = (TableLayout) findViewById(R.id.statusPengirimanContainer);
			TableRow tableRow = new TableRow(this);
			tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
			tableRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView textView = new TextView(this);
			textView.setTextColor(getResources().getColor(R.color.primary_text));
			textView.setPadding((int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding));
			// When only one part is present, trim drops the joining space, so pod_date "D" with a
			// null pod_time shows "D".
			if (deliveryInfo.isNull("pod_date") && deliveryInfo.isNull("pod_time")) {
				textView.setText("");
			} else {
				textView.setText(((deliveryInfo.isNull("pod_date") ? "" : deliveryInfo.getString("pod_date")) + " " + (deliveryInfo.isNull("pod_time") ? "" : deliveryInfo.getString("pod_time"))).trim());
			}
			tableRow.addView(textView);

			textView = new TextView(this);
			textView.setTextColor(getResources().getColor(R.color.primary_text));
			textView.setPadding((int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding));
			textView.setText(deliveryInfo.getString("status"));
			// Kept for the share action; it stays "" when "delivery_status" is null.
			deliveryStatus = deliveryInfo.getString("status");
			tableRow.addView(textView);
			
			textView = new TextView(this);
			textView.setTextColor(getResources().getColor(R.color.primary_text));
			textView.setPadding((int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding),
					(int) getResources().getDimension(R.dimen.table_row_padding));
			// A null receiver shows an empty cell, so the row keeps all three columns.
			if (deliveryInfo.isNull("pod_receiver")) {
				textView.setText("");
			} else {
				textView.setText(deliveryInfo.getString("pod_receiver"));
			}
			tableRow.addView(textView);

			tableLayout.addView(tableRow);
		}
	}

	private boolean handleOptionsItem(MenuItem item) {
		switch (item.getItemId()) {
		// Requests still pending through RajaOngkirClient for this activity are cancelled before
		// it finishes.
		case android.R.id.home:
			RajaOngkirClient.cancelAll(this, true);
			finish();
			return true;
		case R.id.action_share:
			// The helper's return value becomes the result, and before any result renders it
			// receives the empty defaults.
			return WaybillShareHelper.shareWaybill(this, waybillNumber, "alfa", deliveryStatus);
		}
		return false;
	}

	/**
	 * Both fields start as "" rather than null, so sharing before a result loads passes empty
	 * strings.
	 */
	private String waybillNumber = "", deliveryStatus = "";
	private LoadingDialog loadingDialog;
	private ActionBar actionBar;
	private AdView adView;
	private FrameLayout adContainer;

}
