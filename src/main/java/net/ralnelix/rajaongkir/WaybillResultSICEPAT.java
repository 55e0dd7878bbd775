/*
 * Shows the tracking result for one courier waybill: onCreate reads the intent extras and either
 * parses a JSON string it was given or posts a "waybill" request with courier "sicepat", and both
 * paths end in showResult, which fills the fixed text fields and builds table rows from the
 * response. showResult also stores the waybill number and delivery status in fields that the share
 * menu item later reads, so sharing before a result arrives sends the initial empty strings. The
 * banner ad is created in a posted Runnable, so adView stays null until that Runnable runs, which
 * is why every lifecycle method checks it. When the result carries a JNE waybill, a button opens
 * WaybillResultJNE to track that number.
 */
package net.ralnelix.rajaongkir;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

public class WaybillResultSICEPAT extends Activity {

    /**
     * Set only inside the Runnable posted from onCreate, so it is null until that Runnable runs
     * and after a failed start; onPause, onResume and onDestroy must keep their null checks.
     */
    private AdView adView; // Banner ad
    private FrameLayout adContainer;
    /**
     * Shown only on the network path; onPause, onDestroy and both callbacks dismiss it, so it must
     * be built in onCreate before any of them can run.
     */
    private LoadingDialog progressDialog;
    private ActionBar actionBar;
    /**
     * Stays "" when the response has no delivery_status node, and the share action then sends an
     * empty status.
     */
    private String deliveryStatus = "";
    /**
     * Filled from the response's summary, not from the intent extra, so it is "" until showResult
     * has succeeded at least once.
     */
    private String waybillNumber = "";
    /**
     * Cetak hasil waybill ke aplikasi dan update nomor resi
     * @param response hasil JSON
     * @throws JSONException
     */
    private void showResult(JSONObject response) throws JSONException {
        // The result layout is made visible first, so a JSONException thrown further down leaves
        // whatever fields were already filled on screen and nothing after them.
        findViewById(R.id.resiLayout).setVisibility(View.VISIBLE);
        // Both objects come from rajaongkir.result; if either key is missing, getJSONObject throws
        // JSONException and the caller's catch only prints it.
        JSONObject details = response.getJSONObject("rajaongkir")
                                    .getJSONObject("result")
                                    .getJSONObject("details");
        JSONObject summary = response.getJSONObject("rajaongkir")
                                    .getJSONObject("result")
                                    .getJSONObject("summary");

        TextView txtNoResi = (TextView) findViewById(R.id.txtNoResiValue);
        txtNoResi.setText(summary.getString("waybill_number"));

        TextView txtTanggalKirim = (TextView) findViewById(R.id.txtTanggalKirimValue);
        // Date comes from summary and time from details, joined by one space; a date "D" and a
        // time "T" show as "D T".
        String waybillTanggalJam = summary.getString("waybill_date") + " " + details.getString("waybill_time");
        txtTanggalKirim.setText(waybillTanggalJam);

        TextView txtService = (TextView) findViewById(R.id.txtServiceValue);
        txtService.setText(summary.getString("service_code"));

        TextView txtPengirim = (TextView) findViewById(R.id.txtPengirimValue);
        txtPengirim.setText(summary.getString("shipper_name"));

        TextView txtPenerima = (TextView) findViewById(R.id.txtPenerimaValue);
        txtPenerima.setText(summary.getString("receiver_name"));

        TextView txtAsal = (TextView) findViewById(R.id.txtAsalValue);
        // Origin and destination are read from the details city fields here, not from summary.
        txtAsal.setText(details.getString("shipper_city"));

        TextView txtTujuan = (TextView) findViewById(R.id.txtTujuanValue);
        txtTujuan.setText(details.getString("receiver_city"));

        TextView txtStatus = (TextView) findViewById(R.id.txtStatusValue);
        txtStatus.setText(summary.getString("status"));
        // Update waybillNumber (accessible from instance) for sharing
        waybillNumber = summary.getString("waybill_number");
        if (actionBar != null) {
            // With waybill "ABC123" the title becomes "ABC123 (SICEPAT)" and the subtitle repeats
            // the summary status.
            actionBar.setTitle(summary.getString("waybill_number") + " (SICEPAT)");
            actionBar.setSubtitle(summary.getString("status"));
        }
        /** RIWAYAT PENGIRIMAN */
        if (response.getJSONObject("rajaongkir")
                    .getJSONObject("result")
                    .isNull("manifest")) { // Node manifest null, sembunyikan
            // isNull is true both for a missing key and for an explicit JSON null, so either hides
            // the history header and its table.
            findViewById(R.id.txtRiwayatPengiriman).setVisibility(View.GONE);
            findViewById(R.id.riwayatPengirimanContainer).setVisibility(View.GONE);
        } else {
            // Riwayat pengiriman
            JSONArray manifest = response.getJSONObject("rajaongkir")
                    .getJSONObject("result")
                    .getJSONArray("manifest");
            TableLayout tableLayout = (TableLayout) findViewById(R.id.riwayatPengirimanContainer);
            // Rows are appended to whatever the table already holds, so showResult must run once
            // per activity instance or the history is duplicated.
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
                // Each entry becomes one row with a single TextView: description on the first
                // line, then date and time, e.g. "Picked up\nD T".
                String[] rowText = {
                        manifest.getJSONObject(i).getString("manifest_description"),
                        manifest_dateTime
                };
                // getDimension returns pixels as a float; the cast truncates, so 12.75px of
                // padding becomes 12.
                int dimension = (int) getResources().getDimension(R.dimen.table_row_padding);
                tvList.setTextColor(getResources().getColor(R.color.primary_text));
                tvList.setPadding(dimension, dimension, dimension, dimension);
                tvList.setText(TextUtils.join("\n", rowText));
                tableRow.addView(tvList);

                // Tambahkan table row ke table
                tableLayout.addView(tableRow);
            }
        } // END riwayat pengiriman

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

