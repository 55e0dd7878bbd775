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

/**
 * Shows one SiAP tracking result, either parsed from a JSON string passed in the intent or fetched
 * by waybill number. showResult appends rows to the tables without clearing them, so it must run
 * only once per activity instance.
 */
public class WaybillResultSIAP extends Activity {

    private AdView adView; // Banner Ad
    private FrameLayout adContainer;
    private LoadingDialog progressDialog;
    private ActionBar actionBar;
    /**
     * Both fields stay "" until showResult fills them, so sharing before a result arrives passes
     * empty values. deliveryStatus also stays "" when the response has no delivery_status.
     */
    private String deliveryStatus = "";
    private String waybillNumber =  "";
    /**
     * Cetak hasil pelacakan ke view
     * @param response hasil JSON yang akan dicetak
     * @throws JSONException
     */
    private void showResult(JSONObject response) throws JSONException {
        // The layout is made visible first. If a key below is missing, the JSONException leaves
        // only the fields set so far filled, and callers just log it.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
        JSONObject details = response.getJSONObject("rajaongkir")
                                    .getJSONObject("result")
                                    .getJSONObject("details");
        JSONObject summary = response.getJSONObject("rajaongkir")
                                    .getJSONObject("result")
                                    .getJSONObject("summary");
        TextView txtNoResi = (TextView) findViewById(R.id.txtNoResiValue);
        txtNoResi.setText(summary.getString("waybill_number"));
        TextView txtTanggalKirim = (TextView) findViewById(R.id.txtTanggalKirimValue);
        // The date comes from summary but the time from details, joined with one space, e.g.
        // "<date> <time>".
        String waybillTanggalJam = summary.getString("waybill_date") + " " + details.getString("waybill_time");
        txtTanggalKirim.setText(waybillTanggalJam);
        TextView txtWeight = (TextView) findViewById(R.id.txtWeightValue);
        // The weight is shown as sent, so 2.7 shows as "2.7 kg".
        txtWeight.setText(details.getString("weight") + " kg");
        TextView txtPengirim = (TextView) findViewById(R.id.txtPengirimValue);
        txtPengirim.setText(summary.getString("shipper_name"));
        TextView txtService = (TextView) findViewById(R.id.txtServiceValue);
        txtService.setText(summary.getString("service_code"));
        TextView txtAsal = (TextView) findViewById(R.id.txtAsalValue);
        txtAsal.setText(summary.getString("origin"));
        TextView txtTujuan = (TextView) findViewById(R.id.txtTujuanValue);
        txtTujuan.setText(summary.getString("destination"));
        TextView txtStatus = (TextView) findViewById(R.id.txtStatusValue);
        txtStatus.setText(summary.getString("status"));
        // Update waybillNumber (accessible from instance) for sharing
        waybillNumber = summary.getString("waybill_number");
        if (actionBar != null) {
            // Gives e.g. "<number> (SiAP!)". The subtitle is the summary status, not the
            // delivery_status status that is kept for sharing.
            actionBar.setTitle(summary.getString("waybill_number") + " (SiAP!)");
            actionBar.setSubtitle(summary.getString("status"));
        }
        /** RIWAYAT PENGIRIMAN */
        if (response.getJSONObject("rajaongkir")
            .getJSONObject("result")
            .isNull("manifest")) { // Node manifest null, sembunyikan
            // Header and table are hidden together so no empty section is left. isNull is true
            // both for a missing key and for JSON null.
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        } else { // Manifest ada, masukkan ke dalam table
            JSONArray manifest = response.getJSONObject("rajaongkir")
                    .getJSONObject("result")
                    .getJSONArray("manifest");
            TableLayout tableLayout = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);
            // One row per manifest entry, in response order. An empty array keeps the header
            // visible above an empty table.
            for (int i = 0; i < manifest.length(); ++i) {
                // Buat komponen table row
                TableRow tableRow = new TableRow(this);
                tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
                TableRow.LayoutParams params = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT
                );
                tableRow.setLayoutParams(params);
                TextView tvList = new TextView(this);
                String manifest_dateTime =
                        TextUtils.join(" ", new String[]{
                                manifest.getJSONObject(i).getString("manifest_date"),
                                manifest.getJSONObject(i).getString("manifest_time")
                        });
                // Each row holds three lines: description, date and time, and city.
                String[] rowText = {
                        manifest.getJSONObject(i).getString("manifest_description"),
                        manifest_dateTime,
                        manifest.getJSONObject(i).getString("city_name")
                };
                // getDimension returns pixels as a float and the cast drops the fraction, so 12.75
                // becomes 12.
                int dimension = (int) getResources().getDimension(R.dimen.table_row_padding);
                tvList.setTextColor(getResources().getColor(R.color.primary_text));
                tvList.setPadding(dimension, dimension, dimension, dimension);
                tvList.setText(TextUtils.join("\n", rowText));
                tableRow.addView(tvList);

                // Tambahkan table row ke table
                tableLayout.addView(tableRow);
            }
        } // END riwayat pengiriman
        /** END RIWAYAT PENGIRIMAN */

        /** INFORMASI PENGIRIMAN */
        if (response.getJSONObject("rajaongkir")
            .getJSONObject("result")
            .isNull("delivery_status")) { // Node delivery_status null, sembunyikan
            findViewById(R.id.txtStatusPengiriman).setVisibility(View.GONE);
            findViewById(R.id.statusPengirimanContainer).setVisibility(View.GONE);
        } else {
            JSONObject informasiPengiriman = response.getJSONObject("rajaongkir")
                    .getJSONObject("result")
                    .getJSONObject("delivery_status");

            TableLayout tableLayout = (TableLayout) findViewById(R.id.statusPengirimanContainer);
            TableRow tableRow = new TableRow(this);
            tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_border));
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT
            );
            tableRow.setLayoutParams(params);

            // This single row holds three cells in order: proof-of-delivery date and time, status,
            // receiver.
            TextView tv = new TextView(this);
            tv.setTextColor(getResources().getColor(R.color.primary_text));
            int paddingDimen = (int) getResources().getDimension(R.dimen.table_row_padding);
            tv.setPadding(paddingDimen, paddingDimen, paddingDimen, paddingDimen);
            // Handle jika node pod_date dan pod_time null
            // Jika pod_date dan pod_time null, isi teks dengan string kosong
            if (!informasiPengiriman.isNull("pod_date") || !informasiPengiriman.isNull("pod_time")) {
                // Jika salah satu tidak null, tampilkan tanggal dan jam
                String pod_dateTime =
                        ((informasiPengiriman.isNull("pod_date") ? "" : informasiPengiriman.getString("pod_date")) + " " +
                        (informasiPengiriman.isNull("pod_time") ? "" : informasiPengiriman.getString("pod_time"))).trim();
                tv.setText(pod_dateTime);
            } else {
                tv.setText("");
            }
            tableRow.addView(tv);

            TextView tv2 = new TextView(this);
            tv2.setTextColor(getResources().getColor(R.color.primary_text));
            tv2.setPadding(paddingDimen, paddingDimen, paddingDimen, paddingDimen);
            tv2.setText(informasiPengiriman.getString("status"));
            // Update deliveryStatus (accessible from instance) for sharing
            deliveryStatus = informasiPengiriman.getString("status");
            tableRow.addView(tv2);

            TextView tv3 = new TextView(this);
            tv3.setTextColor(getResources().getColor(R.color.primary_text));
            tv3.setPadding(paddingDimen, paddingDimen, paddingDimen, paddingDimen);
            // Handle pod_receiver kosong
            if (informasiPengiriman.isNull("pod_receiver")) {
                // A null receiver gives an empty cell, so the row still has three columns.
                tv3.setText("");
            } else {
                tv3.setText(informasiPengiriman.getString("pod_receiver"));
            }
            tableRow.addView(tv3);

            tableLayout.addView(tableRow);
        }
        /** END INFORMASI PENGIRIMAN */
    }
    /**
     * Inisiasi Activity ketika dijalankan
     * @param savedInstanceState Data Bundle dikirimkan ke sini
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_siap);
        MobileAds.initialize(getApplicationContext());
        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // Posting defers creating the ad until after onCreate has returned and the container is
        // attached. Until then adView is null, which the lifecycle methods check for.
        adContainer.post(new Runnable() { // Load iklan banner
            @Override
            public void run() {
                adView = new AdView(WaybillResultSIAP.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Tampilkan garis atas dan bawah iklan
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultSIAP.this);
            } // END run
        }); // END load iklan
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.siap_color)));
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        progressDialog = new LoadingDialog(this);
        // Cek dataType, apakah String atau JSON
        // Handle data JSON
        Bundle extras = getIntent().getExtras(); // Ambil extras dari call
        // Any dataType other than "json" is treated as a waybill number to look up. The JNE button
        // in the SICEPAT screen relies on this.
        if (extras.getString("dataType").equals("json")) {
            String json = extras.getString("json");
            try {
                JSONObject response = new JSONObject(json);
                // A malformed string is only logged. The screen is then left without a result and
                // without an error dialog.
                showResult(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Handle data Nomor Resi
            progressDialog.show();

            // This local shadows the field. The field is set only from the response inside
            // showResult.
            String waybillNumber = extras.getString("waybillNumber"); // Ambil waybillNumber

            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            // The same courier code is passed when sharing.
            params.add("courier", "siap");
            RajaOngkirClient.postWithVolume(
                getApplicationContext(),
                "waybill",
                params,
                new JsonHttpResponseHandler()
                {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // A failure that arrives after the screen started finishing is dropped too.
                        if (isFinishing()) {
                            return;
                        }
                        progressDialog.dismiss();
                        ErrorDialogs.showNetworkError(WaybillResultSIAP.this);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A body that is not JSON, such as an error page, is the same failure.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A response that arrives after the activity is finishing is dropped, so
                        // no views or dialogs are touched on a closing screen.
                        if (isFinishing()) { // Keluar jika Activity telah ditutup
                            return;
                        }
                        progressDialog.dismiss();
                        try {
                            // Handle result null dan object
                            if (response.getJSONObject("rajaongkir").isNull("result")) {
                                // A result that is JSON null or missing is reported as not found,
                                // and nothing is saved to history.
                                ErrorDialogs.showWaybillNotFound(WaybillResultSIAP.this);
                            } else { // Data ada
                                try { // Proses data JSON
                                    // History is saved only after showResult completes. If
                                    // showResult throws, the result is not saved.
                                    showResult(response);
                                    // Simpan data ke riwayat
                                    // Parameter menggunakan array untuk doInBackground
                                    new WaybillLookupTask(getBaseContext())
                                            .execute(response);
                                    // END simpan ke riwayat
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Counted for every response handled here, including not-found.
                            // Failures, late responses and a response without a rajaongkir object
                            // are not counted.
                            UsageCounter.incrementUsageCount(WaybillResultSIAP.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } // END onSuccess
                } // END JsonHttpResponseHandler
            ); // END postWithVolume

        } // END if cek dataType
    }
    /**
     * Tambahkan menu ke dalam action bar
     * @param menu Object Menu aktivitas ini
     * @return Menu ditambahkan, nilai return harus true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }
    /**
     * Tindakan saat salah satu opsi dari action bar dipilih
     * @param item Item menu dari action bar
     * @return True jika item nya dihandle, false jika tidak
     */
    private boolean handleMenuItem(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Outstanding requests are cancelled before the screen finishes.
                RajaOngkirClient.cancelAll(this, true);
                this.finish();
                handled = true;
                break;
            case R.id.action_share:
                // Uses the fields filled by showResult. Both are "" if no result has been shown.
                handled = WaybillShareHelper.shareWaybill(
                    this,
                    waybillNumber,
                    "siap",
                    deliveryStatus
                );
                break;
            default:
                handled =  false;
        }
        return handled;
    }
    /**
     * Handle klik action bar
     * @param item Item yang diklik
     * @return true apabila telah dihandle, false bila tidak
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }
    /**
     * Jeda iklan dan tutup dialog saat activity di-pause
     */
    @Override
    protected void onPause() {
        // adView is assigned only inside the posted runnable, so it can still be null if the
        // screen pauses first.
        if (adView != null) {
            adView.pause();
        }
        // Covers a lookup still in flight when the screen leaves the foreground.
        progressDialog.dismiss();
        super.onPause();
    }
    /**
     * Bersihkan dan hancurkan komponen saat activity dihancurkan
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        progressDialog.dismiss();
        super.onDestroy();
    }
    /**
     * Resume iklan saat aplikasi aktif kembali
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
