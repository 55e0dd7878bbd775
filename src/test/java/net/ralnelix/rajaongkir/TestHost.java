package net.ralnelix.rajaongkir;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ratesapi.RatesApiStandIn;

/**
 * Plays the parts of the Android host that Robolectric leaves out: the app's signing certificate,
 * and the rates API stand-in on 127.0.0.1 with the base URL setting pointed at it.
 */
public final class TestHost {
    private static RatesApiStandIn standIn;

    private TestHost() {
    }

    /** Call before the app makes its first request in a test. */
    public static void prepare() throws Exception {
        if (standIn == null) {
            standIn = RatesApiStandIn.start(0, new File(RatesApiStandIn.DATA_FILE));
        }
        System.setProperty("rajaongkir.baseUrl", standIn.getBaseUrl());

        byte[] certificate;
        try (InputStream in = TestHost.class.getResourceAsStream("/signing-cert.der")) {
            certificate = in.readAllBytes();
        }
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName);
        info.signatures = new Signature[] { new Signature(certificate) };
    }

    /** The stand-in's stored shipments: courier code, then waybill number, then the answer's result. */
    public static JSONObject storedShipments() throws Exception {
        String data = new String(Files.readAllBytes(new File(RatesApiStandIn.DATA_FILE).toPath()), StandardCharsets.UTF_8);
        return new JSONObject(data).getJSONObject("waybills");
    }

    /** Waits for an alert other than a progress dialog and the one given, and returns its message. */
    public static String awaitAlertMessage(AlertDialog other) throws InterruptedException {
        if (!idleUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != other && !(latest instanceof ProgressDialog);
        })) {
            throw new AssertionError("no alert shown");
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper for a while, where a test checks that nothing comes. */
    public static void idleFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper, its clock moving with the real one, until the condition holds (twenty seconds at most). */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
