/*
 * Saves the result of a waybill tracking lookup into the local waybill database on a background
 * thread. The JSON is read from its rajaongkir, result and summary objects. A waybill already
 * stored for the same courier only has its status updated. An unseen waybill is inserted with its
 * shipper and receiver names.
 */
package app.courier;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WaybillLookupTask extends AsyncTask<JSONObject, Void, Void> {

    private Context context;

    public WaybillLookupTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(JSONObject... result) {
        // A database helper is opened for each run with the context passed to the constructor.
        WaybillDatabase waybillDb = new WaybillDatabase(context);
        String waybillNumber;
        String courierCode;
        int status;

        try {
            waybillNumber = result[0].getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary").getString("waybill_number");
            // The courier code is uppercased so that lookups and inserts use one form whatever
            // case the response uses.
            courierCode = result[0].getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary").getString("courier_code").toUpperCase();
            // 2 = delivered, 1 = not delivered
            status = result[0].getJSONObject("rajaongkir").getJSONObject("result").getBoolean("delivered") ? 2 : 1;

            // The number and the courier code together identify a stored waybill, so the same
            // number under another courier is treated as a new entry.
            if (waybillDb.hasWaybillForCourier(waybillNumber, courierCode)) {
                waybillDb.updateStatus(status, waybillNumber, courierCode);
            }else {
                // The names are read only for new entries, so a stored waybill keeps its original
                // names.
                String shipperName = result[0].getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary").getString("shipper_name");
                String receiverName = result[0].getJSONObject("rajaongkir").getJSONObject("result").getJSONObject("summary").getString("receiver_name");

                waybillDb.insertWaybill(new WaybillItem(waybillNumber, shipperName, receiverName, courierCode, status));
            }
        } catch (JSONException e) {
            // Any missing or mistyped field ends the run before a write, because every database
            // call comes after all the reads it needs, so nothing partial is stored.
            e.printStackTrace();
        }
        // Returns null, as a Void result type requires.
        return null;
    }

}
