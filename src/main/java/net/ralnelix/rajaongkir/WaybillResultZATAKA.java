/*
 * Shows the tracking result of one ZATAKA waybill. onCreate either parses a JSON string handed in
 * through the intent extras, or posts the waybill number and courier code "zataka" to the
 * "waybill" endpoint and waits for the reply behind a loading dialog. showWaybillResult is the
 * shared step. It fills the summary fields and action bar, builds the manifest and delivery status
 * tables, and stores waybillNumber and courierStatus for the share menu item. A banner ad is
 * created after the layout is posted and is paused, resumed and destroyed alongside the activity.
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

public class WaybillResultZATAKA extends Activity {

    private LoadingDialog loadingIndicator;
    private FrameLayout adContainer;
    private AdView adView;
    private ActionBar actionBar;
    /**
     * Both start empty, so sharing before a result is shown passes empty strings rather than null.
     */
    private String courierStatus="";
    private String waybillNumber="";

    /**
     * Expects rajaongkir.result with details and summary objects. Any missing required key makes
     * getString throw JSONException part way, leaving fields already set in place. Every caller
     * catches and only prints that exception.
     */
    private void showWaybillResult(JSONObject jsonObject) throws JSONException {
        // The result layout is revealed before parsing, so it stays visible even if a later key is
        // missing.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);

        JSONObject detail = jsonObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("details");
        JSONObject summary = jsonObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary");
        TextView txtNoResi = (TextView) findViewById(R.id.txtNoResiValue);
        txtNoResi.setText(summary.getString("waybill_number"));
        TextView txtTanggalKirim = (TextView) findViewById(R.id.txtTanggalKirimValue);
        // The date comes from summary and the time from details, joined by one space.
        txtTanggalKirim.setText(summary.getString("waybill_date") + " " + detail.getString("waybill_time"));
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
        // Read later by handleMenuItem when the result is shared.
        waybillNumber = summary.getString("waybill_number");

        // getActionBar returns null when the theme has no action bar.
        if (actionBar!=null) {
            actionBar.setTitle(summary.getString("waybill_number") + " (ZATAKA)");
            actionBar.setSubtitle(summary.getString("status"));
        }

        // history pengiriman
        if(jsonObject.getJSONObject("rajaongkir").getJSONObject("result").isNull("manifest")) {
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONArray manifest = jsonObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONArray("manifest");
            TableLayout riwayatPengirimanContainer = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);
            // One row per manifest entry, in array order. Each row has a single cell holding three
            // lines: description, date and time, and city name.
            for (int i = 0; i < manifest.length(); i++) {
                TableRow tr = new TableRow(this);
                tr.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                tr.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView textView = new TextView(this);
                // Date and time are joined by a space into the second line of the cell.
                String dateTime = TextUtils.join(" ", new String[] {manifest.getJSONObject(i).getString("manifest_date"), manifest.getJSONObject(i).getString("manifest_time")});
                String texts[] = {manifest.getJSONObject(i).getString("manifest_description"), dateTime, manifest.getJSONObject(i).getString("city_name")};
                textView.setTextColor(getResources().getColor(R.color.primary_text));
                textView.setPadding(
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding),
                        (int) getResources().getDimension(R.dimen.table_row_padding)
                );
                textView.setText(TextUtils.join("\n", texts));
                tr.addView(textView);

                // Rows are appended after whatever the table already holds.
                riwayatPengirimanContainer.addView(tr);
            }
        }

        // status pengiriman
        if(jsonObject.getJSONObject("rajaongkir").getJSONObject("result").isNull("delivery_status")) {
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONObject statusPengiriman = jsonObject.getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("delivery_status");
            TableLayout statusPengirimanContainer = (TableLayout) findViewById(R.id.statusPengirimanContainer);
            TableRow tr = new TableRow(this);
            tr.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
            tr.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView textView = new TextView(this);
            textView.setTextColor(getResources().getColor(R.color.primary_text));
            textView.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            // When only one of pod_date or pod_time is null, that part becomes empty and trim
            // removes the joining space. A date with no time shows the date alone.
            if(statusPengiriman.isNull("pod_date") && statusPengiriman.isNull("pod_time")) {
                textView.setText("");
            } else {
                textView.setText(((statusPengiriman.isNull("pod_date") ? "" : statusPengiriman.getString("pod_date")) + " " + (statusPengiriman.isNull("pod_time") ? "" : statusPengiriman.getString("pod_time"))).trim());
            }
            tr.addView(textView);

            textView = new TextView(this);
            textView.setTextColor(getResources().getColor(R.color.primary_text));
            textView.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            textView.setText(statusPengiriman.getString("status"));
            // Only set when delivery_status is present. Otherwise the share action gets the
            // initial empty string.
            courierStatus = statusPengiriman.getString("status");
            tr.addView(textView);

            textView = new TextView(this);
            textView.setTextColor(getResources().getColor(R.color.primary_text));
            textView.setPadding(
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding),
                    (int) getResources().getDimension(R.dimen.table_row_padding)
            );
            // A null or missing receiver leaves the third cell blank, so the row keeps three
            // columns.
            if(statusPengiriman.isNull("pod_receiver")) {
                textView.setText("");
            } else {
                textView.setText(statusPengiriman.getString("pod_receiver"));
            }
            tr.addView(textView);

            statusPengirimanContainer.addView(tr);
        }
    }

    /**
     * Returning false for other ids reports the item as not handled here.
     */
    private boolean handleMenuItem(MenuItem item){
        switch (item.getItemId()) {
            case R.id.action_share:
                // The courier code passed to the share helper matches the one sent in the request.
                return WaybillShareHelper.shareWaybill(this, waybillNumber, "zataka", courierStatus);
            case android.R.id.home:
                // After cancelAll the activity finishes. A reply that still arrives finds
                // isFinishing true and is dropped.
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
        setContentView(R.layout.activity_waybill_zataka);

        // Application context is passed so the SDK holds no reference to this activity.
        MobileAds.initialize(this.getApplicationContext());
        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // post queues the ad setup on the UI thread to run after the container is attached,
        // instead of during onCreate. Until it runs, adView is null, which every lifecycle method
        // below checks.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(WaybillResultZATAKA.this);
                // The borders around the ad stay hidden until an ad actually loads, so no empty
                // framed box is shown.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultZATAKA.this);
            }
        });

        actionBar = getActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.zataka_color)));
        }
        // The screen is locked to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.loadingIndicator = new LoadingDialog(this);

        Bundle extras = getIntent().getExtras();

        // extras must carry dataType. The "json" path only displays the given data, with no
        // request, history save or usage count. Any other value takes the network path.
        if (extras.getString("dataType").equals("json")) {
            String json = extras.getString("json");
            try {
                this.showWaybillResult(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Shown before the request starts. Each callback below dismisses it unless the
            // activity is finishing.
            loadingIndicator.show();

            // This local only builds the request. The field of the same name is filled from the
            // reply in showWaybillResult.
            final String waybillNumber = extras.getString("waybillNumber");
            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            params.add("courier", "zataka");
            // The application context is passed to the client, while the handler below reaches
            // this activity through isFinishing and the dialogs.
            RajaOngkirClient.postWithVolume(this.getApplicationContext(), "waybill", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    // A reply after the user has left returns before touching views or the dialog.
                    if (isFinishing()) {
                        return;
                    }

                    loadingIndicator.dismiss();

                    try {
                        // A null or missing result means the waybill was not found, and an error
                        // dialog is shown instead of the result.
                        if (!jsonObject.getJSONObject("rajaongkir").isNull("result")) {
                            try {
                                showWaybillResult(jsonObject);
                                // History is saved only after the result was shown without a
                                // JSONException.
                                WaybillLookupTask saveWaybillLookupHistory = new WaybillLookupTask(getBaseContext());
                                saveWaybillLookupHistory.execute(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ErrorDialogs.showWaybillNotFound(WaybillResultZATAKA.this);
                        }

                        // Counts found and not-found replies alike. It is skipped only when
                        // rajaongkir itself is missing, because the outer catch takes over.
                        UsageCounter.incrementUsageCount(WaybillResultZATAKA.this);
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
                    // Any failure, HTTP or parsing, leads to the same network error dialog.
                    ErrorDialogs.showNetworkError(WaybillResultZATAKA.this);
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
        // Adds the share action referred to as R.id.action_share in handleMenuItem.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // adView is still null if the posted setup never ran.
        if (this.adView != null) {
            this.adView.destroy();
        }

        // Dismissing here and in onPause closes the dialog whenever the activity leaves the
        // screen.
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

        this.loadingIndicator.dismiss();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // super.onResume runs first, and the ad resumes after it; in onPause the ad pauses before
        // super.onPause.
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
    }
}
