/*
 * Turns a request type and a JSON object into the Intent for a detail screen. The domestic and
 * international types copy the JSON fields into a bundle for their own detail activity. The
 * waybill type hands off to WaybillIntentFactory, and any other type yields null.
 */
package app.courier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.ralnelix.rajaongkir.DomesticRateDetail;
import net.ralnelix.rajaongkir.InternationalRateDetail;

import org.json.JSONObject;

public class RateDetailIntents {
    /**
     * Returns null for an unknown request type, so callers must check the result before starting
     * it.
     */
    public static Intent createDetailIntent(Context context, String requestType, JSONObject data) {
        Intent detailIntent;
        Bundle bundle = new Bundle();

        if(requestType.equals("domesticRateDetails")) {
            detailIntent = new Intent(context, DomesticRateDetail.class);

            bundle.putString("courierName",data.optString("courierName"));
            bundle.putString("courierDescription",data.optString("courierDescription"));
            bundle.putString("serviceCode",data.optString("serviceCode"));
            bundle.putString("serviceDescription",data.optString("serviceDescription"));
            bundle.putString("etdNote",data.optString("etdNote"));
            // optString gives "" for a missing key, and parseInt then throws
            // NumberFormatException. Cost and weight must therefore be present and hold integers.
            bundle.putInt("cost",Integer.parseInt(data.optString("cost")));
            bundle.putString("originLabel",data.optString("originLabel"));
            bundle.putString("destinationLabel",data.optString("destinationLabel"));
            bundle.putString("originalOriginLabel",data.optString("originalOriginLabel"));
            bundle.putString("originalDestinationLabel",data.optString("originalDestinationLabel"));
            bundle.putInt("weight",Integer.parseInt(data.optString("weight")));

        }else if(requestType.equals("internationalRateDetails")) {
            detailIntent = new Intent(context ,InternationalRateDetail.class);

            bundle.putString("originLabel",data.optString("originLabel"));
            bundle.putString("destinationLabel",data.optString("destinationLabel"));
            // Weight is parsed as an int here too, so a missing or decimal weight throws.
            bundle.putInt("weight",Integer.parseInt(data.optString("weight")));
            bundle.putString("courierName",data.optString("courierName"));
            bundle.putString("courierDescription",data.optString("courierDescription"));
            bundle.putString("serviceCode",data.optString("serviceCode"));
            // The international cost is a double, unlike the domestic int cost, so receivers must
            // read it with the matching type.
            bundle.putDouble("cost",Double.parseDouble(data.optString("cost")));

            // A missing value defaults to "0.00", which parses to 0. In that case the key is left
            // out of the bundle, and the detail screen sees no costIDR extra rather than a zero.
            double costIDR = Double.parseDouble(data.optString("costIDR", "0.00"));
            if(costIDR != 0) {
                bundle.putDouble("costIDR", costIDR);
            }

            bundle.putString("currencyCodeIDR",data.optString("currencyCodeIDR"));
            bundle.putString("currencyCodeUSD",data.optString("currencyCodeUSD"));

        }else if(requestType.equals("waybillsDetails")) {

            // A fresh bundle is built here and returned through the factory, so the shared bundle
            // below is not used for waybills.
            Bundle waybillBundle = new Bundle();
            waybillBundle.putString("waybillNumber", data.optString("waybillNumber"));
            waybillBundle.putString("dataType", "waybillNumber");
            return WaybillIntentFactory.createWaybillIntent(context, waybillBundle, data.optString("courier"));

        }else{
            return null;
        }

        detailIntent.putExtras(bundle);
        return detailIntent;
    }
}
