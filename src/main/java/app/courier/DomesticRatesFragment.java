/*
 * Takes an origin city, a destination city and a weight, and opens the domestic rate results
 * screen. onAttach stores the context. onCreate loads the city and sub-district labels and their
 * codes from the database and builds one autocomplete adapter for both city fields. onCreate also
 * preloads an ad. onCreateView wires the inputs, and must run after onCreate because it uses that
 * adapter. On click, the fields are validated, the origin is saved, and the codes are split and
 * packed into a bundle. The bundle is logged and sent to the results screen, either straight away
 * or after an interstitial ad when the usage counter says so.
 */
package app.courier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Map;

import net.ralnelix.rajaongkir.DomesticRatesResult;
import net.ralnelix.rajaongkir.R;

public class DomesticRatesFragment extends Fragment implements View.OnClickListener {

    /**
     * Loaded in onCreate and reloaded after each shown ad, so an ad is ready for the next check.
     */
    private AdManager adHelper;
    private Context context;
    private FirebaseAnalytics analytics;

    /**
     * Maps a shown label to its code. The code is later split at its dash into a type part and an
     * id part.
     */
    private Map<String, String> cityCodes;
    /**
     * The same labels feed both the autocomplete adapter and the validation, so a city passes only
     * if it matches an entry exactly.
     */
    private List<String> cityNames;

    private AutocompleteAdapter<String> cityAdapter;

    /**
     * Unboxed in onCreateView, so it must have been set from the arguments by then.
     */
    private Boolean originExist;
    private String domesticOrigin;

    private View rootView;

    /**
     * Both values go into the bundle under the keys that onCreate reads back.
     */
    public static DomesticRatesFragment newInstance(Boolean originExists, String domesticOrigin) {
        DomesticRatesFragment f = new DomesticRatesFragment();

        Bundle args = new Bundle();
        args.putBoolean("originExist", originExists);
        args.putString("domesticOrigin", domesticOrigin);
        f.setArguments(args);

        return f;
    }

    /**
     * Suggestions appear after three typed characters. Choosing one writes its text back into the
     * field, so that the exact label used for validation and code lookup is in the field.
     */
    private void setupCityInput(AutoCompleteTextView inputField, AutocompleteAdapter<String> inputAdapter, EditText input) {
        inputField.setThreshold(3);
        inputField.setAdapter(inputAdapter);
        inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                input.setText(String.valueOf(adapterView.getItemAtPosition(i)));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept so the ad callbacks can start the results activity.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(this.getArguments() != null) {
            originExist = this.getArguments().getBoolean("originExist");
            domesticOrigin = this.getArguments().getString("domesticOrigin");
        }

        // City labels come first and sub-district labels are appended. When a sub-district label
        // equals a city label, putAll replaces the city's code with the sub-district's code.
        WaybillDatabase db = new WaybillDatabase(getActivity());
        DestinationList data = db.getDomesticCities();
        cityNames = data.getLabels();
        cityCodes = data.getCodes();

        WaybillDatabase subDistrictDb = new WaybillDatabase(getActivity());
        DestinationList subDistricts = subDistrictDb.getDomesticSubDistricts();
        cityNames.addAll(subDistricts.getLabels());
        cityCodes.putAll(subDistricts.getCodes());

        // The adapter gets a fixed snapshot of the labels, built once and shared by both fields.
        String[] cityNameArray = new String[cityNames.size()];
        cityNames.toArray(cityNameArray);
        cityAdapter = new AutocompleteAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, cityNameArray);

