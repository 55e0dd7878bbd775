/*
 * Reports whether an active network exists and is connected. It answers false whenever the
 * connectivity service or its active network cannot be obtained.
 */
package app.courier;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network before any request is sent.
 */
public class ConnectionChecker {
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives a null network, which the next line reports as not connected.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
