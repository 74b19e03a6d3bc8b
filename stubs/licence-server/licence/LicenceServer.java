// Stand-in for the SelneLor licence server, which can't be had here: an in-process HTTP server on
// a free loopback port, for the tests and the start only. It never grants a licence: login and
// licence reads are refused whatever is sent. The other endpoints do their work for a request
// that bears a token, with sites, announcements and kill_switch read from the data file.
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenceServer implements AutoCloseable {
    /** What the server keeps for one token: its device and the saved game profiles by slot. */
    private static final class Session {
        String device; final Set<String> devices = new HashSet<>();
        final Map<Integer, JSONObject> profiles = new TreeMap<>();
    }

    private static final class Refusal extends Exception {
        final int status; final JSONObject answer;
        Refusal(int status, JSONObject answer) { this.status = status; this.answer = answer; }
    }

    public final String base;
    private final Path data;
    private final HttpServer http;
    // The server has no executor, so every request is handled on its one dispatcher thread.
    private final Map<String, Session> sessions = new HashMap<>();

    /** Reads data on every request, so a caller may replace the file while the server runs. */
    public LicenceServer(Path data) throws IOException {
        this.data = data;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/api/v1/", this::handle);
        http.start();
        base = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + "/api/v1/";
    }

    @Override public void close() { http.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200; String answer;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            answer = respond(exchange.getRequestURI().getPath().substring("/api/v1/".length()),
                    text.isEmpty() ? new JSONObject() : new JSONObject(text),
                    auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "",
                    exchange.getRemoteAddress().getAddress().getHostAddress()).toString();
        } catch (Refusal refusal) { status = refusal.status; answer = refusal.answer.toString(); }
        catch (Exception error) { status = 400; answer = "{\"error\":\"İstek okunamadı.\",\"code\":\"BAD_REQUEST\"}"; }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static Refusal refuse(int status, String code, String message) throws JSONException {
        return new Refusal(status, new JSONObject().put("error", message).put("code", code));
    }

    private JSONObject respond(String endpoint, JSONObject body, String token, String address) throws Exception {
        if (endpoint.equals("auth/login.php") || endpoint.equals("license/me.php")) {
            throw refuse(403, "LICENSE_INVALID", "Bu hesap için geçerli bir lisans bulunamadı. Lisans süresi dolmuş ya da lisans hiç alınmamış.");
        }
        if (token.isEmpty()) throw refuse(401, "UNAUTHORIZED", "Oturum bulunamadı. Yeniden giriş yap.");
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        Session session = sessions.computeIfAbsent(token, t -> new Session());
        JSONObject ok = new JSONObject().put("ok", true);
        switch (endpoint) {
            case "device/heartbeat.php": {
                String device = body.optString("device_id");
                session.devices.add(device);
                if (session.device == null) session.device = device;
                if (!session.device.equals(device)) {
                    Refusal conflict = refuse(409, "ACTIVE_SESSION_OTHER_DEVICE", "Bu hesap başka bir cihazda açık.");
                    conflict.answer.put("max_devices", 1).put("active_devices", session.devices.size());
                    throw conflict;
                }
                return ok;
            }
            case "sites/list.php": return new JSONObject().put("sites", stored.getJSONArray("sites"));
            case "announcements/latest.php": return new JSONObject().put("announcements", stored.getJSONArray("announcements"));
            case "game_profiles/list.php": return new JSONObject().put("profiles", new JSONArray(session.profiles.values()));
            case "game_profiles/update.php": {
                int slot = body.getInt("slot_no");
                session.profiles.put(slot, new JSONObject().put("slotNo", slot).put("label", body.optString("label")).put("email", body.optString("email")));
                return ok;
            }
            case "auth/logout.php": sessions.remove(token); return ok;
            case "network/assign.php": {
                JSONArray assignments = new JSONArray();
                for (int i = 0; i < body.optInt("accounts"); i++) {
                    assignments.put(new JSONObject().put("account_id", i).put("ip", address).put("token", UUID.randomUUID().toString()));
                }
                return new JSONObject().put("assignments", assignments).put("kill_switch", stored.optBoolean("kill_switch"));
            }
            default: throw refuse(404, "NOT_FOUND", "Bilinmeyen istek: " + endpoint);
        }
    }
}
