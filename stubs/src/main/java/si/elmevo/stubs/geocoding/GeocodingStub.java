/*
 * Serves canned coordinates from addresses.txt on a loopback HTTP server; unlike Google's geocoder
 * it needs no API key, matches only the exact trimmed address, and its OK results hold only
 * geometry.location.
 */
package si.elmevo.stubs.geocoding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Google's geocoding service (maps/api/geocode/json), which cannot be reached here.
 * <p>
 * Answers {@code GET .../json?address=...} with the geocoding JSON
 * ({@code {"results":[{"geometry":{"location":{"lat":..,"lng":..}}}],"status":"OK"}}) for the
 * addresses in its data file {@code addresses.txt} beside this class, and with
 * {@code {"results":[],"status":"ZERO_RESULTS"}} for any other address. Listens on 127.0.0.1 only.
 */
public class GeocodingStub implements AutoCloseable {

    private final Map<String, String> locations = new HashMap<>();
    private final HttpServer server;

    public GeocodingStub() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                GeocodingStub.class.getResourceAsStream("addresses.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(";");
                if (!line.startsWith("#") && fields.length == 3) {
                    locations.put(fields[0].trim(), "{\"lat\":" + fields[1].trim() + ",\"lng\":" + fields[2].trim() + "}");
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/maps/api/geocode/json", this::handle);
        server.start();
    }

    /** The service address to give the locator. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/geocode/json";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String address = null;
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith("address=")) {
                    address = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
                }
            }
        }
        // With no address parameter this stub answers ZERO_RESULTS, where Google's service answers
        // INVALID_REQUEST.
        String location = address == null ? null : locations.get(address.trim());
        String body = location == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                : "{\"results\":[{\"geometry\":{\"location\":" + location + "}}],\"status\":\"OK\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
