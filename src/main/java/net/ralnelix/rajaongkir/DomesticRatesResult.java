/*
 * Shows shipping rates for one route and weight by sending one cost request per courier code from
 * the launching intent and merging every answer into one list sorted by cost. Each response
 * callback appends rows to the shared results list, adds a filter entry for each courier that
 * returned costs, re-sorts, and refreshes the adapter. The progress bar and the empty state use
 * the number of requested couriers to tell when every request has finished. Tapping a row opens a
 * detail screen with that rate and the route, and a top sheet narrows the list by courier. A
 * banner ad follows the activity's pause, resume and destroy calls.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.ViewHolder;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import app.courier.BannerAdLoader;
import app.courier.DomesticRate;
import app.courier.DomesticRatesAdapter;
import app.courier.ConnectionChecker;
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

/**
 * The couriers array must be set in onCreate before any request is sent, because every response
 * callback divides by its length and compares against it.
 */
public class DomesticRatesResult extends Activity {

    private AdView adView;
    private FrameLayout adContainer;

    private DomesticRatesAdapter resultAdapter;
    private NumberProgressBar progressBar;
    /**
     * The same list instance is handed to the result adapter, so rows appended here appear after
     * notifyDataSetChanged without rebuilding the adapter.
     */
    private List<DomesticRate> results = new ArrayList<DomesticRate>();
    /**
     * Sum of each finished request's share of 100, used only to drive and hide the progress bar.
     */
    private Integer progress = 0;
    /**
     * Requests answered so far, failed ones included. The empty state waits for the last answer.
     */
    private int answered = 0;
    private DialogPlus filterSheet;
    /**
     * Lowercased labels of the courier rows currently checked in the filter sheet, without
     * duplicates.
     */
    private List<String> selectedCouriers = new ArrayList<String>();
    private ArrayAdapter<String> courierAdapter;
    private CharSequence[] couriers;
    /**
     * Backing list of courierAdapter; it grows through courierAdapter.add as responses arrive.
     */
    private List<String> courierNames = new ArrayList<String>();

