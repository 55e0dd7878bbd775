/*
 * Shows one domestic shipping-rate result in detail and lets the user share it as a short link.
 * onCreate reads every value from the launching intent's extras, fills the header labels and a
 * list of label/value rows, and queues creation of a banner ad. The share menu item reads the same
 * extras again, builds link content and metadata from them, and opens a chooser only after the
 * short link has been generated. The ad view is created asynchronously, so every lifecycle method
 * that touches it first checks for null.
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

/***
 * Class untuk menampilkan hasil estimasi ongkos kirim paket domestik dalam
 * bentuk detail
 */
public class DomesticRateDetail extends Activity {
    /**
     * Rows for the detail list, appended in a fixed order in onCreate and handed to the adapter
     * once filled.
     */
    private List<RateDetailItem> rateDetails = new ArrayList<>();
    /**
     * Stays null until the runnable posted in onCreate runs, which is why onResume, onPause and
     * onDestroy check it first.
     */
    private AdView adView;
    private FrameLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domestic_rate_detail);
        MobileAds.initialize(getApplicationContext());

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // post queues the runnable on the UI thread to run after onCreate returns, so the ad view
        // is built and loaded later rather than during setup.
        adContainer.post(new Runnable() {
            @Override
            public void run() {

                // Create an ad
                adView = new AdView(DomesticRateDetail.this);

                // The border views are made visible only once an ad has actually loaded; if
                // loading fails they keep whatever visibility the layout gives them.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        DomesticRateDetail.this.findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        DomesticRateDetail.this.findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });

                // Load the banner into its container.
                BannerAdLoader.loadBanner(adView, adContainer, DomesticRateDetail.this);
            }
        });

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so the Up button is enabled
        // only when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Fixes the screen to portrait whatever the device orientation.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Every value below comes from the launching intent, and the share handler reads the same
        // keys again.
        Bundle extras = getIntent().getExtras();
        String originLabel = extras.getString("originLabel");
        String destinationLabel = extras.getString("destinationLabel");
        // getInt returns 0 when the key is absent, so a missing cost shows as 0 rather than
        // failing.
        Integer cost = extras.getInt("cost");
        // The Italian locale groups thousands with periods, so a cost of 15000 formats as
        // "15.000"; the same formatter is reused for the weight.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ITALIAN);
        numberFormat.setGroupingUsed(true);
        String costFormatted =  numberFormat.format(cost);
        String courierName = extras.getString("courierName");
        String courierDescription = extras.getString("courierDescription");
        String serviceCode = extras.getString("serviceCode");
        String serviceDescription = extras.getString("serviceDescription");
        String etdNote = extras.getString("etdNote");
        Integer weight = extras.getInt("weight");
        String weightFormatted = numberFormat.format(weight);

        TextView label = (TextView) findViewById(R.id.ruteDetail);
        // Builds the route line, for example origin "Jakarta" and destination "Bandung" give
        // "Jakarta", the to_label text, then "Bandung".
        label.setText(originLabel + " " + getResources().getString(R.string.to_label) + " " + destinationLabel);
        label = (TextView) findViewById(R.id.rateDetail);
        label.setText(getResources().getString(R.string.rate_detail_currency) + " " + costFormatted);
        label = (TextView) findViewById(R.id.courierService);
        // The courier name is upper-cased for display only, for example "jne" with service "REG"
        // gives "JNE - REG".
        label.setText(courierName.toUpperCase() + " - " + serviceCode);

        // The match ignores case through toLowerCase; only "pos" and "trawlbens" reveal the note
        // view, each with its own text, and any other courier leaves it as the layout sets it.
        if (courierName.toLowerCase().equals("pos")) {
            findViewById(R.id.htnbNote).setVisibility(View.VISIBLE);
            label = (TextView) findViewById(R.id.htnbNote);
            label.setText(R.string.htnb_excluded);
        } else if (courierName.toLowerCase().equals("trawlbens")) {
            findViewById(R.id.htnbNote).setVisibility(View.VISIBLE);
            label = (TextView) findViewById(R.id.htnbNote);
            label.setText(R.string.vat_and_insurance_excluded);
        }

        ListView detailList =  (ListView) findViewById(R.id.detailList);
        // Rows go in this order: origin, destination, weight, courier, service code, service
        // description, then the optional ETD row.
        rateDetails.add(new RateDetailItem(getResources().getString(R.string.rate_detail_origin_label), extras.getString("originalOriginLabel")));
        rateDetails.add(new RateDetailItem(getResources().getString(R.string.rate_detail_destination_label), extras.getString("originalDestinationLabel")));
        // Weight is in grams and uses the same grouping, so 1500 shows as "1.500" followed by the
        // grams label.
        rateDetails.add(new RateDetailItem(getResources().getString(R.string.rate_detail_weight_label), weightFormatted + " " + getResources().getString(R.string.weightGrams)));
        rateDetails.add(new RateDetailItem(getResources().getString(R.string.rate_detail_courier_name), courierDescription));
        rateDetails.add(new RateDetailItem(getResources().getString(R.string.rate_detail_service_code), serviceCode));
        rateDetails.add(new RateDetailItem(getResources().getString(R.string.rate_detail_service_description), serviceDescription));
        // The ETD row is added only when the note is non-empty, so the list holds six or seven
        // rows.
        if (!etdNote.equals("")) rateDetails.add(new RateDetailItem(getResources().getString(R.string.rate_detail_etd_label), etdNote));

        RateDetailAdapter detailAdapter = new RateDetailAdapter(this, rateDetails);
        detailList.setAdapter(detailAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share, menu);
        // Returning true makes the inflated share menu visible.
        return true;
    }

    /**
     * Called when the Activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        // The ad is destroyed before the superclass tears the activity down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Up finishes the activity, share starts asynchronous link generation and returns true at
     * once, and any other item returns false as unhandled.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_share:
                final LoadingDialog loadingDialog = new LoadingDialog(this);

                // onCreate keeps these values only in locals, so sharing reads them again from the
                // intent.
                Bundle extras = this.getIntent().getExtras();

                final String courierName = extras.getString("courierName");
                final String courierDescription = extras.getString("courierDescription");
                final String serviceCode = extras.getString("serviceCode");
                final String serviceDescription = extras.getString("serviceDescription");
                final String etdNote = extras.getString("etdNote");
                final Integer cost = extras.getInt("cost");
                final String originLabel = extras.getString("originLabel");
                final String destinationLabel = extras.getString("destinationLabel");
                final String originalOriginLabel = extras.getString("originalOriginLabel");
                final String originalDestinationLabel = extras.getString("originalDestinationLabel");
                final Integer weight = extras.getInt("weight");

                // Plain concatenation of every extra into a query-style string, so two shares with
                // identical values get the same identifier.
                final String canonicalIdentifier = "domesticRatesDetail?" +
                        "courierName=" + courierName +
                        "&courierDescription=" + courierDescription +
                        "&serviceCode=" + serviceCode +
                        "&serviceDescription=" + serviceDescription +
                        "&etdNote=" + etdNote +
                        "&cost=" + Integer.toString(cost) +
                        "&originLabel=" + originLabel +
                        "&destinationLabel=" + destinationLabel +
                        "&originalOriginLabel=" + originalOriginLabel +
                        "&originalDestinationLabel=" + originalDestinationLabel +
                        "&weight=" + Integer.toString(weight);
                final ContentMetadata contentMetadata = new ContentMetadata();
                // The location entry marks which screen produced the link, next to the same fields
                // used in the identifier.
                contentMetadata.addCustomMetadata("location", "domesticRateDetails");
                contentMetadata.addCustomMetadata("courierName", courierName);
                contentMetadata.addCustomMetadata("courierDescription", courierDescription);
                contentMetadata.addCustomMetadata("serviceCode", serviceCode);
                contentMetadata.addCustomMetadata("serviceDescription", serviceDescription);
                contentMetadata.addCustomMetadata("etdNote", etdNote);
                contentMetadata.addCustomMetadata("cost", Integer.toString(cost));
                contentMetadata.addCustomMetadata("originLabel", originLabel);
                contentMetadata.addCustomMetadata("destinationLabel", destinationLabel);
                contentMetadata.addCustomMetadata("originalOriginLabel", originalOriginLabel);
                contentMetadata.addCustomMetadata("originalDestinationLabel", originalDestinationLabel);
                contentMetadata.addCustomMetadata("weight", Integer.toString(weight));

                final BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                        .setCanonicalIdentifier(canonicalIdentifier)
                        .setTitle("Ongkir " + originLabel + " ke " + destinationLabel)
                        .setContentDescription("Ongkir " + originLabel + " ke " + destinationLabel)
                        .setContentImageUrl("https://images.example/rate-share.png")
                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                        .setContentMetadata(contentMetadata);
                branchUniversalObject.listOnGoogleSearch(this);

                final LinkProperties linkProperties = new LinkProperties()
                        .setChannel("domesticRates")
                        .setFeature("sharing");

                // The chooser is prepared before the link exists; its text is set only inside the
                // callback once the URL is known.
                final ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from(this)
                        .setType("text/plain")
                        .setSubject("Ongkir " + originLabel + " ke " + destinationLabel)
                        .setChooserTitle(getResources().getString(R.string.share_chooser_title));
                // The dialog stays up while the short URL is generated and is dismissed in the
                // callback whether or not an error occurred.
                loadingDialog.show();
                branchUniversalObject.generateShortUrl(this,
                        linkProperties,
                        new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                loadingDialog.dismiss();
                                // On error the dialog closes and nothing is shared, with no
                                // message shown.
                                if (error == null) {
                                    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ITALIAN);
                                    numberFormat.setGroupingUsed(true);
                                    // Formats the cost exactly as onCreate does, so the shared
                                    // text matches the screen.
                                    String costFormatted = numberFormat.format(cost);
                                    // Produces, for example, "Ongkir Jakarta ke Bandung. jne REG:
                                    // Rp15.000. Info lebih lanjut: " followed by the URL; unlike
                                    // the header, the courier name is not upper-cased here.
                                    shareBuilder.setText("Ongkir " + originLabel +
                                            " ke " + destinationLabel +
                                            ". " + courierName + " " + serviceCode + ": Rp" + costFormatted +
                                            ". Info lebih lanjut: " + url);
                                    shareBuilder.startChooser();
                                }
                            }
                        });

                return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns the handler's result directly, without calling the superclass for items it does
        // not handle.
        return handleMenuItem(item);
    }

    /**
     * Called when the activity resumes
     *
     */
    @Override
    protected void onResume() {
        // The ad resumes only after the superclass has resumed, the reverse of the order used in
        // onPause.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        // The ad is paused before the superclass pause runs.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
}
