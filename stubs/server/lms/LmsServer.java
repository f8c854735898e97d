/*
 * Stand-in for the learning platform's server, a plain sign-in service: it checks sign-in against its
 * data file's accounts and answers the SSO request and pages of its academies.
 */
package lms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class LmsServer {
    // account|email|password|user id|academy id, academy|id|name|sso yes/no|help visible|label|app id|action
    private final Map<String, String[]> accounts = new HashMap<>(), academies = new HashMap<>();
    private final HttpServer server;

    public LmsServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] fields = line.split("\\|", -1);
            (fields[0].equals("account") ? accounts : academies).put(fields[1], fields);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobile/login.php", exchange -> answer(exchange, login(exchange)));
        server.createContext("/mobile/saml.php", exchange -> answer(exchange, samlUrls(exchange)));
        server.createContext("/sso/", exchange -> answer(exchange, "<html><body><h1>Sign in to "
                + academies.get(exchange.getRequestURI().getPath().substring(5))[2] + "</h1>Single sign-on stand-in</body></html>"));
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] account = accounts.get(form.getOrDefault("email", ""));
        if (account == null || !account[2].equals(form.get("password"))) {
            return "{\"error\":\"Wrong email or password\"}";
        }
        String[] academy = academies.get(account[4]);
        return "{\"userid\":" + quote(account[3]) + ",\"academy\":{\"id\":" + quote(academy[1]) + ",\"name\":" + quote(academy[2])
                + ",\"help\":{\"visible\":" + academy[4] + ",\"items\":[{\"label\":" + quote(academy[5])
                + ",\"appId\":" + quote(academy[6]) + ",\"action\":" + quote(academy[7]) + "}]}}}";
    }

    private String samlUrls(HttpExchange exchange) {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String[] academy = academies.get(query.getOrDefault("acadId", ""));
        return academy[3].equals("yes") ? "{\"urls\":[" + quote(url() + "sso/" + academy[1]) + "]}"
                : "{\"urls\":[],\"error\":" + quote("Single sign-on is not set up for " + academy[2]) + "}";
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
