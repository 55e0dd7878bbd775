/*
 * Sends form-encoded POST requests through one shared asynchronous client. Relative paths are
 * resolved against a base that a system property can override. Before each post it derives a code
 * from the app's signature hash and the caller's parameters and appends it, so callers pass only
 * their own fields.
 */
package app.courier;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RajaOngkirClient {
    /**
     * One client is shared by every request, so cancelAll cancels all requests started with the
     * given context, not just one call's.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void cancelAll(Context activeContext, boolean interrupt) {
        client.cancelRequests(activeContext, interrupt);
    }

    /**
     * The path is joined to the base by plain concatenation, so the base must end with the
     * separator and the path must not add another.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return System.getProperty("rajaongkir.baseUrl", "https://android.shiprates.example/api/pro/") + relativeUrl;
    }

    public static void postWithVolume(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        String signatureHash = SignatureHelper.getSignatureHash(context);
        String stringifiedParams = params.toString();
        // The code is computed from the caller's params before "volumetric" and "volume" are
        // added, so those two fields never feed into it.
        String volume = ReferenceCodeGenerator.generateCode(signatureHash, stringifiedParams);

        // The caller's params object is changed in place, so it carries these two extra fields
        // after the call returns.
        params.add("volumetric", "1");
        params.add("volume", volume);

        client.setUserAgent("ShipRates Android");
        client.setLoggingEnabled(true);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }
}
