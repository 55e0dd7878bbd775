/*
 * Screen for entering an international shipment's origin city, destination country and weight,
 * then opening the rate result screen. onAttach keeps the context. onCreate reads the arguments,
 * loads the origin and destination lists from the local database into autocomplete adapters, and
 * preloads an ad. onCreateView wires the inputs to those adapters. A click on the check button, or
 * Enter in the weight field, runs onClick, which validates the inputs, turns labels into codes,
 * saves the origin and starts the result screen, sometimes after a full-screen ad.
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

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Map;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import net.ralnelix.rajaongkir.InternationalRatesResult;
import net.ralnelix.rajaongkir.R;

public class InternationalRatesFragment extends Fragment implements
        View.OnClickListener {
    /**
     * Both come from the arguments set by newInstance; when originExists is true,
     * internationalOrigin is placed in the origin field.
     */
    private Boolean originExists;
    private String internationalOrigin;

    private AdManager adLoader;
    private Context context;
    private AutocompleteAdapter<String> originAdapter;
    private AutocompleteAdapter<String> destinationAdapter;
    /**
     * Labels shown in the dropdowns and passed to validation, each paired with a map from label to
     * the code sent to the result screen.
     */
    private List<String> originCities;
    private Map<String, String> originCodes;
    private List<String> destinationCountries;
    private Map<String, String> destinationCodes;
    private FirebaseAnalytics analytics;
    private View rootView;

    /**
     * The values go into the argument Bundle rather than constructor parameters, so the system
     * restores them when it recreates the fragment.
     */
    public static InternationalRatesFragment newInstance(Boolean originExists,
                                                         String internationalOrigin) {
        InternationalRatesFragment internationalRatesFragment = new InternationalRatesFragment();
        Bundle args = new Bundle();

        // These keys must match the ones read back in onCreate.
        args.putBoolean("originExist", originExists);
        args.putString("internationalOrigin", internationalOrigin);
        internationalRatesFragment.setArguments(args);
        return internationalRatesFragment;
    }

    private void setupAutoComplete(AutoCompleteTextView input, AutocompleteAdapter<String> adapter, final EditText display) {
        // Suggestions appear only after three characters have been typed.
        input.setThreshold(3);
        input.setAdapter(adapter);
        input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Copies the chosen suggestion into display; in onCreateView, display is the same
                // view as input because both are found by the same id.
                String selection = String.valueOf(adapterView.getItemAtPosition(i));
                display.setText(selection);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the analytics setup in onCreate and for starting the result screen from the ad
        // callbacks; onAttach runs before onCreate.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            originExists = getArguments().getBoolean("originExist");
            internationalOrigin = getArguments().getString("internationalOrigin");
        }

        WaybillDatabase dbHelper = new WaybillDatabase(getActivity());
        DestinationList originSites = dbHelper.getInternationalOrigins();
        originCities = originSites.getLabels();
        originCodes = originSites.getCodes();

        DestinationList destinationSites = dbHelper.getInternationalDestinations();
        this.destinationCountries = destinationSites.getLabels();
        destinationCodes = destinationSites.getCodes();

        // The adapters take arrays, so each label list is copied into an array of matching size.
        String[] originTemp = new String[originCities.size()];
        originCities.toArray(originTemp);
        originAdapter = new AutocompleteAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, originTemp);

        String[] destinationTemp = new String[this.destinationCountries.size()];
        this.destinationCountries.toArray(destinationTemp);
        destinationAdapter = new AutocompleteAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, destinationTemp);

        // Loading starts here so an ad may be ready by the time the check button is pressed.
        adLoader = new AdManager(getActivity());
        adLoader.loadAd();

        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_intrates_input, container, false);
        final AutoCompleteTextView origin = (AutoCompleteTextView)
                rootView.findViewById(R.id.originCityInput);
        final EditText originInput = (EditText)
                rootView.findViewById(R.id.originCityInput);
        setupAutoComplete(origin, originAdapter, originInput);

        final AutoCompleteTextView destinationCountry = (AutoCompleteTextView)
                rootView.findViewById(R.id.destinationCountryInput);
        final EditText destinationInput = (EditText)
                rootView.findViewById(R.id.destinationCountryInput);
        setupAutoComplete(destinationCountry, destinationAdapter, destinationInput);

        if (originExists) {
            originInput.setText(internationalOrigin);
        }

        final Button checkButton = (Button) rootView.findViewById(R.id.checkButton);
        checkButton.setOnClickListener(this);

        View weightInputView = rootView.findViewById(R.id.weightInput);
        weightInputView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down of Enter triggers the check and is consumed; the key-up and
                // all other keys return false, so the field still handles them.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    checkButton.performClick();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        EditText originInput = (EditText)
                rootView.findViewById(R.id.originCityInput);
        EditText destinationInput = (EditText)
                rootView.findViewById(R.id.destinationCountryInput);
        EditText weightInput = (EditText)
                rootView.findViewById(R.id.weightInput);

        String originLabel = originInput.getText().toString();
        String destinationLabel = destinationInput.getText().toString();
        // A label found in its map is replaced by its code; otherwise the typed text itself is
        // used as the code.
        String origin = originCodes.get(originLabel);
        String destination = destinationCodes.get(destinationLabel);
        origin = origin != null ? origin : originLabel;
        destination = destination != null ? destination : destinationLabel;

        // Validation runs left to right and stops at the first input that fails. Origin and
        // destination are each checked against their loaded label list.
        if (InputValidator.validateCity(originInput, getActivity().getResources(), originCities)
                && InputValidator.validateCity(destinationInput, getActivity().getResources(), destinationCountries)
                && InputValidator.validateWeight(weightInput, getActivity().getResources())) {
            SharedPreferences sharedPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The origin label, not its code, is stored in this activity's private preferences
            // under a key taken from string resources.
            editor.putString(getString(R.string.savedInternationalOrigin), originLabel);
            editor.apply();

            // parseInt runs only after validateWeight has passed, and the weight is sent as a
            // whole number.
            int weight = Integer.parseInt(weightInput.getText().toString());

            final Intent intent = new Intent(getActivity(), InternationalRatesResult.class);
            // The same Bundle is logged as the analytics event parameters and then copied into the
            // intent extras, so both carry the same keys.
            Bundle params = new Bundle();
            params.putString("origin", origin);
            params.putString("originLabel", originLabel);
            params.putString("destination", destination);
            params.putString("destinationLabel", destinationLabel);
            params.putCharSequenceArray("couriers", CourierPreferences.getInternationalCouriers(getActivity()));
            params.putInt("weight", weight);

            analytics.logEvent("internationalRates", params);

            intent.putExtras(params);

            // When an ad is due, the result screen is started from the ad callback once the ad
            // closes or fails to show, and the ad is reloaded for next time. The usage count is
            // reset right after the ad is requested.
            if (UsageCounter.shouldShowAd(getActivity())) {
                FullScreenContentCallback adListener = new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        adLoader.loadAd();
                        context.startActivity(intent);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        adLoader.loadAd();
                        // The screen still opens when the loaded ad cannot be shown.
                        context.startActivity(intent);
                    }
                };

                adLoader.setAdCallback(adListener);
                adLoader.showAdThenLaunch(intent);
                UsageCounter.resetUsageCount(getActivity());
            } else {
                // No ad is due, so the result screen opens at once.
                getActivity().startActivity(intent);
            }
        }
    }
}