            TextView tv = new TextView(this);
            tv.setTextColor(getResources().getColor(R.color.primary_text));
            int paddingDimen = (int) getResources().getDimension(R.dimen.table_row_padding);
            // Both cells after this one reuse paddingDimen, so all three cells in the status row
            // get the same padding.
            tv.setPadding(paddingDimen, paddingDimen, paddingDimen, paddingDimen);
            // Handle jika node pod_date dan pod_time null
            // Jika pod_date dan pod_time null, isi teks dengan string kosong
            if (!informasiPengiriman.isNull("pod_date") || !informasiPengiriman.isNull("pod_time")) {
                // Jika salah satu tidak null, tampilkan tanggal dan jam
                String pod_dateTime =
                        ((informasiPengiriman.isNull("pod_date") ? "" : informasiPengiriman.getString("pod_date")) + " " +
                        (informasiPengiriman.isNull("pod_time") ? "" : informasiPengiriman.getString("pod_time"))).trim();
                // When only one of the two is present, the other becomes "" and trim removes the
                // leftover space: a null pod_date with pod_time "14:30" gives " 14:30", trimmed to
                // "14:30".
                tv.setText(pod_dateTime);
            } else {
                // Both null leaves an empty cell so the status and receiver columns keep their
                // positions.
                tv.setText("");
            }
            tableRow.addView(tv);

            TextView tv2 = new TextView(this);
            tv2.setTextColor(getResources().getColor(R.color.primary_text));
            tv2.setPadding(paddingDimen, paddingDimen, paddingDimen, paddingDimen);
            // Unlike pod_date, pod_time and pod_receiver, status is read without a null check, so
            // a missing status throws and the row is never added.
            tv2.setText(informasiPengiriman.getString("status"));
            // Update deliveryStatus (accessible from instance) for sharing
            deliveryStatus = informasiPengiriman.getString("status");
            tableRow.addView(tv2);

