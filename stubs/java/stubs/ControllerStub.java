/*
 * Stand-in for one smoker or distiller controller (PRW4 or PRD4) on the local network: a plain HTTP
 * server on port 80 of the given address. Its status comes from a JSON file and every write changes
 * it, so a read-back shows the write. With a PIN, /api/login must be passed first.
 *   java -cp ... stubs.ControllerStub ADDRESS STATUS.json [PIN]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ControllerStub {
    private static final List<String> SMOKING = Arrays.asList("DRYING", "IGNITION", "SMOKING", "ROASTING", "FINISHED");
    private static final List<String> DISTILLING = Arrays.asList("STABILIZATION", "FORESHOTS", "DISTILLATION", "FINISHED");
    /** Form names of /api/power and the status fields they set. */
    private static final Map<String, String> POWER = new HashMap<>();
    static {
        POWER.put("pmin", "min_power"); POWER.put("pmax", "max_power"); POWER.put("manual", "manual_power"); POWER.put("sensor", "sensor_role");
    }
    private final JSONObject status;
    private final String pin;
    private final Set<String> sessions = new HashSet<>();
    private final HttpServer server;

    public ControllerStub(String address, JSONObject status, String pin) throws IOException {
        this.status = status;
        this.pin = pin;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new ControllerStub(args[0], new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)), args.length > 2 ? args[2] : null);
        System.err.println("controller stand-in on " + args[0] + ":80 (" + args[1] + ")");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (method.equals("POST") && path.equals("/api/login")) {
                if (pin == null || !pin.equals(form.get("pin"))) { answer(exchange, 403, new JSONObject().put("error", "PIN")); return; }
                String session = UUID.randomUUID().toString();
                synchronized (this) { sessions.add(session); }
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
                answer(exchange, 200, new JSONObject().put("ok", true));
                return;
            }
            if (pin != null && !signedIn(exchange.getRequestHeaders().getFirst("Cookie"))) { answer(exchange, 401, new JSONObject().put("error", "PIN_REQUIRED")); return; }
            synchronized (this) {
                if (method.equals("GET") && (path.equals("/api/status") || path.equals("/api/state"))) { answer(exchange, 200, status); return; }
                if (!method.equals("POST") || !write(path, form)) { answer(exchange, 404, new JSONObject().put("error", "NOT_FOUND")); return; }
                answer(exchange, 200, new JSONObject().put("ok", true));
            }
        } catch (Exception e) {
            answer(exchange, 400, "{\"error\":\"BAD_REQUEST\"}");
        }
    }

    private synchronized boolean signedIn(String cookie) {
        if (cookie != null) for (String part : cookie.split(";\\s*")) if (part.startsWith("session=") && sessions.contains(part.substring(8))) return true;
        return false;
    }

    /** Applies one write of the legacy API to the status; false for a path it does not know. */
    private boolean write(String path, Map<String, String> form) throws Exception {
        JSONObject settings = status.getJSONObject("settings");
        switch (path) {
            case "/api/action":
                String cmd = form.get("cmd");
                if ("start".equals(cmd)) status.put("running", true);
                else if ("stop".equals(cmd)) status.put("running", false);
                else if ("next".equals(cmd)) {
                    List<String> stages = status.optString("device", status.optString("model")).equals("PRD4") ? DISTILLING : SMOKING;
                    int next = Math.min(stages.size() - 1, stages.indexOf(status.optString("stage")) + 1);
                    status.put("stage", stages.get(next));
                    if (next == stages.size() - 1) status.put("running", false);
                } else if ("clear_emergency".equals(cmd)) status.put("emergency", false).put("alarm", new JSONObject().put("level", 0));
                else throw new IllegalArgumentException("cmd");
                return true;
            case "/api/target":
                JSONArray rows = status.getJSONObject("sensors").getJSONArray("rows");
                rows.getJSONObject(Integer.parseInt(form.get("role"))).put("target", Double.parseDouble(form.get("value")));
                return true;
            case "/api/power":
                JSONObject power = settings.getJSONObject("power");
                for (Map.Entry<String, String> field : form.entrySet()) {
                    String name = POWER.getOrDefault(field.getKey(), field.getKey());
                    if (name.equals("mode")) power.put(name, field.getValue());
                    else if (name.equals("sensor_role")) power.put(name, Integer.parseInt(field.getValue()));
                    else if (power.has(name)) power.put(name, Double.parseDouble(field.getValue()));
                    else throw new IllegalArgumentException(field.getKey());
                }
                return true;
            case "/api/program":
                settings.put("selected_program", Integer.parseInt(form.get("index")));
                return true;
            default:
                return false;
        }
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) form.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }
}