        adHelper = new AdManager(getActivity());
        adHelper.loadAd();

        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_domrates_input, container, false);

        // domestic origin input - A
        final AutoCompleteTextView originCityField = rootView.findViewById(R.id.inputKotaAsal);
        // This is the same view as originCityField, taken again as an EditText, so that text set
        // on the item click lands in that field.
        final EditText originCity = rootView.findViewById(R.id.inputKotaAsal);
        setupCityInput(originCityField, cityAdapter, originCity);

        // domestic destination input - B
        final AutoCompleteTextView destinationCityField = rootView.findViewById(R.id.inputKotaTujuan);
        final EditText destinationCity = rootView.findViewById(R.id.inputKotaTujuan);
        setupCityInput(destinationCityField, cityAdapter, destinationCity);

        // Prefills the origin from the arguments, for example a previously saved origin, when the
        // caller says one exists.
        if(originExist) {
            originCity.setText(domesticOrigin);
        }

        final Button checkButton = rootView.findViewById(R.id.btnPeriksa);
        checkButton.setOnClickListener(this);

        final EditText inputBeratKiriman = rootView.findViewById(R.id.inputBeratKiriman);

        // Pressing Enter in the weight field runs the same checks as the button. Only the key-down
        // event is consumed, so the key-up falls through.
        inputBeratKiriman.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    checkButton.performClick();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    public void onClick(View view) {
        EditText inputKotaAsalView = this.rootView.findViewById(R.id.inputKotaAsal);
        EditText inputKotaTujuanView = this.rootView.findViewById(R.id.inputKotaTujuan);
        EditText inputBeratKirimanView = this.rootView.findViewById(R.id.inputBeratKiriman);

        String origin = inputKotaAsalView.getText().toString();
        String destination = inputKotaTujuanView.getText().toString();
        // A label that has no code falls back to the raw text, and that text is then split in the
        // same way.
        String domesticOrigin = this.cityCodes.get(origin);
        String domesticDestination = this.cityCodes.get(destination);

        if(domesticOrigin == null) {
            domesticOrigin = origin;
        }

        if(domesticDestination == null) {
            domesticDestination = destination;
        }

        // The checks stop at the first failure, so only that field shows an error. A later invalid
        // field is flagged on the next click.
        if(InputValidator.validateCity(inputKotaAsalView,getActivity().getResources(),this.cityNames) && InputValidator.validateCity(inputKotaTujuanView,getActivity().getResources(),this.cityNames) && InputValidator.validateWeight(inputBeratKirimanView,getActivity().getResources())) {
            // The origin label, not its code, is saved in the activity's private preferences.
            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString(getString(R.string.savedDomesticOrigin), origin);
            editor.apply();

            // Safe to parse here, because validateWeight has already checked that the text is an
            // integer.
            int courierWeight = Integer.parseInt(inputBeratKirimanView.getText().toString());

            final Intent domesticRatesResultIntent = new Intent(getActivity(), DomesticRatesResult.class);
            Bundle rate = new Bundle();

            // A code in the form type-id sends the part after the dash as the id and the part
            // before it as the type. The label is cut at the first comma for display, and the full
            // text is kept alongside it.
            rate.putString("origin", TextSplitter.afterDash(domesticOrigin));
            rate.putString("originType", TextSplitter.beforeDash(domesticOrigin));
            rate.putString("originLabel", TextSplitter.beforeComma(origin));
            rate.putString("originalOriginLabel", origin);
            rate.putString("destination", TextSplitter.afterDash(domesticDestination));
            rate.putString("destinationType",TextSplitter.beforeDash(domesticDestination));
            rate.putString("destinationLabel", TextSplitter.beforeComma(destination));
            rate.putString("originalDestinationLabel", destination);
            rate.putCharSequenceArray("couriers", CourierPreferences.getDomesticCouriers(getActivity()));
            rate.putInt("weight", courierWeight);

            // The same bundle, including the courier array, is logged as the analytics event.
            analytics.logEvent("domesticRates", rate);

            domesticRatesResultIntent.putExtras(rate);

            if(UsageCounter.shouldShowAd(getActivity())) {
                // Both callbacks reload the next ad and then open the results, so the user reaches
                // the results whether the ad is closed or fails to show.
                FullScreenContentCallback adListener = new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        adHelper.loadAd();
                        context.startActivity(domesticRatesResultIntent);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        adHelper.loadAd();
                        // The screen still opens when the loaded ad cannot be shown.
                        context.startActivity(domesticRatesResultIntent);
                    }
                };

                this.adHelper.setAdCallback(adListener);
                this.adHelper.showAdThenLaunch(domesticRatesResultIntent);

                // The count is reset as soon as the ad request is made, not when the ad is
                // dismissed.
                UsageCounter.resetUsageCount(getActivity());
            }else {
                getActivity().startActivity(domesticRatesResultIntent);
            }
        }

    }

}
