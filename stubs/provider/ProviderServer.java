/*
 * Replacement for the provider's server, which cannot be had here: a small server on the JDK's
 * HTTP server, on 127.0.0.1 and a free port, that serves a catalog data file (catalog.json beside
 * it, or another one) and a placeholder icon. Every answer is computed from the request and the
 * catalog. Its login always refuses: the activation code is a purchase check and stays in force.
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderServer implements HttpHandler {
    static final Path DIR = Paths.get("stubs", "provider");

    private final JSONObject catalog;
    private final byte[] icon;
    private final HttpServer server;
    /** Every request's path and query, in order of arrival. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The form fields of the last login request. */
    public volatile Map<String, String> lastLogin;

    public ProviderServer(Path catalogFile) throws Exception {
        catalog = new JSONObject(new String(Files.readAllBytes(catalogFile), StandardCharsets.UTF_8));
        icon = Files.readAllBytes(DIR.resolve("icon.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public ProviderServer() throws Exception {
        this(DIR.resolve("catalog.json"));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The server's URL in the form the app reads from Session.encodedServer. */
    public String encodedUrl() {
        Base64.Encoder b64 = Base64.getEncoder();
        String inner = "0123456789" + b64.encodeToString(url().getBytes(StandardCharsets.UTF_8));
        return "0123456789" + b64.encodeToString(inner.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> params = parse(query);
        int id = params.containsKey("id") ? Integer.parseInt(params.get("id")) : -1;
        try {
            if (path.equals("/android/login")) {
                InputStream in = exchange.getRequestBody();
                lastLogin = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, 200, login(lastLogin.get("code")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/android/epg") && params.containsKey("cat")) {
                reply(exchange, 200, categoryEpg(Integer.parseInt(params.get("cat"))).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/android/epg")) {
                JSONObject channel = find("live", "channels", Integer.parseInt(params.get("chn")));
                JSONObject epg = new JSONObject();
                if (channel != null)
                    programme(channel, epg, "C", "N");
                reply(exchange, 200, epg.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/android/vod")) {
                JSONObject entry = find("vod", "entries", id);
                JSONObject info = new JSONObject();
                if (entry != null)
                    info.put("year", entry.getString("year")).put("genre", entry.getString("genre")).put("actor", entry.getString("actor"));
                reply(exchange, 200, info.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/image/chn") || path.equals("/image/vod")) {
                boolean known = entry(path, id) != null;
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                reply(exchange, known ? 200 : 404, known ? icon : new byte[0]);
            } else if (path.equals("/android/getchn") || path.equals("/android/getvod")) {
                JSONObject entry = entry(path, id);
                if (entry != null && path.endsWith("vod"))
                    exchange.getResponseHeaders().set("X-Content-Duration", String.valueOf(entry.getLong("length")));
                reply(exchange, entry == null ? 404 : 200, entry == null ? new byte[0] : ("stream " + id).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject login(String code) throws Exception {
        JSONObject answer = new JSONObject().put("status", 0).put("msg", "The activation code " + code + " is not valid");
        JSONObject alert = catalog.optJSONObject("alert");
        if (alert != null)
            answer.put("alert", alert.getInt("type")).put("alertTitle", alert.getString("title"))
                .put("alertMsg", alert.getString("msg")).put("alertUrl", alert.getString("url"));
        return answer;
    }

    private JSONArray categoryEpg(int categoryId) throws Exception {
        JSONArray answer = new JSONArray();
        JSONArray groups = catalog.getJSONArray("live");
        for (int g = 0; g < groups.length(); g++) {
            if (groups.getJSONObject(g).getInt("id") != categoryId)
                continue;
            JSONArray channels = groups.getJSONObject(g).getJSONArray("channels");
            for (int c = 0; c < channels.length(); c++) {
                JSONObject epg = new JSONObject().put("id", channels.getJSONObject(c).getInt("id"));
                programme(channels.getJSONObject(c), epg, "C", null);
                answer.put(epg);
            }
        }
        return answer;
    }

    /**
     * Puts the programme on now (t, s, e, d + current) and, with a next suffix, the one after it.
     * A schedule lists one day's programmes by start ("HH:mm", UTC), each ending at the next start;
     * the day repeats.
     */
    private static void programme(JSONObject channel, JSONObject epg, String current, String next) throws Exception {
        JSONArray schedule = channel.getJSONArray("schedule");
        long now = System.currentTimeMillis() / 1000, day = now - now % 86400;
        List<Long> starts = new ArrayList<Long>();
        List<JSONObject> shows = new ArrayList<JSONObject>();
        for (long d = day - 86400; d <= day + 86400; d += 86400) {
            for (int i = 0; i < schedule.length(); i++) {
                String[] hm = schedule.getJSONObject(i).getString("start").split(":");
                starts.add(d + Long.parseLong(hm[0]) * 3600 + Long.parseLong(hm[1]) * 60);
                shows.add(schedule.getJSONObject(i));
            }
        }
        int on = 0;
        while (starts.get(on + 1) <= now)
            on++;
        put(epg, current, shows.get(on), starts.get(on), starts.get(on + 1));
        if (next != null && on + 2 < starts.size())
            put(epg, next, shows.get(on + 1), starts.get(on + 1), starts.get(on + 2));
    }

    private static void put(JSONObject epg, String suffix, JSONObject show, long start, long end) throws Exception {
        epg.put("t" + suffix, show.getString("title")).put("s" + suffix, start).put("e" + suffix, end)
            .put("d" + suffix, show.optString("desc"));
    }

    /** The live channel (a path ending in "chn") or VOD entry with this id, or null. */
    private JSONObject entry(String path, int id) throws Exception {
        return path.endsWith("chn") ? find("live", "channels", id) : find("vod", "entries", id);
    }

    /** The item with this id in the lists of a catalog section ("live" or "vod"), or null. */
    private JSONObject find(String section, String list, int id) throws Exception {
        JSONArray groups = catalog.getJSONArray(section);
        for (int g = 0; g < groups.length(); g++) {
            JSONArray items = groups.getJSONObject(g).getJSONArray(list);
            for (int i = 0; i < items.length(); i++)
                if (items.getJSONObject(i).getInt("id") == id)
                    return items.getJSONObject(i);
        }
        return null;
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (form != null && !form.isEmpty())
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
