package com.nordezo.tvguide;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the guide web service, which can't be reached here. On 127.0.0.1 it serves the
 * day's guide from guide.json (only for the right key, with today's dates in the guide's time
 * zone; a show earlier than the one before it is on the next day), the images of images/ and
 * app.json.
 */
public class GuideServer {
    static final Path DIR = Paths.get("stubs/server");
    private final HttpServer server;

    public GuideServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tvguide_mservice.php", this::guide);
        server.createContext("/", this::file);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void guide(HttpExchange exchange) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("guide.json")), StandardCharsets.UTF_8));
            LocalDate today = LocalDate.now(ZoneId.of(data.getString("timezone")));
            if (!("k=" + md5("Na" + today + "Cl")).equals(exchange.getRequestURI().getQuery())) {
                send(exchange, 403, new byte[0]);
                return;
            }
            JSONArray bouquets = data.getJSONArray("bouquets");
            for (int b = 0; b < bouquets.length(); b++) {
                JSONObject bouquet = bouquets.getJSONObject(b);
                bouquet.put("imgurl", url() + "images/" + bouquet.getString("imgurl"));
                JSONArray channels = bouquet.getJSONArray("channels");
                for (int c = 0; c < channels.length(); c++) {
                    JSONArray shows = channels.getJSONObject(c).getJSONArray("shows");
                    LocalDate day = today;
                    String previous = "";
                    for (int s = 0; s < shows.length(); s++) {
                        String when = shows.getJSONObject(s).getString("when");
                        if (when.compareTo(previous) < 0)
                            day = day.plusDays(1);
                        previous = when;
                        shows.getJSONObject(s).put("when", day + " " + when + ":00");
                    }
                }
            }
            send(exchange, 200, bouquets.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        Path path = DIR.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (path.startsWith(DIR) && Files.isRegularFile(path))
            send(exchange, 200, Files.readAllBytes(path));
        else
            send(exchange, 404, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String md5(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.US_ASCII));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
