// Stand-in for the game's backend: the api host (version, crossing, orders, redeem) and the user
// host (/user-center/*) that remote.ApiConstants points at. A small HTTP server on 127.0.0.1 with a
// free port; every answer comes from the settings below and the in-memory state that the requests
// build up. Requests carry nonce and token (RequestSigner); they are not checked here.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GameServer {

    // ── Settings (filled by the example or a test) ───────────────────────

    /** /version: the newest version and its type, "force", "tips" or "pass". */
    public int versionCode = 1;
    public String versionName = "1.0";
    public String versionType = "pass";

    /** /crossing: placement and the list of games (objects with package_name, video_url, video_pic, title, message, jump_url). */
    public int crossingWidth = 200;
    public int crossingHeight = 200;
    public int crossingX = 0;
    public int crossingY = 0;
    public double crossingPadPercent = 1.0;
    public int crossingShowInterval = 0;
    public JSONArray crossingList = new JSONArray();

    /** /user-center/index: the policy a new user starts with, "1" accepted, "0" not yet. */
    public String newUserPolicy = "1";

    /** /player/redeem: code to its rewards; each code is good once. */
    public final Map<String, JSONArray> redeemCodes = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Paths answered with errorCode 500 (a failing server). */
    public final Set<String> failingPaths = Collections.synchronizedSet(new HashSet<>());

    // ── State ────────────────────────────────────────────────────────────

    /** Users by "user_type:user_id"; each holds open_id ("open_1", "open_2", ... in order made), name, avatar, type, policy. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Orders by purchase_token: the synced fields plus id and consumed. */
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    /** Payloads of /user-center/url by short path. */
    public final Map<String, String> shortLinks = new LinkedHashMap<>();
    /** Codes already redeemed. */
    public final Set<String> usedCodes = new HashSet<>();
    /** Every request as {"method", "path", "params"}, in order. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());

    private HttpServer server;
    private int nextOrderId = 1;
    private int nextUserId = 1;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** For example "http://127.0.0.1:40123"; used as both apiHost and userHost. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        int status = 200;
        try {
            Map<String, String> params = readParams(exchange);
            JSONObject request = new JSONObject();
            request.put("method", exchange.getRequestMethod());
            request.put("path", path);
            request.put("params", new JSONObject(params));
            requests.add(request);
            if (failingPaths.contains(path)) {
                answer = error(500, "server error");
            } else {
                answer = answer(path, params);
            }
            if (answer == null) {
                status = 404;
                answer = error(404, "not found");
            }
        } catch (JSONException e) {
            status = 500;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/version":
                return ok(new JSONObject().put("code", versionCode).put("name", versionName).put("type", versionType));
            case "/crossing":
                return ok(new JSONObject().put("width", crossingWidth).put("height", crossingHeight)
                        .put("pos_x", crossingX).put("pos_y", crossingY)
                        .put("pad_percent", crossingPadPercent).put("show_interval", crossingShowInterval)
                        .put("list", crossingList));
            case "/order/count":
                int count = 0;
                for (JSONObject order : orders.values()) {
                    if (order.optString("device_id").equals(value(p, "device_id"))) {
                        count++;
                    }
                }
                return ok(new JSONObject().put("count", count));
            case "/order/sync":
                String token = value(p, "purchase_token");
                JSONObject order = orders.get(token);
                if (order == null) {
                    order = new JSONObject(p);
                    order.put("id", String.valueOf(nextOrderId++));
                    order.put("consumed", false);
                    orders.put(token, order);
                }
                return ok(new JSONObject().put("id", order.getString("id")));
            case "/order/consume":
                JSONObject owned = orders.get(value(p, "purchase_token"));
                if (owned == null) {
                    return error(404, "order not found");
                }
                owned.put("consumed", true);
                return ok(new JSONObject().put("id", owned.getString("id")));
            case "/player/redeem":
                String code = value(p, "redeem_code");
                JSONArray rewards = redeemCodes.get(code);
                if (rewards == null) {
                    return error(404, "invalid redeem code");
                }
                if (!usedCodes.add(code)) {
                    return error(409, "redeem code already used");
                }
                return ok(new JSONObject().put("data", rewards));
            case "/user-center/index":
                String key = value(p, "user_type") + ":" + value(p, "user_id");
                JSONObject user = users.get(key);
                if (user == null) {
                    user = new JSONObject();
                    user.put("open_id", "open_" + nextUserId++);
                    user.put("name", value(p, "user_name"));
                    user.put("avatar", value(p, "user_avatar"));
                    user.put("type", value(p, "user_type"));
                    user.put("policy", newUserPolicy);
                    users.put(key, user);
                }
                return ok(user);
            case "/user-center/policy":
                // The app names the user by the open_id that /user-center/index gave it.
                String accept = value(p, "accept");
                for (JSONObject known : users.values()) {
                    if (known.optString("open_id").equals(value(p, "user_id"))) {
                        known.put("policy", accept);
                    }
                }
                return ok(new JSONObject().put("is_show", accept.equals("1") ? "0" : "1"));
            case "/user-center/delete":
                for (Iterator<JSONObject> it = users.values().iterator(); it.hasNext(); ) {
                    JSONObject u = it.next();
                    if (u.optString("open_id").equals(value(p, "open_id"))) {
                        it.remove();
                        return ok(u.getString("open_id"));
                    }
                }
                return error(404, "user not found");
            case "/user-center/url":
                String shortPath = "s/" + Integer.toString(shortLinks.size() + 1, 36);
                shortLinks.put(shortPath, value(p, "p"));
                return ok(shortPath);
            default:
                String payload = shortLinks.get(path.substring(1));
                return payload != null ? ok(payload) : null;
        }
    }

    private static String value(Map<String, String> params, String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("errorCode", 0).put("data", data);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("errorCode", code).put("errorMessage", message);
    }

    /** GET: the query; POST: a JSON object, or a form (as /user-center/url sends). */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                params.put(k, json.optString(k));
            }
            return params;
        }
        String form = !body.isEmpty() ? body : query;
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
