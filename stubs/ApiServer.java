/*
 * Stand-in for the app's backend (Url.BaseUrl), which can't be had here: the three login calls the
 * app makes and the two agreement pages, on the JDK's own HTTP server. The SMS is replaced by a line
 * on this console; password accounts are read from stubs/accounts.txt ("phone password" a line).
 * Start from the project's root: java stubs/ApiServer.java [port]   (default 8080)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the login calls over the JDK HTTP server on localhost: request_code_login stores a random
 * six-digit code per phone in codes and prints it, index accepts that code as the password and
 * removes it on success so that each code logs in once, and loginbypwd rereads stubs/accounts.txt
 * on every request, while answers, failures included, go out with HTTP status 200.
 */
public class ApiServer {

    static final SecureRandom random = new SecureRandom();
    static final Map<String, String> codes = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/auth/login/request_code_login", ex -> {
            String phone = form(ex).getOrDefault("phone", "");
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            send(ex, "application/json", "{\"status\":0,\"msg\":\"验证码已发送\"}");
        });
        server.createContext("/api/auth/login/index", ex -> {
            Map<String, String> f = form(ex);
            String code = codes.get(f.getOrDefault("phone", ""));
            if (code != null && code.equals(f.get("password"))) {
                codes.remove(f.get("phone"));
                send(ex, "application/json", token());
            } else {
                send(ex, "application/json", "{\"status\":1,\"msg\":\"验证码错误\"}");
            }
        });
        server.createContext("/api/auth/login/loginbypwd", ex -> {
            Map<String, String> f = form(ex);
            String pair = f.getOrDefault("phone", "") + " " + f.getOrDefault("password", "");
            boolean found = Files.readAllLines(Path.of("stubs/accounts.txt")).stream()
                    .anyMatch(line -> line.trim().equals(pair));
            send(ex, "application/json", found ? token() : "{\"status\":1,\"msg\":\"手机号或密码错误\"}");
        });
        server.createContext("/agreement.html", ex -> send(ex, "text/html", page("用户协议")));
        server.createContext("/privacy.html", ex -> send(ex, "text/html", page("隐私政策")));
        server.start();
        System.out.println("Backend stand-in on http://localhost:" + port + "/");
    }

    static String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        long expires = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
        return "{\"status\":0,\"msg\":\"登录成功\",\"data\":{\"new_token\":\"" + hex
                + "\",\"token_type\":\"Bearer\",\"expires_time\":\"" + expires + "\"}}";
    }

    static String page(String title) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1></body></html>";
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
