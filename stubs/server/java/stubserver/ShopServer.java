/*
 * Stand-in for the shop's API server and its OAuth 1.0a sign-in (www.retailer.example, www.shop.example), for the
 * tests and the start command: an HTTPS server on 127.0.0.1:443 answering ../shared/API.md. This file holds the
 * server itself, the OAuth sign-in, the /cdn/ images and the test-facing calls; ShopApi holds the /api/mobile/ answers.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.OpenSSLProvider;

public class ShopServer {

    static final String CDN_BASE = "https://www.retailer.example/cdn/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * JVM-wide handle on the running server. Each Robolectric sandbox loads its own copy of this class, so the
     * copies reach the one server (and its state) through this logger's handler instead of their own statics.
     */
    private static final Logger CONTROL = Logger.getLogger("stubserver.control");

    private static HttpsServer server;
    private static ShopApi api;
    /** request token -> {token secret, oauth_callback, oauth_verifier (set by authorize)} */
    private static final Map<String, String[]> requestTokens = new HashMap<>();
    /** /api/mobile/ name -> the body a test has set in place of the real answer, until reset */
    private static final Map<String, String> replacedAnswers = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static byte[] png;

    /** Starts the server once per JVM: data from -Dstub.data, key from -Dstub.keystore (password "changeit"). */
    public static synchronized void ensureStarted() {
        if (control() != null)
            return;
        try {
            api = new ShopApi(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))),
                    StandardCharsets.UTF_8)).getAsJsonObject());
            png = placeholderPng();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, PASSWORD);
            // Conscrypt, not the JDK's TLS: under Robolectric Conscrypt is the first provider and the JDK stack breaks
            SSLContext ssl = SSLContext.getInstance("TLS", new OpenSSLProvider());
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-shop-server");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", ShopServer::handle);
            server.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in shop server did not start", e);
        }
        CONTROL.setUseParentHandlers(false);
        CONTROL.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String what = record.getMessage();
                record.setParameters(new Object[]{"reset".equals(what) ? doReset()
                        : "replace".equals(what) ? doReplace(record.getParameters()) : doNewUser()});
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Makes a signed-in user and returns its access token (the Basic-auth user of the mobile calls). */
    public static String newUser() {
        return (String) call("newUser");
    }

    /** Forgets every user, token, list, favourite and setting. */
    public static void reset() {
        call("reset");
    }

    /** Until the next reset, /api/mobile/{name} answers 200 with this body in place of its own (a failure, an error page); null gives the real answer back. */
    public static void replaceAnswer(String name, String body) {
        call("replace", name, body);
    }

    /** Manual runs: java -Dstub.data=... -Dstub.keystore=... (plus the hosts file and truststore for clients), then blocks. */
    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("stand-in shop server on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    private static Handler control() {
        Handler[] handlers = Logger.getLogger("stubserver.control").getHandlers();
        return handlers.length > 0 ? handlers[0] : null;
    }

    private static Object call(String what, Object... parameters) {
        ensureStarted();
        LogRecord record = new LogRecord(Level.INFO, what);
        record.setParameters(parameters);
        control().publish(record);
        return record.getParameters()[0];
    }

    private static String doReset() {
        synchronized (api) {
            api.reset();
            requestTokens.clear();
            replacedAnswers.clear();
        }
        return "";
    }

    private static String doReplace(Object[] nameAndBody) {
        synchronized (api) {
            replacedAnswers.put((String) nameAndBody[0], (String) nameAndBody[1]);
        }
        return "";
    }

    private static String doNewUser() {
        String token = randomHex(16);
        synchronized (api) {
            api.addUser(token);
        }
        return token;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/cdn/")) {
                send(ex, 200, "image/png", png);
            } else if (path.startsWith("/api/oauth/")) {
                oauth(ex, path.substring("/api/oauth/".length()), query);
            } else if (path.startsWith("/api/mobile/")) {
                byte[] raw = ex.getRequestBody().readAllBytes();
                JsonObject body = raw.length == 0 ? new JsonObject()
                        : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
                String name = path.substring("/api/mobile/".length());
                JsonObject answer;
                String replaced;
                synchronized (api) {
                    replaced = replacedAnswers.get(name);
                    answer = replaced != null ? null : api.answer(name, "POST".equals(ex.getRequestMethod()),
                            query, body, basicUser(ex));
                }
                if (replaced != null)
                    send(ex, 200, "application/json; charset=utf-8", replaced.getBytes(StandardCharsets.UTF_8));
                else if (answer == null)
                    send(ex, 401, "application/json", "{\"result\":401}".getBytes(StandardCharsets.UTF_8));
                else
                    send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            send(ex, 404, "application/json", "{\"result\":404}".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"result\":500}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** OAuth 1.0a as scribe's DefaultApi10a sends it (parameters in the query); no signature is checked. */
    private static void oauth(HttpExchange ex, String step, Map<String, String> q) throws IOException {
        String answer;
        synchronized (api) {
            if (step.equals("initiate")) {
                String callback = q.get("oauth_callback");
                if (callback == null || callback.isEmpty()) {
                    send(ex, 400, "text/plain", "oauth_callback missing".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String token = randomHex(16), secret = randomHex(16);
                requestTokens.put(token, new String[]{secret, callback, null});
                answer = "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true";
            } else if (step.equals("authorize")) {
                String[] request = requestTokens.get(q.get("oauth_token"));
                if (request == null) {
                    send(ex, 401, "text/plain", "unknown oauth_token".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                // in place of a login form: straight back to the app's callback, the verifier last
                request[2] = randomHex(10);
                ex.getResponseHeaders().set("Location", request[1] + (request[1].contains("?") ? "&" : "?")
                        + "oauth_token=" + q.get("oauth_token") + "&oauth_verifier=" + request[2]);
                send(ex, 302, "text/plain", new byte[0]);
                return;
            } else if (step.equals("token")) {
                String[] request = requestTokens.get(q.get("oauth_token"));
                if (request == null || request[2] == null || !request[2].equals(q.get("oauth_verifier"))) {
                    send(ex, 401, "text/plain", "wrong oauth_token or oauth_verifier".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                requestTokens.remove(q.get("oauth_token"));
                answer = "oauth_token=" + doNewUser() + "&oauth_token_secret=" + randomHex(16);
            } else {
                throw new IllegalArgumentException(step);
            }
        }
        send(ex, 200, "application/x-www-form-urlencoded", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The user of "Authorization: Basic base64(user:password)", or null. */
    private static String basicUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? pair : pair.substring(0, colon);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String part : raw.split("&")) {
                if (part.isEmpty())
                    continue;
                int eq = part.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            ex.getResponseBody().write(body);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** An 8x8 PNG in one colour, written by hand (no AWT/ImageIO needed). */
    private static byte[] placeholderPng() throws IOException {
        int size = 8, row = 1 + size * 3;
        byte[] pixels = new byte[size * row];
        for (int i = 0; i < pixels.length; i++)
            if (i % row != 0) // byte 0 of each row: filter type 0
                pixels[i] = (byte) (i % 3 == 1 ? 0xE3 : i % 3 == 2 ? 0x06 : 0x13);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(pixels);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(name);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
