/*
 * Fetches international shipping rates for one origin, destination and weight, sending one request
 * per courier in the couriers extra, and lists the results cheapest first. Each response adds its
 * services to the shared results list, registers the courier in the filter dialog and re-sorts the
 * list. The answered and progress counters track how many requests have come back. Failed requests
 * pass through the same path, so both counters still reach the courier count. A multiple-choice
 * courier dialog narrows the list through the adapter's filter, and tapping a row opens
 * InternationalRateDetail with that rate as extras. Without a connection no request is sent and an
 * offline message is shown instead.
 */
package net.ralnelix.rajaongkir;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orhanobut.dialogplus.ViewHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.DialogPlus;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.courier.BannerAdLoader;
import app.courier.ConnectionChecker;
import app.courier.CourierRate;
import app.courier.CourierRatesAdapter;
import app.courier.RajaOngkirClient;
import app.courier.UsageCounter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternationalRatesResult extends Activity {

    /**
     * Parsed rates from every response, kept in sorted order; resultAdapter wraps this same list,
     * so changes are followed by notifyDataSetChanged.
     */
    private List<CourierRate> results = new ArrayList<CourierRate>();
    private CourierRatesAdapter resultAdapter;
    private NumberProgressBar progressBar;
    /**
     * Percentage shown by the bar, raised by 100 / couriers.length in integer steps as each
     * request finishes.
     */
    private Integer progress = 0;
    /**
     * Requests answered so far, failed ones included. The empty state waits for the last answer.
     */
    private int answered = 0;
    private DialogPlus filterDialog;
    /**
     * Feeds the filter dialog's list through courierNames; a courier is added only when its
     * response had at least one service.
     */
    private ArrayAdapter<String> courierAdapter;
    private List<String> courierNames = new ArrayList<String>();
    /**
     * Courier codes from the intent. Its length is the number of requests, the target for answered
     * and the divisor for each progress step.
     */
    private CharSequence[] couriers;
    /**
     * Lowercased names of the checked couriers, with no duplicates.
     */
    private List<String> selectedCouriers = new ArrayList<String>();
    /**
     * USD-to-IDR multiplier from the latest OK response; 1.00 when that response has no currency
     * object.
     */
    private Double usdToIdrRate;
    private FrameLayout adContainer;
    private AdView adView;

    private void inflateMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.result, menu);
    }

    /**
     * Posts the rate request for a single courier and merges the answer into results. onCreate
     * starts one call per courier at once, so every callback works on the same lists and counters.
     */
    private void fetchRates(String origin, String destination, Integer weight, String courier) {
        RequestParams rateParams = new RequestParams();
        rateParams.add("origin", origin);
        rateParams.add("destination", destination);
        rateParams.add("weight", weight.toString());
        rateParams.add("courier", courier);
        RajaOngkirClient.postWithVolume(getApplicationContext(), "v2/internationalCost", rateParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Starts at 400 so a body without a readable status code is treated as not OK and
                // its parsing is skipped.
                Integer status = 400;
                try {
                    status = response.getJSONObject("rajaongkir").getJSONObject("status").getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (status == 200) {
                    try {
                        // Read before the loop because every USD service below is converted with
                        // it; if reading fails, the previous value is kept.
                        if (response.getJSONObject("rajaongkir").isNull("currency")) {
                            usdToIdrRate = 1.00;
                        } else {
                            usdToIdrRate = response.getJSONObject("rajaongkir").getJSONObject("currency").getDouble("value");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONArray couriers = response.getJSONObject("rajaongkir").getJSONArray("results");
                        // Each courier object has a code, a name and a costs array; one
                        // CourierRate is made per entry in costs.
                        for (int i = 0; i < couriers.length(); i++) {
                            String courierName = couriers.getJSONObject(i).getString("code").toUpperCase();
                            String courierDescription = couriers.getJSONObject(i).getString("name");
                            JSONArray rates = couriers.getJSONObject(i).getJSONArray("costs");
                            // A courier with an empty costs array adds nothing, not even a filter
                            // entry.
                            if (rates.length() != 0) {
                                for (int j = 0; j < rates.length(); j++) {
                                    String serviceCode = rates.getJSONObject(j).getString("service");
                                    Double cost = rates.getJSONObject(j).getDouble("cost");
                                    String currency = rates.getJSONObject(j).getString("currency");

                                    CourierRate courierRate = new CourierRate();
                                    courierRate.setCourierName(courierName);
                                    courierRate.setDescription(courierDescription);
                                    courierRate.setServiceCode(serviceCode);

                                    // Worked example: a USD cost of 10 at a rate of 15000 stores
                                    // cost 10 USD and costIdr 150000 IDR. Any other currency is
                                    // stored as an IDR cost with a null costIdr.
                                    if (currency.toLowerCase().equals("usd")) {
                                        courierRate.setCost(cost, "USD");
                                        courierRate.setCostIdr((cost * usdToIdrRate), "IDR");
                                    } else {
                                        courierRate.setCost(cost, "IDR");
                                        courierRate.setCostIdr(null, null);
                                    }

                                    results.add(courierRate);
                                }

                                // Added once per response, so the filter lists couriers in the
                                // order their answers arrive.
                                courierAdapter.add(courierName);
                                courierAdapter.notifyDataSetChanged();
                            }
                        }

                        // Counted only when the whole results array parsed without error.
                        UsageCounter.incrementUsageCount(InternationalRatesResult.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Re-sorts the whole list after every response, so later rows are placed by price
                // rather than appended. For example, a USD rate with costIdr 150000 sorts after an
                // IDR rate of 120000.
                Collections.sort(results, new Comparator<CourierRate>() {
                    // Orders by the IDR cost where there is one, otherwise by the original cost
                    @Override
                    public int compare(CourierRate first, CourierRate second) {
                        Double firstCost = first.getCostIdr() != null ? first.getCostIdr() : first.getCost();
                        Double secondCost = second.getCostIdr() != null ? second.getCostIdr() : second.getCost();
                        if (firstCost < secondCost) {
                            return -1;
                        }
                        if (firstCost > secondCost) {
                            return 1;
                        }
                        return 0;
                    }
                });
                resultAdapter.notifyDataSetChanged();

                // Shown once every request has been answered and none has produced a row.
                if (++answered == couriers.length && results.isEmpty()) {
                    ImageView noResultImage = (ImageView) findViewById(R.id.noResultImage);
                    TextView noResult = (TextView) findViewById(R.id.noResult);
                    TextView noResultDesc = (TextView) findViewById(R.id.noResultDescription);
                    noResultImage.setVisibility(View.VISIBLE);
                    noResult.setVisibility(View.VISIBLE);
                    noResultDesc.setVisibility(View.VISIBLE);
                }
            }

            // An empty object makes the first getJSONObject call inside onSuccess throw, so status
            // stays 400 and only the sort and the counting run.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Handled as a response without a readable status, so a failed courier counts
                // toward the empty state. onFinish still advances the bar, so it also counts
                // toward completion.
                onSuccess(statusCode, headers, new JSONObject());
            }

            // Casting null to JSONObject selects the overload above rather than calling this
            // method again.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A body that is not JSON, such as an error page, is the same failure.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            // Runs after each request, whether it succeeded or failed. With three couriers the bar
            // moves to 33, 66 and 99, then hides because 99 is above 95.
            @Override
            public void onFinish() {
                progressBar.setVisibility(View.VISIBLE);
                progress = progress + (100 / couriers.length);
                progressBar.setProgress(progress);
                if (progress > 95) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Up asks the client to cancel requests before finishing. The filter item toggles the dialog
     * built in onCreate.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                RajaOngkirClient.cancelAll(InternationalRatesResult.this, true);
                finish();
                return true;
            case R.id.action_filter:
                if (filterDialog.isShowing()) {
                    filterDialog.dismiss();
                } else {
                    filterDialog.show();
                }
                return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        MobileAds.initialize(getApplicationContext());

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // Ad creation is posted to the container, so adView stays null until the runnable runs;
        // the lifecycle overrides check it for that reason.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(InternationalRatesResult.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        InternationalRatesResult.this.findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        InternationalRatesResult.this.findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, InternationalRatesResult.this);
            }
        });

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressBar = (NumberProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // The bar's height comes from a dimension resource and its percentage text is hidden, so
        // only the bar shows.
        progressBar.setReachedBarHeight(getResources().getDimension(R.dimen.progressbar_height));
        progressBar.setUnreachedBarHeight(getResources().getDimension(R.dimen.progressbar_height));
        progressBar.setProgressTextSize(0);
        progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);

        ListView rateView = (ListView) findViewById(R.id.list);
        // The adapter wraps the same results list that the request callbacks fill.
        resultAdapter = new CourierRatesAdapter(InternationalRatesResult.this, results);
        rateView.setAdapter(resultAdapter);

        final Bundle bundle = getIntent().getExtras();
        final String originLabel = bundle.getString("originLabel");
        final String destinationLabel = bundle.getString("destinationLabel");
        final Integer weight = bundle.getInt("weight");

        // The title and subtitle need the action bar; weight uses dot grouping, e.g. 2500 grams as
        // 2.500.
        if (actionBar != null) {
            actionBar.setTitle(originLabel + " " + getResources().getString(R.string.to_label) + " " + destinationLabel);

            NumberFormat weightFormatter = NumberFormat.getNumberInstance(Locale.ITALIAN);
            weightFormatter.setGroupingUsed(true);
            actionBar.setSubtitle(getResources().getString(R.string.weightSubTitle) + " " + weightFormatter.format(weight) + " " + getResources().getString(R.string.weightGrams));
        }

        // Sends the tapped rate and the route to the detail screen. costIDR is put only when the
        // rate has an IDR conversion, and the detail screen keys its IDR display on whether that
        // key exists.
        rateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CourierRate result = (CourierRate) parent.getItemAtPosition(position);
                Intent intent = new Intent(InternationalRatesResult.this, InternationalRateDetail.class);

                Bundle bundle = new Bundle();

                bundle.putString("originLabel", originLabel);
                bundle.putString("destinationLabel", destinationLabel);
                bundle.putInt("weight", weight);

                bundle.putString("courierName", result.getCourierName());
                bundle.putString("courierDescription", result.getDescription());
                bundle.putString("serviceCode", result.getServiceCode());

                bundle.putDouble("cost", result.getCost());
                if (result.getCostIdr() != null) {
                    bundle.putDouble("costIDR", result.getCostIdr());
                }

                bundle.putString("currencyCodeIDR", result.getCurrencyIdr());
                bundle.putString("currencyCodeUSD", result.getCurrency());

                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Must be read before fetchRates runs, because every callback divides by its length or
        // compares against it.
        couriers = bundle.getCharSequenceArray("couriers");
        String origin = bundle.getString("origin");
        String destination = bundle.getString("destination");

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.courier_filter_dialog, null);

        // Starts empty; fetchRates adds names as responses arrive.
        courierAdapter = new ArrayAdapter<String>(this, R.layout.courier_filter_row, courierNames);
        ListView list = (ListView) view.findViewById(R.id.courierList);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(courierAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView tv = (CheckedTextView) view;
                String checkedCourier;

                if (tv != null) {
                    checkedCourier = tv.getText().toString().toLowerCase();

                    // In multiple-choice mode the row's checked state already reflects this tap,
                    // so it decides whether the courier is added or removed.
                    if (tv.isChecked()) {
                        if (!selectedCouriers.contains(checkedCourier)) {
                            selectedCouriers.add(checkedCourier);
                        }
                    } else {
                        if (selectedCouriers.contains(checkedCourier)) {
                            selectedCouriers.remove(checkedCourier);
                        }
                    }

                    // Checked couriers are joined with dashes, e.g. jne and pos give jne-pos; with
                    // none checked the filter gets an empty string.
                    final String filterable = selectedCouriers.isEmpty() ? "" :
                            TextUtils.join("-", selectedCouriers);

                    resultAdapter.getFilter().filter(filterable);
                }
            }
        });

        // Cancel and back press both just dismiss the dialog, so the checked rows and the current
        // filter stay in place.
        filterDialog = DialogPlus.newDialog(InternationalRatesResult.this).setContentHolder(new ViewHolder(view))
                .setCancelable(true)
                .setGravity(Gravity.TOP)
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus dialog) {
                        dialog.dismiss();
                    }
                })
                .setOnBackPressListener(new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus dialog) {
                        dialog.dismiss();
                    }
                }).setHeader(R.layout.courier_filter_header).create();

        boolean isConnected = ConnectionChecker.isConnected(getApplicationContext());

        if (isConnected) {
            // A null couriers extra sends no requests and leaves the empty-state views hidden.
            if (couriers != null) {
                for (CharSequence s : couriers) {
                    fetchRates(origin, destination, weight, s.toString());
                }
            }
        } else {
            // The no-result views are reused for the offline message, with a different image and
            // different texts.
            ImageView noResultImage = (ImageView) findViewById(R.id.noResultImage);
            noResultImage.setImageResource(R.drawable.ic_action_wifi);
            TextView noResult = (TextView) findViewById(R.id.noResult);
            noResult.setText(R.string.noConnectionError);
            TextView noResultDesc = (TextView) findViewById(R.id.noResultDescription);
            noResultDesc.setText(R.string.noConnectionErrorDescription);
            noResultImage.setVisibility(View.VISIBLE);
            noResult.setVisibility(View.VISIBLE);
            noResultDesc.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        inflateMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    protected void onPause() {
        // The ad is paused, resumed or destroyed only once the posted runnable has created it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Asks the client to cancel requests as the activity is destroyed.
        RajaOngkirClient.cancelAll(InternationalRatesResult.this, true);
        super.onDestroy();
    }
}
