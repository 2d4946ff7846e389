/*
 * A small stand-in for the app's API server, which can't be had here. start() serves, on this
 * machine's loopback, the calls of the native bridge over HTTPS on port 443 (certificate
 * stubs/server/keystore.p12 for the host names in stubs/hosts), /ping, each track's audio under
 * /tracks/<id>, Facebook's /v2.2/me for a catalogue account's fb_token (Facebook's sign-in service
 * can't be reached), and for every image path over HTTP on port 80 an opaque PNG of one colour
 * computed from the path. The answers are computed from the catalogue stubs/server/catalog.json.
 * Paths are relative to the project folder.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {
    static final String DIR = "stubs/server/";
    static final int ALBUM_PAGE = 24, ARTIST_PAGE = 10;

    private static boolean started;
    private static JSONObject catalog;
    private static final List<JSONObject> albums = new ArrayList<JSONObject>();

    /** Starts both servers once. A port already bound means another class loader started them. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            load();
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(DIR + "keystore.p12")) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", ApiServer::api);
            https.setExecutor(Executors.newCachedThreadPool());
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
            http.createContext("/", ex -> send(ex, 200, "image/png", png(ex.getRequestURI().getPath())));
            http.setExecutor(Executors.newCachedThreadPool());
            https.start();
            http.start();
        } catch (BindException e) {
            // already serving
        } catch (Exception e) {
            throw new IllegalStateException("API stand-in failed to start", e);
        }
        started = true;
    }

    public static void main(String[] args) {
        start();
    }

    /** Forces (or not) an upgrade in every system answer. A system property, so every class loader sees it. */
    public static void setForceUpdate(boolean force) {
        System.setProperty("apistub.forceUpdate", String.valueOf(force));
    }

    /** Makes the HTTPS server answer 503 to everything, ping included: a server that can't be reached. */
    public static void setDown(boolean down) {
        System.setProperty("apistub.down", String.valueOf(down));
    }

    /** Makes the server answer this path (none, with null) with a body that is not JSON. */
    public static void setGarbled(String path) {
        System.setProperty("apistub.garbled", String.valueOf(path));
    }

    private static void load() throws Exception {
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "catalog.json")),
                StandardCharsets.UTF_8));
        JSONArray base = catalog.getJSONArray("albums");
        for (int i = 0; i < base.length(); i++) {
            albums.add(base.getJSONObject(i));
        }
        JSONArray gen = catalog.getJSONArray("generated");
        for (int g = 0; g < gen.length(); g++) {
            JSONObject r = gen.getJSONObject(g);
            JSONArray who = r.getJSONArray("artists");
            for (int i = 0; i < r.getInt("count"); i++) {
                JSONArray tracks = new JSONArray();
                for (int t = 1; t <= r.getInt("tracks"); t++) {
                    tracks.put("Track " + t);
                }
                albums.add(new JSONObject().put("id", r.getInt("first_id") + i)
                        .put("name", String.format(r.getString("name"), i + 1))
                        .put("genre", r.getString("genre")).put("tags", "")
                        .put("artists", new JSONArray().put(who.getInt(i % who.length())))
                        .put("tracks", tracks));
            }
        }
    }

    private static void api(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (Boolean.getBoolean("apistub.down")) {
                send(ex, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/tracks/")) {
                send(ex, 200, "audio/wav", wav(Integer.parseInt(path.substring(8))));
            } else if (path.equals("/ping")) {
                send(ex, 200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8));
            } else {
                String body = path.equals(System.getProperty("apistub.garbled")) ? "garbled" : answer(path, params(ex));
                if (body == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 16x16 PNG of one opaque colour taken from the path, so two pictures are told apart. */
    static byte[] png(String path) throws java.io.IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 256; i++) {
            image.setRGB(i % 16, i / 16, path.hashCode() & 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Query and form body parameters together. */
    private static Map<String, String> params(HttpExchange ex) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        String all = (query == null ? "" : query) + "&" + new String(body.toByteArray(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    private static String answer(String path, Map<String, String> p) throws Exception {
        String filter = p.containsKey("filter") ? p.get("filter") : "";
        switch (path) {
            case "/sysdata":
                return system(false);
            case "/sysinfo":
                JSONObject user = account(p.get("user"));
                return system(user != null && user.optBoolean("upgrade"));
            case "/login":
                JSONObject a = account(p.get("user"));
                if (a == null || !a.getString("password").equals(p.get("password"))) {
                    return "null";
                }
                return new JSONObject().put("user_key", String.format("MK%08X%08X", a.getInt("id"),
                        a.getString("user").hashCode())).put("user_id", String.valueOf(a.getInt("id"))).toString();
            case "/featured":
                return new JSONObject().put("new_releases_Albums", tagged('N'))
                        .put("top_rated_Albums", tagged('T')).put("recent_updated_Albums", tagged('R')).toString();
            case "/releases":
                return tagged('N').toString();
            case "/recent":
                return tagged('R').toString();
            case "/albums":
                List<JSONObject> inGenre = new ArrayList<JSONObject>();
                for (JSONObject al : albums) {
                    if (al.getString("genre").equals(filter)) {
                        inGenre.add(albumItem(al));
                    }
                }
                return page(inGenre, Math.max(0, Integer.parseInt(p.get("page")) - 1), ALBUM_PAGE);
            case "/artists":
                List<JSONObject> ofKind = new ArrayList<JSONObject>();
                JSONArray all = catalog.getJSONArray("artists");
                for (int i = 0; i < all.length(); i++) {
                    if (filter.equals("M") || all.getJSONObject(i).getString("kind").equals(filter)) {
                        ofKind.add(artistItem(all.getJSONObject(i)));
                    }
                }
                return page(ofKind, Integer.parseInt(p.get("page")), ARTIST_PAGE);
            case "/album":
                return album(Integer.parseInt(p.get("id")));
            case "/artist":
                return profile(Integer.parseInt(p.get("id")));
            case "/search":
                return search(p.containsKey("query") ? p.get("query").toLowerCase() : "",
                        p.containsKey("size") ? Integer.parseInt(p.get("size")) : 23);
            case "/v2.2/me":
                return me(p.get("access_token"));
            default:
                return null;
        }
    }

    private static String system(boolean upgrade) throws Exception {
        JSONObject s = new JSONObject(catalog.getJSONObject("system").toString());
        if (upgrade || Boolean.getBoolean("apistub.forceUpdate")) {
            s.put("version_fupdate", "Y");
        }
        return s.toString();
    }

    private static JSONObject account(String user) throws Exception {
        JSONArray accounts = catalog.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("user").equals(user)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    /** The Facebook user an account's fb_token stands for; a Facebook sign-in uses its id as user and password. */
    private static String me(String token) throws Exception {
        JSONArray accounts = catalog.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.optString("fb_token").equals(token)) {
                // The fields parameter is not read: those of these four fields the account has,
                // plus id, always come back, where the Graph API gives only the fields asked for.
                return new JSONObject(a, new String[]{"name", "first_name", "last_name", "email"})
                        .put("id", a.getString("user")).toString();
            }
        }
        // An unknown or missing token ends as a 404 with a plain-text body, where Facebook's Graph
        // API answers with a JSON error object.
        return null;
    }

    private static String page(List<JSONObject> rows, int page, int size) {
        JSONArray out = new JSONArray();
        for (int i = page * size; i < rows.size() && i < (page + 1) * size; i++) {
            out.put(rows.get(i));
        }
        return out.toString();
    }

    private static JSONArray tagged(char tag) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject al : albums) {
            if (al.getString("tags").indexOf(tag) >= 0) {
                out.put(albumItem(al));
            }
        }
        return out;
    }

    private static JSONObject findAlbum(int id) throws Exception {
        for (JSONObject al : albums) {
            if (al.getInt("id") == id) {
                return al;
            }
        }
        return null;
    }

    private static JSONObject findArtist(int id) throws Exception {
        JSONArray all = catalog.getJSONArray("artists");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean has(JSONObject album, int artist) throws Exception {
        JSONArray who = album.getJSONArray("artists");
        for (int i = 0; i < who.length(); i++) {
            if (who.getInt(i) == artist) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject albumItem(JSONObject al) throws Exception {
        StringBuilder names = new StringBuilder(), mnames = new StringBuilder();
        JSONArray who = al.getJSONArray("artists");
        for (int i = 0; i < who.length(); i++) {
            JSONObject ar = findArtist(who.getInt(i));
            names.append(i > 0 ? ", " : "").append(ar.getString("name"));
            mnames.append(i > 0 ? ", " : "").append(ar.optString("mname", ar.getString("name")));
        }
        int id = al.getInt("id");
        return new JSONObject().put("album_id", String.valueOf(id)).put("album_name", al.getString("name"))
                .put("album_Mname", al.optString("mname", al.getString("name")))
                .put("album_image", "/albums/" + id + ".png")
                .put("album_artists", names.toString()).put("malbum_artists", mnames.toString());
    }

    private static JSONObject artistItem(JSONObject ar) throws Exception {
        int id = ar.getInt("id"), count = 0;
        for (JSONObject al : albums) {
            count += has(al, id) ? 1 : 0;
        }
        return new JSONObject().put("artist_id", String.valueOf(id)).put("artist_name", ar.getString("name"))
                .put("artist_Mname", ar.optString("mname", ar.getString("name")))
                .put("artist_image", "/artists/" + id + ".png").put("artist_album_count", String.valueOf(count));
    }

    private static String album(int id) throws Exception {
        JSONObject al = findAlbum(id);
        if (al == null) {
            return "{}";
        }
        JSONArray artists = new JSONArray(), tracks = new JSONArray();
        JSONArray who = al.getJSONArray("artists");
        for (int i = 0; i < who.length(); i++) {
            artists.put(artistItem(findArtist(who.getInt(i))));
        }
        JSONArray names = al.getJSONArray("tracks");
        for (int n = 1; n <= names.length(); n++) {
            int trackId = id * 100 + n;
            tracks.put(new JSONObject().put("track_id", String.valueOf(trackId))
                    .put("track_name", names.getString(n - 1)).put("track_Mname", names.getString(n - 1))
                    .put("track_no", String.valueOf(n)).put("track_duration", String.valueOf(1000 * seconds(trackId)))
                    .put("track_size", String.valueOf(wav(trackId).length))
                    .put("track_data", "/tracks/" + trackId).put("artists", artists));
        }
        JSONObject item = albumItem(al);
        return new JSONObject().put("album_name", item.get("album_name")).put("album_Mname", item.get("album_Mname"))
                .put("album_image", item.get("album_image")).put("albumTracks", tracks)
                .put("albumArtists", artists).toString();
    }

    private static String profile(int id) throws Exception {
        JSONObject ar = findArtist(id);
        if (ar == null) {
            return "{}";
        }
        JSONArray solo = new JSONArray(), duet = new JSONArray(), various = new JSONArray();
        for (JSONObject al : albums) {
            if (has(al, id)) {
                int n = al.getJSONArray("artists").length();
                (n == 1 ? solo : n == 2 ? duet : various).put(albumItem(al));
            }
        }
        JSONObject item = artistItem(ar);
        return new JSONObject().put("artist_name", item.get("artist_name")).put("artist_Mname", item.get("artist_Mname"))
                .put("artist_image", item.get("artist_image")).put("solo_Albums", solo)
                .put("duet_Albums", duet).put("various_Albums", various).toString();
    }

    private static String search(String q, int size) throws Exception {
        JSONArray found = new JSONArray(), artists = new JSONArray();
        for (JSONObject al : albums) {
            if (found.length() < size && al.getString("name").toLowerCase().contains(q)) {
                found.put(albumItem(al));
            }
        }
        JSONArray all = catalog.getJSONArray("artists");
        for (int i = 0; i < all.length() && artists.length() < size; i++) {
            if (all.getJSONObject(i).getString("name").toLowerCase().contains(q)) {
                artists.put(artistItem(all.getJSONObject(i)));
            }
        }
        return new JSONObject().put("search_Albums", found).put("search_Artists", artists).toString();
    }

    private static int seconds(int trackId) {
        return 1 + trackId % 3;
    }

    /** A quiet square tone, 8 kHz 8-bit mono PCM, one to three seconds long. */
    static byte[] wav(int trackId) {
        int n = 8000 * seconds(trackId);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) ((i / 9) % 2 == 0 ? 0x90 : 0x70));
        }
        return b.array();
    }
}
