/*
 * Shows a modal alert chosen by which lookup failure occurred, with an OK button that only
 * dismisses it. Both public entry points share one private builder, so the two dialogs differ only
 * in their texts.
 */
package app.courier;

import android.app.AlertDialog;
import android.content.Context;

import net.ralnelix.rajaongkir.R;

/**
 * The two error dialogs of a waybill lookup: the request failed, or no waybill was found.
 */
public class ErrorDialogs {
    public static void showNetworkError(Context context) {
        show(context, R.string.network_error_title, R.string.network_error_message);
    }

    public static void showWaybillNotFound(Context context) {
        show(context, R.string.waybill_not_found_title, R.string.waybill_not_found_message);
    }

    /**
     * Title and message are string resource ids, resolved by the builder rather than passed as
     * text.
     */
    private static void show(Context context, int title, int message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
