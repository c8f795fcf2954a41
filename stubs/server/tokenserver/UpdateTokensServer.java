/*
 * Stand-in for the app's server: answers POST /updateTokens with the form fields "token" and
 * "fcmToken", stores the pair (user token to FCM token) and answers 200, or 400 when one is missing.
 * Start: java stubs/server/tokenserver/UpdateTokensServer.java [port]   (port 8089 unless given)
 */
package tokenserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateTokensServer {

    private final HttpServer server;
    private final Map<String, String> fcmTokens = new ConcurrentHashMap<>();

    public UpdateTokensServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/updateTokens", this::updateTokens);
        server.start();
    }

    /** The FCM token stored for a user token, or null. */
    public String fcmToken(String token) {
        return fcmTokens.get(token);
    }

    public void stop() {
        server.stop(1);
    }

    private void updateTokens(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        String token = form.get("token");
        String fcmToken = form.get("fcmToken");
        int status = 400;
        if ("POST".equals(exchange.getRequestMethod()) && token != null && fcmToken != null) {
            fcmTokens.put(token, fcmToken);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new UpdateTokensServer(port);
        System.out.println("updateTokens stand-in on http://127.0.0.1:" + port + "/");
    }
}
