/*
 * Shows one international shipping rate chosen on the results screen and lets the user share it.
 * Every value arrives as intent extras. onCreate fills a route header, the original-currency cost,
 * an optional IDR cost, the courier and service label and a five-row detail list. The share menu
 * item rebuilds the same extras into a Branch content object and short link. The presence of the
 * costIDR extra decides whether the IDR line is shown and which cost the share text quotes. The
 * banner ad is created only after onCreate returns, so each lifecycle override checks it for null
 * first.
 */
package net.ralnelix.rajaongkir;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.courier.BannerAdLoader;
import app.courier.LoadingDialog;
import app.courier.RateDetailAdapter;
import app.courier.RateDetailItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import androidx.core.app.ShareCompat;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InternationalRateDetail extends Activity {

    /**
     * Rows for the detail list, filled once in onCreate and handed to RateDetailAdapter.
     */
    private List<RateDetailItem> rateItems = new ArrayList<RateDetailItem>();
    /**
     * IDR cost used while sharing; it stays 0.00 unless the share handler finds a costIDR extra,
     * so the canonical id and metadata then carry 0.0.
     */
    private Double costIdr = 0.00;
    private FrameLayout adContainer;
    /**
     * Null until the runnable posted in onCreate creates it.
     */
    private AdView adView;

    /**
     * The up button just finishes. The share item builds a Branch link from the intent extras and
     * opens a share chooser once the link arrives. Any other item returns false so the caller
     * treats it as unhandled.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_share:
                final LoadingDialog loadingDialog = new LoadingDialog(this);
                final Bundle bundle = getIntent().getExtras();
                final String originLabel = bundle.getString("originLabel");
                final String destinationLabel = bundle.getString("destinationLabel");
                // Bundle.getInt and getDouble yield 0 for an absent key, so a missing weight or
                // cost is shared as 0.
                final Integer weight = bundle.getInt("weight");
                final String courierName = bundle.getString("courierName");
                final String description = bundle.getString("courierDescription");
                final String serviceCode = bundle.getString("serviceCode");
                final Double cost = bundle.getDouble("cost");
                if (bundle.containsKey("costIDR")) {
                    costIdr = bundle.getDouble("costIDR");
                }
                final String currencyCodeIdr = bundle.getString("currencyCodeIDR");
                final String currencyCodeUsd = bundle.getString("currencyCodeUSD");

                // Values are joined as raw text in query form, e.g. a weight of 1500 appears as
                // weight=1500 and a cost of 12.5 as cost=12.5.
                final String canonicalId = "internationalRatesDetail?courierName=" + courierName +
                        "&courierDescription=" + description +
                        "&serviceCode=" + serviceCode +
                        "&cost=" + Double.toString(cost) +
                        "&originLabel=" + originLabel +
                        "&destinationLabel=" + destinationLabel +
                        "&weight=" + Integer.toString(weight) +
                        "&costIDR=" + costIdr +
                        "&currencyCodeIDR=" + currencyCodeIdr +
                        "&currencyCodeUSD=" + currencyCodeUsd;

                ContentMetadata contentMetadata = new ContentMetadata();
                contentMetadata.addCustomMetadata("location", "internationalRateDetails");
                contentMetadata.addCustomMetadata("originLabel", originLabel);
                contentMetadata.addCustomMetadata("destinationLabel", destinationLabel);
                contentMetadata.addCustomMetadata("weight", Integer.toString(weight));
                contentMetadata.addCustomMetadata("courierName", courierName);
                contentMetadata.addCustomMetadata("courierDescription", description);
                contentMetadata.addCustomMetadata("serviceCode", serviceCode);
                contentMetadata.addCustomMetadata("cost", Double.toString(cost));
                contentMetadata.addCustomMetadata("costIDR", Double.toString(costIdr));
                contentMetadata.addCustomMetadata("currencyCodeIDR", currencyCodeIdr);
                contentMetadata.addCustomMetadata("currencyCodeUSD", currencyCodeUsd);

                // Title and description are the same route string.
                String title = "Ongkir " + originLabel + " ke " + destinationLabel;
                String contentDescription = "Ongkir " + originLabel + " ke " + destinationLabel;

                BranchUniversalObject buo = new BranchUniversalObject()
                        .setCanonicalIdentifier(canonicalId)
                        .setTitle(title)
                        .setContentDescription(contentDescription)
                        .setContentImageUrl("https://images.example/share.png")
                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                        .setContentMetadata(contentMetadata);
                // Lists the object for public search indexing, in line with the PUBLIC indexing
                // mode set just above.
                buo.listOnGoogleSearch(this);

                LinkProperties lp = new LinkProperties()
                        .setChannel("internationalRates")
                        .setFeature("sharing");

                // Prepared before the link request, so the callback only has to add the text and
                // start the chooser.
                final ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setSubject(title)
                        .setChooserTitle(getResources().getString(R.string.share_chooser_title));

                // The dialog stays up until the link callback runs.
                loadingDialog.show();

                buo.generateShortUrl(this, lp, new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        // Dismissed before the error check so a failed link still closes the
                        // dialog; on error nothing is shared.
                        loadingDialog.dismiss();
                        if (error == null) {
                            // Italian grouping uses dots, so 150000.0 appears as 150.000 in the
                            // shared text.
                            NumberFormat currencyFormatter = NumberFormat.getNumberInstance(Locale.ITALIAN);
                            currencyFormatter.setGroupingUsed(true);
                            Double targetCost = cost;
                            // Whenever the costIDR extra exists, the IDR cost replaces the
                            // original cost after the Rp label; otherwise the raw cost follows Rp.
                            if (bundle.containsKey("costIDR")) {
                                targetCost = costIdr;
                            }
                            String formattedCost = currencyFormatter.format(targetCost);
                            String deskripsi = "Ongkir " + originLabel + " ke " + destinationLabel +
                                    ". " + courierName + " " + serviceCode + ": Rp" + formattedCost + ". Info lebih " +
                                    "lanjut: " + url;
                            shareBuilder.setText(deskripsi).startChooser();
                        }
                    }
                });
                return true;
        }

        return false;
    }

    /**
     * Lays out the screen from the extras, starts banner loading and locks the orientation to
     * portrait.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_international_rate_detail);

        MobileAds.initialize(getApplicationContext());

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // Posting defers building the ad until the container runs the runnable. The listener
        // reveals the two border views only after a banner has loaded.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(InternationalRateDetail.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        InternationalRateDetail.this.findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        InternationalRateDetail.this.findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, InternationalRateDetail.this);
            }
        });

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle bundle = getIntent().getExtras();
        String originLabel = bundle.getString("originLabel");
        String destinationLabel = bundle.getString("destinationLabel");
        Integer weight = bundle.getInt("weight");
        String courierName = bundle.getString("courierName");
        String description = bundle.getString("courierDescription");
        String serviceCode = bundle.getString("serviceCode");
        Double cost = bundle.getDouble("cost");

        // Italian grouping (e.g. 1.234.567) is used for the IDR amount and weight, English
        // grouping (e.g. 1,234.5) for the original cost.
        final NumberFormat currencyFormatter = NumberFormat.getNumberInstance(Locale.ITALIAN);
        currencyFormatter.setGroupingUsed(true);
        final NumberFormat costFormatter = NumberFormat.getNumberInstance(Locale.ENGLISH);
        costFormatter.setGroupingUsed(true);

        final String formattedCost = costFormatter.format(cost);

        TextView ruteView = (TextView) findViewById(R.id.ruteDetail);
        ruteView.setText(originLabel + " " + getResources().getString(R.string.to_label) + " " + destinationLabel);
        TextView costUsdView = (TextView) findViewById(R.id.rateDetailUSD);
        costUsdView.setText(bundle.getString("currencyCodeUSD") + " " + formattedCost);

        // Without a costIDR extra the IDR line is hidden rather than shown as zero.
        if (bundle.containsKey("costIDR")) {
            TextView costIdrView = (TextView) findViewById(R.id.rateDetailIDR);
            costIdrView.setText(bundle.getString("currencyCodeIDR") + " " + currencyFormatter.format(bundle.getDouble("costIDR")));
        } else {
            findViewById(R.id.rateDetailIDR).setVisibility(View.GONE);
        }

        TextView courierServiceView = (TextView) findViewById(R.id.courierService);
        courierServiceView.setText(courierName.toUpperCase() + " " + serviceCode);

        // The comparison lowercases the name first, so POS and pos both reveal the note view.
        if (courierName.toLowerCase().equals("pos")) {
            findViewById(R.id.htnbNote).setVisibility(View.VISIBLE);
        }

        ListView rateDetailView = (ListView) findViewById(R.id.detailList);
        rateItems.add(new RateDetailItem(getResources().getString(R.string.rate_detail_origin_label), bundle.getString("originLabel")));
        rateItems.add(new RateDetailItem(getResources().getString(R.string.rate_detail_destination_label), bundle.getString("destinationLabel")));
        // Weight is shown in grams with dot grouping, e.g. 1500 as 1.500.
        rateItems.add(new RateDetailItem(getResources().getString(R.string.rate_detail_weight_label), currencyFormatter.format(weight) + " " +
                getResources().getString(R.string.weightGrams)));
        // This row shows the courierDescription extra, while the header above uses courierName.
        rateItems.add(new RateDetailItem(getResources().getString(R.string.rate_detail_courier_name), description));
        rateItems.add(new RateDetailItem(getResources().getString(R.string.rate_detail_service_code), serviceCode));

        RateDetailAdapter adapter = new RateDetailAdapter(InternationalRateDetail.this, rateItems);
        rateDetailView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the action_share item that handleMenuItem answers.
        getMenuInflater().inflate(R.menu.share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuItem(item);
    }

    @Override
    protected void onPause() {
        // The ad is paused before the superclass call, resumed after it and destroyed before
        // super.onDestroy. Each step runs only once the posted runnable has created the ad.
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
        super.onDestroy();
    }
}
