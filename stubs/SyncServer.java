/*
 * A plain stand-in for the game's sync server, not the real one, so that the plug-in's pushes can
 * run on this machine. Start it with: java stubs/SyncServer.java <port> (it listens on 127.0.0.1).
 * POST /sync/push/<app_name>/<player_id>/<salt>/<h> with a form body keeps the last save per
 * app_name and player_id and answers {"success":"Saved","id":"N"}, N being the posted saveVersion
 * plus one, or {"error":"..."} when saveData is empty or missing. Any other path gets 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer {
    /** The last push per "app_name/player_id": its form fields, and its path under "path". */
    public static final Map<String, Map<String, String>> saves = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("SyncServer listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SyncServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        if (!exchange.getRequestMethod().equals("POST") || !path.startsWith("/sync/push/") || parts.length != 7) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        String saveData = form.getOrDefault("saveData", "");
        String saveVersion = form.getOrDefault("saveVersion", "0");
        Map<String, String> others = new LinkedHashMap<>(form);
        others.remove("saveData");
        others.remove("saveVersion");
        System.out.println("push " + path + " saveVersion=" + saveVersion + " " + others + " saveData("
            + saveData.length() + "): " + saveData.substring(0, Math.min(60, saveData.length())));

        String reply;
        if (saveData.isEmpty()) {
            reply = "{\"error\":\"saveData is empty\"}";
        } else {
            form.put("path", path);
            saves.put(parts[3] + "/" + parts[4], form);
            reply = "{\"success\":\"Saved\",\"id\":\"" + (Integer.parseInt(saveVersion) + 1) + "\"}";
        }
        byte[] bytes = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
