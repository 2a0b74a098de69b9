// Stand-in for the remote servers that the modules talk to (the ad API, the video host, the
// achievement server and the moment notices), which can't be had here: one small HTTP server on
// the JDK's com.sun.net.httpserver that computes its answers from the requests and its data file.
// Run it with: java standin.StandInServer [port] [data file] [files folder], then set the system
// property api.base.url to the address it prints.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    private final HttpServer server;
    private final JsonObject data;
    private final File files;
    /** Steps reached, by player token, then achievement id. */
    private final Map<String, Map<String, Long>> steps = new ConcurrentHashMap<>();
    private final Map<String, String> lastQueries = new ConcurrentHashMap<>();

    public StandInServer(int port, File dataFile, File files) throws IOException {
        this.data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sdk-config/global_config", this::adConfig);
        server.createContext("/files/", this::file);
        server.createContext("/achievement/v1/", this::achievement);
        server.createContext("/feed/v1/reminder-with-user", this::notice);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                new File(args.length > 1 ? args[1] : "stubs/standin/data.json"),
                new File(args.length > 2 ? args[2] : "."));
        System.out.println("api.base.url=" + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The decoded query of the last request to the path. */
    public String lastQuery(String path) {
        return lastQueries.get(path);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void success(HttpExchange exchange, JsonElement payload) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.add("data", payload);
        send(exchange, 200, body.toString());
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("code", status);
        payload.addProperty("msg", message);
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.add("data", payload);
        send(exchange, status, body.toString());
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        lastQueries.put(exchange.getRequestURI().getPath(), query.toString());
        return query;
    }

    private void adConfig(HttpExchange exchange) throws IOException {
        JsonElement mediaId = body(exchange).get("media_id");
        JsonObject configs = data.getAsJsonObject("ad_configs");
        if (mediaId == null || !configs.has(mediaId.getAsString())) {
            error(exchange, 404, "unknown media id");
            return;
        }
        JsonObject body = new JsonObject();
        body.add("data", configs.get(mediaId.getAsString()));
        send(exchange, 200, body.toString());
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(files, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator) || !file.isFile()) {
            error(exchange, 404, "no such file");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private JsonObject findAchievement(String id) {
        for (JsonElement element : data.getAsJsonArray("achievements")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** unlock reaches the achievement's steps at once; increment adds the body's steps. */
    private void achievement(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || token.isEmpty()) {
            error(exchange, 401, "not signed in");
            return;
        }
        JsonObject body = body(exchange);
        JsonObject achievement = findAchievement(body.has("achievement_id") ? body.get("achievement_id").getAsString() : "");
        String action = exchange.getRequestURI().getPath().substring("/achievement/v1/".length());
        if (achievement == null || !(action.equals("unlock") || action.equals("increment"))) {
            error(exchange, 404, "unknown achievement");
            return;
        }
        String id = achievement.get("id").getAsString();
        long total = achievement.get("steps").getAsLong();
        Map<String, Long> player = steps.computeIfAbsent(token, t -> new ConcurrentHashMap<>());
        long before = player.getOrDefault(id, 0L);
        long after = action.equals("unlock") ? total
                : Math.min(total, before + (body.has("steps") ? body.get("steps").getAsLong() : 0));
        player.put(id, after);
        JsonObject info = new JsonObject();
        info.addProperty("id", id);
        info.addProperty("name", achievement.get("name").getAsString());
        info.addProperty("current_steps", after);
        info.addProperty("newly_unlocked", before < total && after >= total);
        JsonObject payload = new JsonObject();
        payload.add("achievement", info);
        success(exchange, payload);
    }

    /** client_id carries the X-UA after "&X-UA=", as the moment module sends it. */
    private void notice(HttpExchange exchange) throws IOException {
        String clientId = query(exchange).getOrDefault("client_id", "");
        int xua = clientId.indexOf("&X-UA=");
        if (xua >= 0) {
            clientId = clientId.substring(0, xua);
        }
        JsonObject notices = data.getAsJsonObject("notices");
        if (!notices.has(clientId)) {
            error(exchange, 404, "unknown client id");
            return;
        }
        success(exchange, notices.get(clientId));
    }
}
