package locationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Base64Strings;
import unnamed.CryptoUtils;
import unnamed.GzipUtils;
import unnamed.Sha1Hasher;
import unnamed.TileId;
import unnamed.TileSummary;

/**
 * Stand-in for the location server, which this build cannot reach: a small HTTP server on
 * 127.0.0.1 that holds the access points and cells its starter gives it. It speaks the library's
 * wire format (gzip of AES on the way in, AES on the way out, keyed from the token in the URL) and
 * tells a tile request (a "q" field) from a location request (a wifi or cell scan) by its body.
 */
public final class LocationServer {

    private static final class Emitter {
        final String id;
        final boolean cell;
        final int mcc, mnc;
        final double lat, lon;
        final int accuracy;

        Emitter(String id, boolean cell, int mcc, int mnc, double lat, double lon, int accuracy) {
            this.id = id;
            this.cell = cell;
            this.mcc = mcc;
            this.mnc = mnc;
            this.lat = lat;
            this.lon = lon;
            this.accuracy = accuracy;
        }
    }

    private final List<Emitter> emitters = new CopyOnWriteArrayList<Emitter>();
    private HttpServer server;

    public LocationServer addAccessPoint(String bssid, double lat, double lon, int accuracy) {
        emitters.add(new Emitter(bssid.replaceAll(":", "").toLowerCase(), false, 0, 0, lat, lon, accuracy));
        return this;
    }

    public LocationServer addCell(int mcc, int mnc, int lac, int cid, double lat, double lon, int accuracy) {
        emitters.add(new Emitter(mcc + "-" + mnc + "-" + lac + "-" + cid, true, mcc, mnc, lat, lon, accuracy));
        return this;
    }

    /**
     * Starts on a free port and returns the base URL to put in the "server_url" setting.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String token = exchange.getRequestURI().getQuery().replaceFirst("^.*t=", "");
                String key = CryptoUtils.computeKeyHash(Base64Strings.decode("dW53aXJlZGxhYnMuY29t"), token);
                byte[] answer;
                try {
                    JSONObject request = new JSONObject(new String(CryptoUtils.decrypt(GzipUtils.gunzip(readAll(exchange.getRequestBody())), key)));
                    answer = CryptoUtils.encrypt(request.has("q") ? tile(request.getString("q")) : locate(request), key);
                } catch (Exception e) {
                    answer = new byte[0];
                }
                exchange.sendResponseHeaders(answer.length > 0 ? 200 : 400, answer.length > 0 ? answer.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * q is "1,token,x,y,zoom[,mcc,mnc]" in hex: access points at zoom 18, that network's cells at 15.
     */
    private String tile(String q) throws Exception {
        String[] f = q.split(",");
        String token = f[1];
        int x = Integer.parseInt(f[2], 16), y = Integer.parseInt(f[3], 16), zoom = Integer.parseInt(f[4], 16);
        boolean cells = f.length == 7;
        JSONArray entries = new JSONArray();
        for (Emitter e : emitters) {
            if (e.cell != cells || (cells && (e.mcc != Integer.parseInt(f[5], 16) || e.mnc != Integer.parseInt(f[6], 16)))) {
                continue;
            }
            TileId id = TileSummary.tileIdFor(e.lat, e.lon, zoom);
            if (id.tileX == x && id.tileY == y) {
                String hash = Sha1Hasher.sha1Hex(e.id + "-" + token);
                entries.put(new JSONObject().put("h", hash.substring(0, 5) + hash.substring(10, 15))
                        .put("l", e.lat).put("ln", e.lon).put("a", e.accuracy));
            }
        }
        if (entries.length() == 0) {
            return new JSONObject().put("status", "empty tile").toString();
        }
        return new JSONObject().put(x + "-" + y, entries).toString();
    }

    /**
     * The mean position of the access points and cells of the scan that this server knows.
     */
    private String locate(JSONObject scan) throws Exception {
        List<String> seen = new ArrayList<String>();
        JSONArray wifi = scan.optJSONArray("wifi");
        for (int i = 0; wifi != null && i < wifi.length(); i++) {
            seen.add(wifi.getJSONObject(i).getString("bssid").replaceAll(":", "").toLowerCase());
        }
        JSONArray cells = scan.optJSONArray("cells");
        for (int i = 0; cells != null && i < cells.length(); i++) {
            JSONObject c = cells.getJSONObject(i);
            seen.add(scan.getInt("mcc") + "-" + scan.getInt("mnc") + "-" + c.getInt("lac") + "-" + c.getInt("cid"));
        }
        double lat = 0, lon = 0;
        int n = 0, accuracy = 0;
        for (Emitter e : emitters) {
            if (seen.contains(e.id)) {
                lat += e.lat;
                lon += e.lon;
                accuracy = Math.max(accuracy, e.accuracy);
                n++;
            }
        }
        if (n == 0) {
            return new JSONObject().put("status", "not found").toString();
        }
        return new JSONObject().put("lat", lat / n).put("lon", lon / n).put("accuracy", accuracy).toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
