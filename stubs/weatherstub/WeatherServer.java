// Stand-in for the OpenWeatherMap server (not reachable here): on 127.0.0.1, answers
// /data/2.5/weather?lat=..&lon=.. with the current-weather JSON of the nearest place in a data file.
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherServer {
    private final List<String> places;
    private final HttpServer server;

    /** data: CSV lines of name,lat,lon,main,description under a header line. */
    public WeatherServer(Path data) throws IOException {
        places = Files.readAllLines(data, StandardCharsets.UTF_8);
        places.remove(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/2.5/weather", this::answer);
        server.start();
    }

    /** The address to give AutomaticBluetoothService as its forecastURL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather?&appid=stub";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        // The appid and every parameter but lat and lon are ignored, unlike OpenWeatherMap, which
        // answers a missing or unknown key with status 401.
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        int status = 200;
        String body;
        try {
            body = weather(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        } catch (NullPointerException | NumberFormatException | JSONException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String weather(double lat, double lon) throws JSONException {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String line : places) {
            String[] place = line.split(",");
            double dLat = Double.parseDouble(place[1]) - lat;
            double dLon = (Double.parseDouble(place[2]) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        JSONObject coord = new JSONObject().put("lat", Double.parseDouble(nearest[1])).put("lon", Double.parseDouble(nearest[2]));
        JSONObject weather = new JSONObject().put("main", nearest[3]).put("description", nearest[4]);
        // The body holds only coord, one weather entry with main and description, name and cod,
        // unlike OpenWeatherMap, whose reply also carries temperatures, wind and the weather id
        // and icon.
        return new JSONObject().put("coord", coord).put("weather", new JSONArray().put(weather))
                .put("name", nearest[0]).put("cod", 200).toString();
    }
}
