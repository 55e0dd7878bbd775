/*
 * Shows the tracking result for one waybill as a title and a list of manifest entries. The extras
 * either carry a complete response as JSON or a waybill number, which is posted with courier
 * "exaq" to "waybill" behind a loading dialog. Both paths end in populateResult, which sets the
 * title and the share fields from the summary, then fills manifestEntries and notifies the list
 * adapter. A banner ad is created in a runnable queued on its container, and the lifecycle methods
 * forward to it once it exists.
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
import android.widget.FrameLayout;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.courier.BannerAdLoader;
import app.courier.ErrorDialogs;
import app.courier.WaybillLookupTask;
import app.courier.UsageCounter;
import app.courier.InternationalManifestEntry;
import app.courier.InternationalManifestAdapter;
import app.courier.WaybillShareHelper;
import app.courier.LoadingDialog;
import app.courier.RajaOngkirClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaybillResultEXAQ extends Activity {

	private LoadingDialog loadingDialog;

    private ActionBar actionBar;

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * The adapter is given this same list, so entries added here reach the ListView after
     * notifyDataSetChanged. It is never cleared, so a second populateResult would append
     * duplicates.
     */
    private List<InternationalManifestEntry> manifestEntries = new ArrayList<InternationalManifestEntry>();

    /**
     * Taken from the summary status, unlike screens that read it from delivery_status.
     */
    private String deliveryStatus = "";
    private String waybillNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waybill_exaq);

        MobileAds.initialize(getApplicationContext());

        adContainer = findViewById(R.id.ad_view_container);
        // Queued on the container, so the ad view is created only after onCreate returns; adView
        // stays null until then.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultEXAQ.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultEXAQ.this);
            }
        });

		// Set up the form.
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.exaq_color)));
        }
		// Prevents rotation from recreating the activity and repeating the request in onCreate.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		loadingDialog = new LoadingDialog(this);


        // A dataType of "json" renders the "json" extra directly; any other value fetches by
        // "waybillNumber". A JSON parse failure only prints a stack trace.
        Bundle b = getIntent().getExtras();
        if (b.getString("dataType").equals("json")) {
            String json = b.getString("json");
            try {
                populateResult(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadingDialog.show();

            String waybill = b.getString("waybillNumber");
            RequestParams params = new RequestParams();
            params.add("waybill", waybill);
            params.add("courier", "exaq");

            RajaOngkirClient.postWithVolume(getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure that arrives after the screen started finishing is dropped too.
                    if (isFinishing()) return;
                    loadingDialog.dismiss();
                    ErrorDialogs.showNetworkError(WaybillResultEXAQ.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A body that is not JSON, such as an error page, is the same failure.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }

                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (isFinishing()) return;

                    loadingDialog.dismiss();

                    try {
                        // A null result means the waybill was not found, so a dialog is shown
                        // instead of the list.
                        if (response.getJSONObject("rajaongkir").isNull("result")) {
                            ErrorDialogs.showWaybillNotFound(WaybillResultEXAQ.this);
                        } else {
                            try {
                                populateResult(response);
                                // Runs only when populateResult completed, because a JSONException
                                // jumps past it.
                                new WaybillLookupTask(getBaseContext()).execute(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Counted for found and not-found answers alike, but not when "rajaongkir"
                        // is missing.
                        UsageCounter.incrementUsageCount(WaybillResultEXAQ.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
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
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Leaving mid-request closes the dialog, and it is not shown again on resume.
        loadingDialog.dismiss();
        super.onPause();
    }

	/**
	 * Title and share fields are set before the manifest is read, so they are in place even when
	 * the manifest is null or an entry throws.
	 */
	private void populateResult(JSONObject json) throws JSONException {

        JSONObject summary = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");
        deliveryStatus = summary.getString("status");
        waybillNumber = summary.getString("waybill_number");

        if (actionBar != null) {
            actionBar.setTitle(summary.getString("waybill_number") + " (EXAQ)");
            actionBar.setSubtitle(summary.getString("status"));
        }

		// A null manifest returns early, leaving the list without an adapter and empty.
		if (json.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest"))
            return;

        JSONArray manifestArray = json.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");

        ListView lsvManifest = (ListView) findViewById(R.id.manifestList);
        InternationalManifestAdapter adapter = new InternationalManifestAdapter(WaybillResultEXAQ.this, manifestEntries);
        lsvManifest.setAdapter(adapter);

        for (int i = 0; i < manifestArray.length(); i++) {

            String manifestDescription = manifestArray.getJSONObject(i).getString("manifest_description");
            // Date and time are joined by one space, e.g. "d" and "t" give "d t".
            String datetime = manifestArray.getJSONObject(i).getString("manifest_date") + " " + manifestArray.getJSONObject(i).getString("manifest_time");
            String cityName = manifestArray.getJSONObject(i).getString("city_name");

            // The constructor takes the date-time first, then the description, then the city,
            // which differs from the order the fields are read.
            InternationalManifestEntry manifestEntry = new InternationalManifestEntry(datetime, manifestDescription, cityName);
            this.manifestEntries.add(manifestEntry);
        }

        // Called once after the loop, so the list redraws one time for all entries.
        adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.share, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuAction(item);
	}

    /**
     * Share passes the stored number, the code "exaq" and the stored status. Home calls the
     * client's cancelAll with this activity and finishes, so late callbacks return early on
     * isFinishing(). Other items return false.
     */
    private boolean handleMenuAction(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            return WaybillShareHelper.shareWaybill(this, waybillNumber, "exaq", deliveryStatus);
        }
        if (id == android.R.id.home) {
            RajaOngkirClient.cancelAll(this, true);
            finish();
            return true;
        }
        return false;
    }
}