            TextView tv3 = new TextView(this);
            tv3.setTextColor(getResources().getColor(R.color.primary_text));
            tv3.setPadding(paddingDimen, paddingDimen, paddingDimen, paddingDimen);
            // Handle pod_receiver kosong, null
            if (informasiPengiriman.isNull("pod_receiver")) {
                // An empty first or third cell still takes up its column in the row.
                tv3.setText("");
            } else {
                tv3.setText(informasiPengiriman.getString("pod_receiver"));
            }
            tableRow.addView(tv3);

            // Only one status row is built, holding date and time, status and receiver in that
            // order.
            tableLayout.addView(tableRow);
        }
        /** END INFORMASI PENGIRIMAN */
        /** INFORMASI PENCARIAN JNE */
        if (response.getJSONObject("rajaongkir")
                .getJSONObject("result")
                .has("jne_waybill")) {
            // The branch checks has, not isNull, so the value must be a JSON object; a JSON null
            // under jne_waybill makes getJSONObject throw here.
            JSONObject infoJNE = response.getJSONObject("rajaongkir")
                    .getJSONObject("result")
                    .getJSONObject("jne_waybill");
            // getBoolean accepts true or false and the strings "true" or "false"; the button stays
            // in its layout state unless this is true.
            if (infoJNE.getBoolean("use_jne")) {
                Button btnLacakJNE = (Button) findViewById(R.id.btnLacakJNE);
                btnLacakJNE.setVisibility(View.VISIBLE);
                // Declared final so the click listener can capture it; it is read once here, not
                // on each click.
                final String jneWaybill = infoJNE.getString("jne_waybill"); // Ambil JNE waybill
                btnLacakJNE.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle extras = new Bundle();
                        extras.putString("waybillNumber", jneWaybill);
                        // Any dataType other than "json" sends the target activity down its
                        // request path, so the JNE screen fetches this number itself.
                        extras.putString("dataType", "waybillNumber");
                        // Jalankan ke class WaybillResultJNE
                        Intent intent = new Intent(WaybillResultSICEPAT.this, WaybillResultJNE.class);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                });
            } // END if use_jne true
        } // END if has jne_waybill
        /** END INFORMASI PENCARIAN JNE */
    } // END showResult
    /**
     * Inisiasi Activity ketika dibuat
     * @param savedInstanceState Data yang dikirimkan dari call
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before any findViewById below, including the one inside the
        // posted Runnable.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waybill_sicepat);
        // Ads are initialized before the banner is created in the posted Runnable.
        MobileAds.initialize(getApplicationContext());
        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // post runs the Runnable on the UI thread after the current work finishes, so the banner
        // is built after onCreate returns, not during it.
        adContainer.post(new Runnable() { // Load iklan banner
            @Override
            public void run() {
                // The listener is set before loadBanner so the borders appear only once an ad has
                // actually loaded.
                adView = new AdView(WaybillResultSICEPAT.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Tampilkan garis atas dan bawah iklan
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, WaybillResultSICEPAT.this);
            } // END run
        }); // END load iklan
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.sicepat_color)));
        }
        // Locking portrait avoids the rotation restart that would rerun onCreate and send the
        // request again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressDialog = new LoadingDialog(this);

        // Cek dataType, apakah String atau JSON
        // Handle data JSON
        Bundle extras = getIntent().getExtras(); // Ambil extras dari call
        // dataType "json" means the caller already has the response and no request or loading
        // dialog is used; this path also skips WaybillLookupTask and UsageCounter.
        if (extras.getString("dataType").equals("json")) {
            String json = extras.getString("json");
            try {
                JSONObject response = new JSONObject(json);
                showResult(response);
            } catch (JSONException e) {
                // A malformed string or missing node only prints the stack trace; the screen keeps
                // its initial layout with the result hidden.
                e.printStackTrace();
            }
        } else {
            // Handle data Nomor Resi
            progressDialog.show();

            // This local shadows the field of the same name; the field is set later from the
            // response in showResult.
            String waybillNumber = extras.getString("waybillNumber"); // Ambil waybillNumber

            RequestParams params = new RequestParams();
            params.add("waybill", waybillNumber);
            params.add("courier", "sicepat");
            // The dialog was shown just before, and every callback path below dismisses it unless
            // the activity is finishing.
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
                                // Returning early skips the dismiss and error dialog; onPause and
                                // onDestroy dismiss the loading dialog instead.
                                return;
                            }
                            progressDialog.dismiss();
                            // Any failure, whatever its status code, is reported as a network
                            // error.
                            ErrorDialogs.showNetworkError(WaybillResultSICEPAT.this);
                        }

                        // Routing this overload into the JSON one with a null body gives both
                        // failure kinds the same isFinishing check and dialogs.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // A body that is not JSON, such as an error page, is the same failure.
                            onFailure(statusCode, headers, throwable, (JSONObject) null);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (isFinishing()) { // Keluar jika Activity telah ditutup
                                // Stops a late response from touching views or showing dialogs on
                                // an activity that is closing.
                                return;
                            }
                            progressDialog.dismiss();
                            // A missing "rajaongkir" object throws straight to the outer catch,
                            // which skips the usage count.
                            try {
                                // Handle result null
                                if (response.getJSONObject("rajaongkir").isNull("result")) {
                                    // A null or absent result is treated as an unknown waybill,
                                    // not an error; the usage count is still incremented below.
                                    ErrorDialogs.showWaybillNotFound(WaybillResultSICEPAT.this);
                                } else { // Data ada
                                    try { // Proses object JSON
                                        // The history task runs only if showResult finished
                                        // without throwing; a partial render is neither saved nor
                                        // retried.
                                        showResult(response);
                                        // Simpan data ke riwayat
                                        // Parameter menggunakan array untuk doInBackground
                                        new WaybillLookupTask(getBaseContext())
                                                .execute(response);
                                        // END simpan ke riwayat
                                    } catch (JSONException e) {
                                        // The inner catch keeps a rendering failure from skipping
                                        // UsageCounter, so the count rises even when the screen is
                                        // only partly filled.
                                        e.printStackTrace();
                                    }
                                }
                                UsageCounter.incrementUsageCount(WaybillResultSICEPAT.this);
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
        // Returning true is what makes the share menu visible.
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
                // Called before finish; any response that still arrives is dropped by the
                // isFinishing checks in the callbacks.
                RajaOngkirClient.cancelAll(this, true);
                this.finish();
                handled = true;
                break;
            case R.id.action_share:
                // The result is whatever shareWaybill returns, and it uses the fields set by
                // showResult, so pressing share before a result arrives sends empty strings.
                handled = WaybillShareHelper.shareWaybill(
                        this,
                        waybillNumber,
                        "sicepat",
                        deliveryStatus
                );
                break;
            default:
                // Returning false lets the platform deal with menu items that are not handled
                // here.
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
        // All action bar handling is kept in handleMenuItem.
        return handleMenuItem(item);
    }
    /**
     * Jeda iklan dan tutup dialog saat activity di-pause
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            // The null check covers the time before the posted Runnable has created the banner.
            adView.pause();
        }
        // Dismissing here keeps the dialog from staying on screen while the activity is in the
        // background, at the cost of hiding it if the request is still running on return.
        progressDialog.dismiss();
        super.onPause();
    }
    /**
     * Bersihkan dan hancurkan komponen saat activity dihancurkan
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            // The banner is destroyed before super.onDestroy so it is released while the activity
            // still exists.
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
            // super.onResume comes first here, while onPause and onDestroy call super last, so the
            // ad resumes only after the activity has.
            adView.resume();
        }
    }
}
