/*
 * Lists a fixed set of couriers, each with its name and website, in a two-line list, and opens the
 * tapped courier's website in another app. buildExpeditionList supplies the rows as maps keyed
 * "name" and "website". A subclassed SimpleAdapter binds these keys to the two text views and
 * restyles them, and the click handler reads the website from the same list by position. The
 * screen also hosts a banner ad that follows the activity's pause, resume and destroy calls, is
 * locked to portrait, and closes on up navigation.
 */
package net.ralnelix.rajaongkir;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.courier.BannerAdLoader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExpeditionInfoActivity extends Activity {

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Builds one map per courier in a fixed order, which is the order the rows appear in. Row
     * positions map one-to-one onto this list because no headers are added to the list view.
     */
    private ArrayList<Map<String, String>> buildExpeditionList() {
        ArrayList<Map<String, String>> entries = new ArrayList<Map<String, String>>();

        entries.add(createEntry("Jalur Nugraha Ekakurir (JNE)", "http://www.jne.co.id"));
        entries.add(createEntry("POS Indonesia (POS)", "http://www.posindonesia.co.id"));
        entries.add(createEntry("Citra Van Titipan Kilat (TIKI)", "https://tiki.id"));
        entries.add(createEntry("Wahana Prestasi Logistik (Wahana)", "http://wahana.com"));
        entries.add(createEntry("J&T Express (J&T)", "http://www.jet.co.id"));
        entries.add(createEntry("SiCepat Express (SiCepat)", "http://sicepat.com"));
        entries.add(createEntry("Lion Parcel (LION)", "http://lionparcel.com"));
        entries.add(createEntry("Ninja Xpress (NINJA)", "https://www.ninjaxpress.co"));
        entries.add(createEntry("Nusantara Surya Sakti (NSS)", "http://www.nssxpress.co.id"));
        entries.add(createEntry("Indotama Domestik Lestari (IDL)", "http://www.idlcargo.co.id"));
        entries.add(createEntry("PopExpress (POP)", "https://www.popexpress.id"));
        entries.add(createEntry("Red Carpet Logistics (RCL)", "https://www.rcl.co.id"));
        entries.add(createEntry("Exaq Quality Logistics (EXAQ)", "https://exaq.id"));
        entries.add(createEntry("Royal Express Indonesia (REX)", "http://www.rex.co.id"));
        entries.add(createEntry("Zona Express Nusantara (ZONA)", "https://zona-express.com"));
        entries.add(createEntry("Alfatrex (ALFA)", "https://www.alfatrex.id"));
        entries.add(createEntry("Kerry Express Indonesia (KERRY)", "https://id.kerryexpress.com"));
        entries.add(createEntry("IDexpress Service Solution (IDE)", "https://idexpress.com"));
        entries.add(createEntry("Logika Express (LGE)", "http://logikaexpress.com"));
        entries.add(createEntry("AnterAja (ANTERAJA)", "https://anteraja.id"));
        entries.add(createEntry("SiAP! Express (SIAP)", "https://siap-express.com"));
        entries.add(createEntry("Trawlbens Indonesia (Trawlbens)", "https://www.trawlbens.id"));
        entries.add(createEntry("Jagad Total Logistic (JTL)", "https://www.jtlexpress.co.id"));
        entries.add(createEntry("Merpati Alam Semesta (MAS)", "http://mas-kargo.co.id"));
        entries.add(createEntry("Zataka Expressindo Utama (ZATAKA)", "https://zatakagroup.id"));
        entries.add(createEntry("PCP Express (PCP)", "http://www.pcpexpress.com"));
        entries.add(createEntry("Star Cargo (STAR)", "https://starcargo.co.id"));
        entries.add(createEntry("Sentral Cargo (Sentral)", "https://sentralcargo.co.id"));
        entries.add(createEntry("Dakota Cargo (Dakota)", "https://www.dakotacargo.co.id"));
        entries.add(createEntry("RPX Holding (RPX)", "http://www.rpx.co.id"));
        entries.add(createEntry("Pandu Express (Pandu)", "http://panduexpress.com"));
        entries.add(createEntry("Eka Sari Lorena (ESL)", "http://www.esl-express.com"));
        entries.add(createEntry("Pahala Kencana Express (Pahala)", "http://www.pahalaexpress.co.id"));
        entries.add(createEntry("SAP Express Courier (SAP)", "http://sap-express.com"));
        entries.add(createEntry("21 Express (DSE)", "https://21express.co.id"));
        entries.add(createEntry("Solusi Ekspres (SLIS)", "http://www.solusiekspres.com"));
        entries.add(createEntry("First Logistics (FIRST)", "http://www.firstlogistics.co.id"));
        entries.add(createEntry("Nusantara Card Semesta (NCS)", "http://ncskurir.com"));
        entries.add(createEntry("Expedito Express (Expedito)", "http://www.expedito.co.id"));

        return entries;
    }

    /**
     * Each entry uses exactly the two keys that the adapter's from-array binds, so renaming a key
     * here means changing the sources array too.
     */
    private HashMap<String, String> createEntry(String name, String website) {
        HashMap<String, String> item = new HashMap<String, String>();

        item.put("name", name);
        item.put("website", website);

        return item;
    }

    /**
     * Only up navigation is handled, and it simply finishes the activity. Every other item is
     * reported as unhandled.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * The lint warning about locking orientation in code is suppressed because onCreate fixes this
     * screen to portrait.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expedition_info);

        MobileAds.initialize(getApplicationContext());

        adContainer = findViewById(R.id.ad_view_container);
        // The banner is created in a runnable posted to the container, after onCreate has finished
        // setting up the views. The ad borders appear only once an ad has loaded.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                adView = new AdView(ExpeditionInfoActivity.this);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        findViewById(R.id.adTopBorder).setVisibility(View.VISIBLE);
                        findViewById(R.id.adBottomBorder).setVisibility(View.VISIBLE);
                    }
                });
                BannerAdLoader.loadBanner(adView, adContainer, ExpeditionInfoActivity.this);
            }
        });

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ListView listView = (ListView) findViewById(R.id.infoList);

        final ArrayList<Map<String, String>> entries = buildExpeditionList();

        // sources and targets pair up by index, so "name" goes to text1 and "website" goes to
        // text2 of the platform's two-line row layout.
        final String[] sources = new String[]{"name", "website"};
        final int[] targets = new int[]{android.R.id.text1, android.R.id.text2};

        // Styling is reapplied every time a row is bound, including recycled rows, after super has
        // set the text. This overrides the platform layout's default colours and sizes.
        SimpleAdapter adapter = new SimpleAdapter(this, entries, android.R.layout.simple_list_item_2, sources, targets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView text1 = (TextView) v.findViewById(android.R.id.text1);
                text1.setTextColor(getResources().getColor(R.color.primary_text));
                // Dimension resources are already in pixels, so the sizes are set with
                // COMPLEX_UNIT_PX to avoid scaling them a second time.
                text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.expedition_info_title));
                text1.setTypeface(null, Typeface.BOLD);

                TextView text2 = (TextView) v.findViewById(android.R.id.text2);
                text2.setTextColor(getResources().getColor(R.color.secondary_text));
                text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.expedition_info_website));

                return v;
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The stored website string is parsed as a URI and handed to any app that can
                    // view it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entries.get(position).get("website"))));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ExpeditionInfoActivity.this, getResources().getString(R.string.activity_not_found_message), Toast.LENGTH_SHORT).show();
                }
            }
        });

        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();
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
