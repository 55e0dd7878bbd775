/*
 * Supplies, for each Robolectric test, what the app needs from outside itself. prepare starts one
 * RatesApiStandIn per JVM, points the rajaongkir.baseUrl system property at it and installs a
 * signing certificate on the package. answerEvery moves that property to a second local server
 * with a fixed answer. Both servers live in static fields and are reused, so the property alone
 * decides which one the app reaches. The idle helpers advance the main looper in 10 ms steps while
 * sleeping for real, so work on other threads gets wall time to finish.
 */
package net.ralnelix.rajaongkir;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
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
    private static HttpServer answering;
    /**
     * Volatile because handler threads read these while the test thread sets them.
     */
    private static volatile int answerStatus;
    private static volatile String answerBody;
    /** Requests that the server of {@link #answerEvery} has answered. */
    public static final AtomicInteger answered = new AtomicInteger();

    private TestHost() {
    }

    /** Call before the app makes its first request in a test. */
    public static void prepare() throws Exception {
        // Port 0 lets the system pick a free port; this one server then serves every later test.
        if (standIn == null) {
            standIn = RatesApiStandIn.start(0, new File(RatesApiStandIn.DATA_FILE));
        }
        // Set again on every call because tests point the property elsewhere; this restores the
        // default.
        System.setProperty("rajaongkir.baseUrl", standIn.getBaseUrl());

        byte[] certificate;
        try (InputStream in = TestHost.class.getResourceAsStream("/signing-cert.der")) {
            certificate = in.readAllBytes();
        }
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName);
        // Replaces the package's signatures, so code that reads them gets this certificate.
        info.signatures = new Signature[] { new Signature(certificate) };
    }

    /**
     * Points the base URL at a server on 127.0.0.1 that answers every request with this status and body,
     * a fifth of a second late, so that a test can leave the screen before the answer comes.
     */
    public static void answerEvery(int status, String body) throws Exception {
        // Created once; later calls only change the status and body, which each request reads when
        // it answers.
        if (answering == null) {
            answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            answering.createContext("/", exchange -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                byte[] bytes = answerBody.getBytes(StandardCharsets.UTF_8);
                // The length is counted in bytes of the UTF-8 body, not in characters.
                exchange.sendResponseHeaders(answerStatus, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
                // Counted only after the body has been written and the stream closed.
                answered.incrementAndGet();
            });
            // A cached pool lets the delayed requests overlap instead of queuing on one thread.
            answering.setExecutor(Executors.newCachedThreadPool());
            answering.start();
        }
        answerStatus = status;
        answerBody = body;
        System.setProperty("rajaongkir.baseUrl", "http://127.0.0.1:" + answering.getAddress().getPort() + "/api/pro/");
    }

    /** The stand-in's stored shipments: courier code, then waybill number, then the answer's result. */
    public static JSONObject storedShipments() throws Exception {
        // Read fresh on each call, so it reflects the file as it stands now.
        String data = new String(Files.readAllBytes(new File(RatesApiStandIn.DATA_FILE).toPath()), StandardCharsets.UTF_8);
        return new JSONObject(data).getJSONObject("waybills");
    }

    /** Waits for an alert other than a progress dialog and the one given, and returns its message. */
    public static String awaitAlertMessage(AlertDialog other) throws InterruptedException {
        if (!idleUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it has to be excluded by type.
            return latest != null && latest != other && !(latest instanceof ProgressDialog);
        })) {
            throw new AssertionError("no alert shown");
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper for a while, where a test checks that nothing comes. */
    public static void idleFor(long millis) throws InterruptedException {
        // Example: 15 ms runs two steps, at 0 and 10, so 20 ms pass; the looper clock and the real
        // clock move together.
        for (long waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Runs the main looper, its clock moving with the real one, until the condition holds (twenty seconds at most). */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 2000 steps of 10 ms make the twenty seconds; the check follows each idle step, so a
        // condition that is already true still costs one step.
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
