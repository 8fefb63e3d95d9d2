// Stand-in for the sign-in service the app's api.UserApi talks to (not rebuilt): a JDK HttpServer on
// 127.0.0.1 answering GET v1/user/code?phone= and POST v1/user/login (form phone, code) with the
// Result JSON the app reads ({code, message, data}). Start: java signin.SignInServer <port>, then run
// the app with -Dsuperrecord.api=http://127.0.0.1:<port>/ .
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignInServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The last code issued for each phone. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        SignInServer signIn = start(Integer.parseInt(args[0]));
        System.out.println("sign-in server on http://127.0.0.1:" + signIn.getPort() + "/");
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static SignInServer start(int port) throws IOException {
        SignInServer signIn = new SignInServer();
        signIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        signIn.server.createContext("/v1/user/code", signIn::handleCode);
        signIn.server.createContext("/v1/user/login", signIn::handleLogin);
        signIn.server.start();
        return signIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handleCode(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, result(405, "method not allowed", null));
            return;
        }
        String phone = parseForm(exchange.getRequestURI().getRawQuery()).get("phone");
        if (phone == null || phone.isEmpty()) {
            send(exchange, 200, result(400, "phone is required", null));
            return;
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("code for " + phone + ": " + code);
        send(exchange, 200, result(200, "code sent", null));
    }

    private void handleLogin(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, result(405, "method not allowed", null));
            return;
        }
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        String phone = form.get("phone");
        String code = form.get("code");
        if (phone == null || code == null || !code.equals(codes.get(phone))) {
            send(exchange, 200, result(401, "wrong phone or code", null));
            return;
        }
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token) {
            hex.append(String.format("%02x", b));
        }
        String user = "{\"token\":" + quote(hex.toString()) + ",\"phone\":" + quote(phone) + "}";
        send(exchange, 200, result(200, "login succeeded", user));
    }

    private static String result(int code, String message, String dataJson) {
        return "{\"code\":" + code + ",\"message\":" + quote(message) + ",\"data\":"
                + (dataJson == null ? "null" : dataJson) + "}";
    }

    private static String quote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
