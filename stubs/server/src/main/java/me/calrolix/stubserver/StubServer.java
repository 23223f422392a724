// Stand-in for the app's REST server (the real server can't be had here): a small HTTP server on
// this machine answering the app's calls from in-memory state seeded from seed.json. Start it
// with main (optional port argument) or in-process with StubServer.start(port).
package me.calrolix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import me.calrolix.stubserver.Http.Fail;
import me.calrolix.stubserver.Http.Req;
import me.calrolix.stubserver.Http.Res;

public final class StubServer {
    public static final int DEFAULT_PORT = 8765;
    private static final Pattern API_PATH = Pattern.compile("/[A-Za-z]{2}/api/v4/(.*)");

    private final HttpServer http;
    private final Api api;

    private StubServer(HttpServer http) {
        this.http = http;
        this.api = new Api("http://localhost:" + http.getAddress().getPort());
    }

    /** Starts on the loopback address; port 0 picks a free port (see {@link #port()}). */
    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            StubServer server = new StubServer(http);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Calrolix stand-in server at " + server.baseUrl() + " (API under /en/api/v4/)");
        Thread.currentThread().join();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The public base the server hands out in URLs, e.g. http://localhost:8765 */
    public String baseUrl() {
        return api.base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Reloads the seed and forgets tokens, photos, outbox, user logs and pending activation codes. */
    public synchronized void reset() {
        api.reset();
    }

    public synchronized List<String> outbox() {
        return new ArrayList<>(api.outbox);
    }

    /** Each posted user log as its form fields, e.g. "user_log[log_tag]" → value. */
    public synchronized List<Map<String, String>> userLogs() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> log : api.userLogs) copy.add(new LinkedHashMap<>(log));
        return copy;
    }

    /** Photo id → uploaded bytes (only photos that received bytes). */
    public synchronized Map<Integer, byte[]> photoBytes() {
        Map<Integer, byte[]> out = new LinkedHashMap<>();
        for (Model.Photo p : api.photos.values()) if (p.bytes != null) out.put(p.id, p.bytes.clone());
        return out;
    }

    /** Photo id → "created", "uploaded" or "confirmed". */
    public synchronized Map<Integer, String> photoStates() {
        Map<Integer, String> out = new LinkedHashMap<>();
        for (Model.Photo p : api.photos.values()) out.put(p.id, p.state);
        return out;
    }

    public synchronized String assignmentStatus(long assignmentId) {
        return api.assignment(assignmentId).current_status_code;
    }

    /** The stored fields of the user with that phone (password included), or null. */
    public synchronized Map<String, Object> user(String phone) {
        Model.User u = api.userByPhone(phone);
        if (u == null) return null;
        Map<String, Object> m = Api.userFields(u);
        m.put("password", u.password);
        m.put("push_notification_token", u.push_notification_token);
        return m;
    }

    /** FAQ id → rating (null = initialised, not rated). */
    public synchronized Map<Integer, Boolean> faqRatings(long assignmentId) {
        return new LinkedHashMap<>(api.assignment(assignmentId).faq_ratings);
    }

    /** The claim's stored rating (rating, calrolix_rating, comments, nps_rating, photos_rating, updated_at), or null. */
    public synchronized Map<String, Object> claimRating(int claimId) {
        for (Model.Assignment a : api.seed.assignments) {
            if (a.claim == null || a.claim.id != claimId) continue;
            Model.Rating r = a.claim.rating;
            return r == null ? null : Api.obj("rating", r.rating, "calrolix_rating", r.calrolix_rating,
                    "comments", r.comments, "nps_rating", r.nps_rating, "photos_rating", r.photos_rating,
                    "updated_at", r.updated_at);
        }
        return null;
    }

    /** The next activation/device_activation_code call (from any client) answers this code. */
    public synchronized void recordDeferredActivationCode(String code) {
        api.recordDeferredActivationCode(code);
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = read(ex);
            Matcher apiPath = API_PATH.matcher(r.rawPath);
            synchronized (this) {
                if (apiPath.matches()) {
                    checkSignature(r);
                    res = api.api(r, apiPath.group(1));
                } else {
                    res = api.files(r);
                }
            }
        } catch (Fail f) {
            Map<String, Object> error = Api.obj("code", f.code, "message", f.getMessage(), "display", f.getMessage());
            res = Res.text(f.code, "application/json; charset=utf-8",
                    new com.google.gson.Gson().toJson(Api.obj("error", error)));
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Res.text(500, "text/plain", "internal error");
        }
        if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        URI uri = ex.getRequestURI();
        r.method = ex.getRequestMethod();
        r.rawPath = uri.getRawPath();
        r.rawQuery = uri.getRawQuery();
        r.headers = ex.getRequestHeaders();
        r.contentType = r.headers.getFirst("Content-Type");
        r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        try (InputStream in = ex.getRequestBody()) {
            r.body = in.readAllBytes();
        }
        r.query = Http.parseForm(r.rawQuery);
        boolean form = r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded");
        r.form = form ? Http.parseForm(new String(r.body, StandardCharsets.UTF_8)) : new HashMap<>();
        return r;
    }

    /**
     * x-ssm-signature must be Base64(HMAC-SHA1(key = x-ssm-key, method + content type (when there is
     * a body) + Date + raw path + "?" raw query (when there is one) + the key's secret)).
     */
    private void checkSignature(Req r) {
        String key = r.headers.getFirst("x-ssm-key");
        String signature = r.headers.getFirst("x-ssm-signature");
        String date = r.headers.getFirst("Date");
        String secret = key == null ? null : api.secretFor(key);
        if (signature == null || date == null || secret == null) throw new Fail(403, "request not signed");
        StringBuilder message = new StringBuilder(r.method);
        if (r.contentType != null) message.append(r.contentType);
        message.append(date).append(r.rawPath);
        if (r.rawQuery != null) message.append('?').append(r.rawQuery);
        message.append(secret);
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal(message.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.trim().getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(403, "bad signature");
        }
    }
}
