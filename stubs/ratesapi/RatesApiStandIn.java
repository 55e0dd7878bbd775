// Stand-in for the rates API (its server can't be had here): a small HTTP server on 127.0.0.1
// that answers cost, v2/internationalCost and waybill from the tariffs and shipments in
// rates-api-data.json beside it. Run it by itself with the command in README.md.
package ratesapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesApiStandIn {
    public static final String DATA_FILE = "stubs/ratesapi/rates-api-data.json";
    private static final String BASE_PATH = "/api/pro/";

    private final HttpServer server;
    private final JSONObject data;

    private RatesApiStandIn(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the server on 127.0.0.1 and the given port (0 for a free one). */
    public static RatesApiStandIn start(int port, File dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RatesApiStandIn standIn = new RatesApiStandIn(server, data);
        server.createContext(BASE_PATH, standIn::handle);
        server.start();
        return standIn;
    }

    /** The base URL to give the app in the rajaongkir.baseUrl system property. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * No API key header is read or checked, so every request gets an answer, whereas the real
     * rates API refuses requests that lack a valid key.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject answer;
        try {
            switch (endpoint) {
                case "cost":
                    answer = domesticCost(form);
                    break;
                case "v2/internationalCost":
                    answer = internationalCost(form);
                    break;
                case "waybill":
                    answer = waybill(form);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
            answer = new JSONObject().put("rajaongkir", answer);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject status(int code, String description) throws JSONException {
        return new JSONObject().put("status", new JSONObject().put("code", code).put("description", description));
    }

    /** Whole kilograms, rounded up and at least 1; -1 when the weight is not a positive number. */
    private static int kilograms(String weight) {
        try {
            int grams = Integer.parseInt(weight);
            return grams <= 0 ? -1 : Math.max(1, (grams + 999) / 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The 400 answer for an unknown courier or a weight that is not positive; null for a fine request. */
    private static JSONObject refusal(JSONObject courier, int kg) throws JSONException {
        if (courier == null) {
            return status(400, "Invalid key courier");
        }
        return kg < 0 ? status(400, "Weight must be a positive number") : null;
    }

    private JSONObject domesticCost(Map<String, String> form) throws JSONException {
        JSONObject courier = data.getJSONObject("couriers").optJSONObject(String.valueOf(form.get("courier")));
        int kg = kilograms(form.get("weight"));
        JSONObject refusal = refusal(courier, kg);
        if (refusal != null) {
            return refusal;
        }
        boolean sameArea = String.valueOf(form.get("origin")).equals(form.get("destination"))
                && String.valueOf(form.get("originType")).equals(form.get("destinationType"));
        int surcharge = sameArea ? 0 : data.getInt("domesticSurcharge");

        JSONArray costs = new JSONArray();
        JSONArray services = courier.optJSONArray("domestic");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            JSONObject cost = new JSONObject()
                    .put("value", kg * service.getInt("pricePerKg") + surcharge)
                    .put("etd", service.getString("etd"))
                    .put("note", service.getString("note"));
            costs.put(new JSONObject()
                    .put("service", service.getString("service"))
                    .put("description", service.getString("description"))
                    .put("cost", new JSONArray().put(cost)));
        }
        return status(200, "OK").put("results", new JSONArray().put(result(form.get("courier"), courier, costs)));
    }

    private JSONObject internationalCost(Map<String, String> form) throws JSONException {
        JSONObject courier = data.getJSONObject("couriers").optJSONObject(String.valueOf(form.get("courier")));
        int kg = kilograms(form.get("weight"));
        JSONObject refusal = refusal(courier, kg);
        if (refusal != null) {
            return refusal;
        }
        boolean samePlace = String.valueOf(form.get("origin")).equals(form.get("destination"));
        JSONObject surcharges = data.getJSONObject("internationalSurcharge");

        JSONArray costs = new JSONArray();
        JSONArray services = courier.optJSONArray("international");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            String currency = service.getString("currency");
            double surcharge = samePlace ? 0 : surcharges.getDouble(currency);
            costs.put(new JSONObject()
                    .put("service", service.getString("service"))
                    .put("cost", kg * service.getDouble("pricePerKg") + surcharge)
                    .put("currency", currency));
        }
        return status(200, "OK")
                .put("currency", new JSONObject().put("value", data.getDouble("usdToIdr")))
                .put("results", new JSONArray().put(result(form.get("courier"), courier, costs)));
    }

    private static JSONObject result(String code, JSONObject courier, JSONArray costs) throws JSONException {
        return new JSONObject().put("code", code).put("name", courier.getString("name")).put("costs", costs);
    }

    private JSONObject waybill(Map<String, String> form) throws JSONException {
        JSONObject shipments = data.getJSONObject("waybills").optJSONObject(String.valueOf(form.get("courier")));
        JSONObject shipment = shipments == null ? null : shipments.optJSONObject(String.valueOf(form.get("waybill")));
        if (shipment == null) {
            return status(400, "Invalid waybill. Waybill not found").put("result", JSONObject.NULL);
        }
        return status(200, "OK").put("result", shipment);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataFile = new File(args.length > 1 ? args[1] : DATA_FILE);
        RatesApiStandIn standIn = start(port, dataFile);
        System.out.println("Rates API stand-in at " + standIn.getBaseUrl() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