    private void inflateMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.result, menu);
    }

    /**
     * Sends one cost request and handles its answer asynchronously; the caller's loop only queues
     * requests, so rows are added as each answer arrives and in no fixed courier order. The weight
     * is sent as its decimal string, and the JSONException in the signature is not raised by the
     * request setup shown here.
     */
    private void requestCosts(final String origin, final String originType, final String destination, final String destinationType, final Integer weight, final String courier) throws JSONException {
        RequestParams rp = new RequestParams();
        rp.add("origin", origin);
        rp.add("originType", originType);
        rp.add("destination", destination);
        rp.add("destinationType", destinationType);
        rp.add("weight", weight.toString());
        rp.add("courier", courier);

        // The "cost" endpoint is posted through the shared client with the application context,
        // and all four callbacks below run for this single request.
        RajaOngkirClient.postWithVolume(getApplicationContext(), "cost", rp, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request adds no rows. It is handled as an answer without a readable
                // status, so it still counts toward the empty state; onFinish counts it toward
                // progress.
                onSuccess(statusCode, headers, new JSONObject());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A body that is not JSON, such as an error page, is the same failure.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.VISIBLE);
                // With 3 couriers each finished request adds 100 / 3 = 33.
                progress += 100 / couriers.length;
                progressBar.setProgress(progress);
                // Complete once every request has added its share, which absorbs the truncation
                // loss (3 × 33 = 99, not 100).
                if (progress == 100 / couriers.length * couriers.length)
                    progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Integer responseCode;

                try {
                    responseCode = response.getJSONObject("rajaongkir").getJSONObject("status").getInt("code");
                } catch (JSONException e) {
                    responseCode = 400;
                    e.printStackTrace();
                }

                if (responseCode == 200) {
                    try {
                        JSONArray providers = response.getJSONObject("rajaongkir").getJSONArray("results");

                        String courierCode;
                        String courierName;
                        JSONArray courierCosts;
                        String serviceCode;
                        String serviceDescription;
                        JSONArray costs;

                        // Each provider lists services, and each service lists one or more cost
                        // options; every cost option becomes its own row.
                        for (int i = 0; i < providers.length(); i++) {
                            courierCode = providers.getJSONObject(i).getString("code").toUpperCase();
                            courierName = providers.getJSONObject(i).getString("name");
                            courierCosts = providers.getJSONObject(i).getJSONArray("costs");
                            // Rows and the filter entry are labelled with the uppercased courier
                            // code, except "dse", which is shown as "21Express".
                            String courierLabel = courierCode.toLowerCase().equals("dse") ? "21Express" : courierCode;

                            // A provider with an empty costs array adds no rows and no filter
                            // entry.
                            if (courierCosts.length() != 0) {
                                for (int j = 0; j < courierCosts.length(); j++) {
                                    serviceCode = courierCosts.getJSONObject(j).getString("service");
                                    serviceDescription = courierCosts.getJSONObject(j).getString("description");
                                    costs = courierCosts.getJSONObject(j).getJSONArray("cost");

                                    for (int k = 0; k < costs.length(); k++) {
                                        Integer cost = costs.getJSONObject(k).getInt("value");
                                        String etd = costs.getJSONObject(k).getString("etd");
                                        String txt = costs.getJSONObject(k).getString("note");

                                        DomesticRate result = new DomesticRate();
                                        result.setCourierName(courierLabel);

                                        result.setCourierDescription(courierName);
                                        result.setServiceCode(serviceCode);
                                        result.setServiceDescription(serviceDescription);
                                        result.setCost(cost);

                                        // The note wins when present; otherwise the ETD is used.
                                        // The "pos" courier's ETD is shown as sent, while other
                                        // couriers get the days suffix appended, for example etd
                                        // "2-3" becomes "2-3 " followed by the etdDays string. If
                                        // both are empty the note is blank.
                                        if (txt.equals("")) {
                                            if (etd.equals("")) {
                                                result.setEtdNote("");
                                            } else {
                                                if (courierCode.toLowerCase().equals("pos")) {
                                                    result.setEtdNote(etd);
                                                } else {
                                                    txt = etd + " " + getResources().getString(R.string.etdDays);
                                                    result.setEtdNote(txt);
                                                }
                                            }
                                        } else {
                                            result.setEtdNote(txt);
                                        }

                                        results.add(result);
                                    }
                                }

                                // One filter entry is added per provider that returned at least
                                // one cost, under the same name as its rows.
                                courierAdapter.add(courierLabel);
                                courierAdapter.notifyDataSetChanged();
                            }
                        }

                        // The usage count goes up once per successfully parsed 200 reply, not once
                        // per row.
                        UsageCounter.incrementUsageCount(DomesticRatesResult.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Sort list
                Collections.sort(results, new Comparator<DomesticRate>() {
                    @Override
                    public int compare(DomesticRate o1, DomesticRate o2) {
                        int cost1 = o1.getCost(), cost2 = o2.getCost();

                        return cost1 < cost2 ? -1 : cost1 > cost2 ? 1 : 0;
                    }
                });

                resultAdapter.notifyDataSetChanged();

                // The empty state appears only once every request has been answered and none has
                // produced a row.
                if (++answered == couriers.length && results.isEmpty()) {
                    ImageView noResultImage = (ImageView) findViewById(R.id.noResultImage);
                    TextView noResultMessage = (TextView) findViewById(R.id.noResult);
                    TextView noResultDescription = (TextView) findViewById(R.id.noResultDescription);
                    noResultImage.setVisibility(View.VISIBLE);
                    noResultMessage.setVisibility(View.VISIBLE);
                    noResultDescription.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The filter action toggles the sheet. Up navigation cancels requests still pending for this
     * context before finishing, so later answers do not update this screen.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_filter:
                if (filterSheet.isShowing())
                    filterSheet.dismiss();
                else
                    filterSheet.show();
                return true;
            case android.R.id.home:
                RajaOngkirClient.cancelAll(DomesticRatesResult.this, true);
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        MobileAds.initialize(getApplicationContext());

        adContainer = findViewById(R.id.ad_view_container);
        // The banner is built in a runnable posted to the container, so it is created after
        // onCreate has finished setting up the views. The ad borders become visible only once an
        // ad has actually loaded.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(DomesticRatesResult.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, DomesticRatesResult.this);
            }
        });

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Orientation is locked to portrait, which avoids a rotation recreating the activity and
        // resending every cost request.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressBar = (NumberProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        progressBar.setReachedBarHeight(getResources().getDimension(R.dimen.progressbar_height));
        progressBar.setUnreachedBarHeight(getResources().getDimension(R.dimen.progressbar_height));
        // The bar's percentage text is hidden, so only the bar itself shows progress.
        progressBar.setProgressTextSize(0);
        progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);

        ListView resultListView = (ListView) findViewById(R.id.list);
        resultAdapter = new DomesticRatesAdapter(this, results);
        resultListView.setAdapter(resultAdapter);

        final Bundle extras = getIntent().getExtras();
        final String originLabel = extras.getString("originLabel");
        final String destinationLabel = extras.getString("destinationLabel");
        // getInt returns 0 when the weight extra is absent.
        final Integer weight = extras.getInt("weight");

        if (actionBar != null) {
            // Italian number formatting groups thousands with dots, so a weight of 1500 appears as
            // "1.500" in the subtitle.
            NumberFormat weightFormatter = NumberFormat.getNumberInstance(Locale.ITALIAN);
            weightFormatter.setGroupingUsed(true);

            actionBar.setTitle(originLabel + " " + getResources().getString(R.string.to_label) + " " + destinationLabel);
            actionBar.setSubtitle(getResources().getString(R.string.weightSubTitle) + " " + weightFormatter.format(weight) + " " + getResources().getString(R.string.weightGrams));
        }

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter by position, so it is the row visible at that
                // position after sorting and filtering, not an index into results.
                DomesticRate result = (DomesticRate) parent.getItemAtPosition(position);

                Intent i = new Intent(DomesticRatesResult.this, DomesticRateDetail.class);

                Bundle bundle = new Bundle();
                bundle.putString("courierName", result.getCourierName());
                bundle.putString("courierDescription", result.getCourierDescription());
                bundle.putString("serviceCode", result.getServiceCode());
                bundle.putString("serviceDescription", result.getServiceDescription());
                bundle.putString("etdNote", result.getEtdNote());
                bundle.putInt("cost", result.getCost());
                bundle.putString("originLabel", originLabel);
                bundle.putString("destinationLabel", destinationLabel);
                // The original labels are copied through unchanged for the detail screen alongside
                // the displayed labels.
                bundle.putString("originalOriginLabel", extras.getString("originalOriginLabel"));
                bundle.putString("originalDestinationLabel", extras.getString("originalDestinationLabel"));
                bundle.putInt("weight", weight);

                i.putExtras(bundle);
                startActivity(i);
            }
        });

        couriers = extras.getCharSequenceArray("couriers");
        final String origin = extras.getString("origin");
        final String originType = extras.getString("originType");
        final String destination = extras.getString("destination");
        final String destinationType = extras.getString("destinationType");

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog view is inflated without a parent because the sheet's view holder hosts it.
        final View dialogView = inflater.inflate(R.layout.courier_filter_dialog, null);

        courierAdapter = new ArrayAdapter<String>(this, R.layout.courier_filter_row, courierNames);

        ListView lv = (ListView) dialogView.findViewById(R.id.courierList);
        // With multiple choice, the list toggles a row's checked state before this listener runs,
        // so isChecked reflects the state after the tap.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setAdapter(courierAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckedTextView checkBox = (CheckedTextView) view;
                String selected;

                if (checkBox != null) {
                    // Labels are lowercased before they are stored, so the selection holds values
                    // like "jne" rather than the uppercased display codes.
                    selected = checkBox.getText().toString().toLowerCase();

                    if (checkBox.isChecked()) {
                        if (!selectedCouriers.contains(selected))
                            selectedCouriers.add(selected);
                    } else {
                        if (selectedCouriers.contains(selected))
                            selectedCouriers.remove(selected);
                    }

                    // When nothing is selected, an empty string is sent to the adapter's filter.
                    // Otherwise the selected labels are joined with "-", for example "jne-tiki".
                    String join = "";
                    if (!selectedCouriers.isEmpty())
                        join = TextUtils.join("-", selectedCouriers);

                    resultAdapter.getFilter().filter(join);
                }
            }
        });

        // The sheet drops down from the top. Tapping outside or pressing back only dismisses it,
        // so the current checks and the active filter are kept for the next time it opens.
        filterSheet = DialogPlus.newDialog(DomesticRatesResult.this)
                .setContentHolder(new ViewHolder(dialogView))
                .setCancelable(true)
                .setGravity(Gravity.TOP)
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogPlus sheet) {
                        sheet.dismiss();
                    }
                })
                .setOnBackPressListener(new OnBackPressListener() {
                    @Override
                    public void onBackPressed(DialogPlus sheet) {
                        sheet.dismiss();
                    }
                })
                .setHeader(R.layout.courier_filter_header)
                .create();

        // Requests go out only when a connection is present and courier codes were passed.
        // Otherwise nothing is sent, so the progress bar stays hidden and no rows appear.
        if (ConnectionChecker.isConnected(this)) {
            if (couriers != null) {
                for (CharSequence courier : couriers) {
                    try {
                        requestCosts(origin, originType, destination, destinationType, weight, courier.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // With no connection, the empty-state views are reused with a connectivity icon and
            // message instead of the no-result text.
            ImageView noResultImage = (ImageView) findViewById(R.id.noResultImage);
            noResultImage.setImageResource(R.drawable.ic_action_wifi);

            TextView noResultMessage = (TextView) findViewById(R.id.noResult);
            noResultMessage.setText(R.string.noConnectionError);

            TextView noResultDescription = (TextView) findViewById(R.id.noResultDescription);
            noResultDescription.setText(R.string.noConnectionErrorDescription);

            noResultImage.setVisibility(View.VISIBLE);
            noResultMessage.setVisibility(View.VISIBLE);
            noResultDescription.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        inflateMenu(menu);
        return true;
    }

    /**
     * The ad is released, and pending cost requests for this context are cancelled before the
     * activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();

        RajaOngkirClient.cancelAll(DomesticRatesResult.this, true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }
}
