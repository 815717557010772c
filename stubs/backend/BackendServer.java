/*
 * Runs a JDK HttpServer on the loopback address that parses each request body as a URL-encoded
 * form and answers each handled path with HTTP status 200, putting the result in the JSON code
 * field. A code is removed only by a login or bind that presents the same code for the same
 * number. Only tokens issued by login let /member/bind_phone through.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend, on the JDK's own HTTP server: it sends SMS codes (printing them),
 * checks them, logs in and binds phones. Start: java stubs/backend/BackendServer.java PORT
 * Every answer is JSON {"code", "msg", "data"}; code 200 is success.
 */
public class BackendServer {

    /** The code last sent to each number; each is good for one login or bind. */
    public static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final String TOKEN_HEAD = "Bearer ";
    /** Every token issued, as "tokenHead" + "token", the way clients send it back. */
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Backend listening on http://localhost:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
        }
        String mobile = form.getOrDefault("mobileNumber", "");
        String json;
        switch (exchange.getRequestURI().getPath()) {
            case "/login/getSmsCode":
                json = mobile.matches("\\d+") ? sendCode(mobile) : answer(400, "Invalid mobile number", null);
                break;
            case "/login/login":
                json = codes.remove(mobile, form.get("smsCode")) ? login(mobile) : answer(401, "Wrong verification code", null);
                break;
            case "/member/bind_phone":
                boolean signedIn = tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                json = !signedIn ? answer(401, "Please log in again", null) : codes.remove(mobile, form.get("smsCode"))
                        ? answer(200, "ok", "1") : answer(401, "Wrong verification code", null);
                break;
            default:
                json = answer(404, "No such path", null);
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String sendCode(String mobile) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": your code is " + code);
        return answer(200, "ok", "true");
    }

    static String login(String mobile) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(TOKEN_HEAD + token);
        long now = System.currentTimeMillis();
        String id = "u" + mobile;
        return answer(200, "ok", String.format("{\"id\":\"%s\",\"token\":\"%s\",\"tokenHead\":\"%s\",\"telephone\":\"%s\","
                + "\"userSig\":\"%s\",\"userSigExpire\":\"%d\",\"imId\":\"%s\",\"status\":\"1\",\"createTime\":\"%d\","
                + "\"updateTime\":\"%d\"}", id, token, TOKEN_HEAD, mobile, UUID.randomUUID(), now / 1000 + 7 * 24 * 3600, id, now, now));
    }

    static String answer(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":" + data + "}";
    }
}
