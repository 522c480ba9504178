// Stand-in for the app's backend server (the real one can't be had): HTTPS plumbing, routes and in-memory state.
package com.syronor.knowction.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String PREFIX = "/1.1.6/";
    static final String KEYSTORE = "stubs/server/localhost.p12", STOREPASS = "knowction";
    static final int OK = 200, FAILURE = -1, NOT_LOGIN = -999;

    /** A handler returns the reply's data (a map, list, string, ..., or {@link Raw}) or throws {@link Fail}. */
    interface Handler { Object handle(Req r) throws Exception; }

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** Bytes sent as they are instead of the JSON envelope. */
    static final class Raw {
        final byte[] bytes; final String type;
        Raw(byte[] bytes, String type) { this.bytes = bytes; this.type = type; }
    }

    private static final class Route {
        final String method; final String[] segs; final boolean session; final Handler h;
        Route(String method, String path, boolean session, Handler h) {
            this.method = method; this.segs = path.split("/"); this.session = session; this.h = h;
        }
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    private final int requestedPort;
    private HttpsServer http;

    // state
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();      // phone -> last SMS code
    final Map<String, String> sessions = new HashMap<>();   // SESSION cookie -> username
    final Map<String, String> tokens = new HashMap<>();     // login token -> username (one use)
    final Map<String, Long> tokenTimes = new HashMap<>();   // login token -> time made
    final Map<String, Raw> files = new HashMap<>();         // uploaded name -> bytes
    final KeyPair payKeys;
    String versionName = "1.1.6", versionDesc = "";              // the published app version (HomeRoutes)
    int versionForce;
    final Map<String, Issue> issues = new LinkedHashMap<>();     // id -> issue (IssueRoutes)
    final Map<String, Journal> journals = new LinkedHashMap<>(); // id -> journal, also in its issue's list
    int lastId;                                                  // issue and journal ids share one sequence
    final List<Evaluation> evaluations = new ArrayList<>();      // evaluations of answerers, oldest first
    final List<Tab> tabs = new ArrayList<>();                    // users' marks (RecordRoutes), oldest first
    final MessageRoutes messages = new MessageRoutes();          // message center and question messages

    public StubServer(int port) {
        requestedPort = port;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024, random);
            payKeys = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SsoRoutes.register(this);
        UserRoutes.register(this);
        IssueRoutes.register(this);
        ReadAnswerRoutes.register(this);
        ChatRoutes.register(this);
        AccountRoutes.register(this);
        HomeRoutes.register(this);
        RecordRoutes.register(this);
        messages.register(this);
        CornerRoutes.register(this);
    }

    /** Adds a route; path segments written {name} match any value, readable as parameter name. */
    void on(String method, String path, boolean session, Handler h) {
        routes.add(new Route(method, path, session, h));
    }

    public StubServer start() {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, STOREPASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STOREPASS.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(tls));
            http.createContext("/", this::serve);
            http.start();
            return this;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + getPort() + PREFIX;
    }

    // --- accessors for tests and the start ---

    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Live user table, keyed by username (= phone). */
    public synchronized Map<String, User> users() {
        return users;
    }

    /** The user with that phone, made (not yet valid) when absent. */
    public synchronized User user(String phone) {
        User u = users.get(phone);
        if (u == null) users.put(phone, u = new User(phone, hex(16)));
        return u;
    }

    /** The issue with that id, or null. */
    public synchronized Issue issue(String id) {
        return issues.get(id);
    }

    /** Posts a question as owner (made when absent), as knowledge/issues/add would; filepath may be null. */
    public synchronized Issue addIssue(String owner, String notes, double price, String filepath) {
        return IssueRoutes.add(this, owner, notes, price, filepath, null, null);
    }

    /** The bytes stored under an uploaded file's URL, or null. */
    public synchronized byte[] file(String url) {
        Raw f = files.get(url.substring(url.lastIndexOf('/') + 1));
        return f == null ? null : f.bytes;
    }

    /** An answer by answerer to the issue, waiting for the asker. */
    public synchronized Journal addAnswer(Issue issue, String answerer, String notes) {
        return ReadAnswerRoutes.answer(this, issue, answerer, notes);
    }

    /** Live evaluation list, oldest first. */
    public synchronized List<Evaluation> evaluations() {
        return evaluations;
    }

    /** A system announcement (type 0 shows the icon); the announcement version grows. */
    public synchronized void addAnnouncement(String title, String content, int type) {
        messages.addAnnouncement(title, content, type);
    }

    /** An activity message, its page at detailUrl; the activity version grows. */
    public synchronized void addActivity(String title, String content, String imageUrl, String detailUrl) {
        messages.addActivity(title, content, imageUrl, detailUrl);
    }

    /** The user's question messages, oldest first. */
    public synchronized List<MessageRoutes.Message> messages(String username) {
        return messages.of(username);
    }

    /** The issue as the server sends it to viewer (the body of a push about it). */
    public synchronized String issueJson(String id, String viewer) {
        return IssueRoutes.issueJson(this, issues.get(id), viewer).toString();
    }

    /** Publishes an app version; force 1 makes apps older than it offer the update. */
    public synchronized void publishVersion(String name, int force, String desc) {
        versionName = name;
        versionForce = force;
        versionDesc = desc;
    }

    /** Live list of every user's marks, oldest first. */
    public synchronized List<Tab> tabs() {
        return tabs;
    }

    /** Drops every session: the next call of a signed-in endpoint answers -999. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    // --- helpers for handlers ---

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    /** Starts a session for username (ending its others) and sets the cookie on this reply. */
    void newSession(Req r, String username) {
        sessions.values().removeIf(username::equals);
        String id = hex(16);
        sessions.put(id, username);
        r.ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + id + "; Path=/");
    }

    /** Pay passwords arrive as hex of RSA/PKCS#1 ciphertext made with the sso/keyPair key. */
    String decryptPayPassword(String hex) throws Exception {
        byte[] in = new byte[hex.length() / 2];
        for (int i = 0; i < in.length; i++) in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, payKeys.getPrivate());
        return new String(c.doFinal(in), StandardCharsets.UTF_8);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // --- plumbing ---

    private void serve(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        JsonObject env = new JsonObject();
        try {
            Object data;
            synchronized (this) {
                data = dispatch(ex);
            }
            if (data instanceof Raw) {
                out = ((Raw) data).bytes;
                type = ((Raw) data).type;
            } else {
                env.addProperty("code", OK);
                env.addProperty("msg", "success");
                env.add("data", gson.toJsonTree(data));
                out = null;
            }
        } catch (Fail f) {
            env.addProperty("code", f.code);
            env.addProperty("msg", f.getMessage());
            out = null;
        } catch (Exception e) {
            e.printStackTrace();
            env.addProperty("code", FAILURE);
            env.addProperty("msg", String.valueOf(e));
            out = null;
        }
        if (out == null) out = gson.toJson(env).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object dispatch(HttpExchange ex) throws Exception {
        String raw = ex.getRequestURI().getRawPath();
        String path = raw.startsWith(PREFIX) ? raw.substring(PREFIX.length()) : raw.substring(1);
        String[] segs = path.split("/");
        for (Route rt : routes) {
            if (!rt.method.equals(ex.getRequestMethod()) || rt.segs.length != segs.length) continue;
            Map<String, String> pathParams = new HashMap<>();
            boolean match = true;
            for (int i = 0; i < segs.length && match; i++) {
                String s = rt.segs[i];
                if (s.startsWith("{")) pathParams.put(s.substring(1, s.length() - 1), decode(segs[i]));
                else match = s.equals(segs[i]);
            }
            if (!match) continue;
            Req r = new Req(ex, sessions);
            r.params.putAll(pathParams);
            if (rt.session && r.user == null) throw new Fail(NOT_LOGIN, "未登录或登录已过期");
            return rt.h.handle(r);
        }
        throw new Fail(404, "no such api: " + ex.getRequestMethod() + " " + path);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request: form/query/path parameters, body, session user. */
    static final class Req {
        final HttpExchange ex;
        final Map<String, String> params = new HashMap<>();
        final byte[] body;
        final String user;

        Req(HttpExchange ex, Map<String, String> sessions) throws IOException {
            this.ex = ex;
            body = readAll(ex.getRequestBody());
            addForm(ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                addForm(new String(body, StandardCharsets.UTF_8));
            }
            String u = null;
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("SESSION") && sessions.containsKey(kv[1])) u = sessions.get(kv[1]);
                }
            }
            user = u;
        }

        private void addForm(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }

        /** The parameter, or null when absent or empty. */
        String p(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        /** The parameter; code -1 with msg when absent or empty. */
        String need(String name, String msg) {
            String v = p(name);
            if (v == null) throw new Fail(FAILURE, msg);
            return v;
        }

        /** A number sent as text ("1", "1.0"), or def when absent. */
        double num(String name, double def) {
            String v = p(name);
            return v == null ? def : Double.parseDouble(v);
        }

        /** The multipart part of that name as {filename, bytes}, or null. */
        Object[] part(String name) {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
            if (!b.find()) return null;
            byte[] all = new byte[body.length + 2];
            all[0] = '\r';
            all[1] = '\n';
            System.arraycopy(body, 0, all, 2, body.length);
            byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            for (int pos = find(all, delim, 0); pos >= 0; ) {
                int head = pos + delim.length + 2, end = find(all, blank, head);
                int next = end < 0 ? -1 : find(all, delim, end + 4);
                if (next < 0) return null;
                String h = new String(all, head, end - head, StandardCharsets.UTF_8);
                if (h.contains("name=\"" + name + "\"")) {
                    Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
                    return new Object[]{f.find() ? f.group(1) : "", Arrays.copyOfRange(all, end + 4, next)};
                }
                pos = next;
            }
            return null;
        }

        private static int find(byte[] a, byte[] x, int from) {
            outer:
            for (int i = from; i <= a.length - x.length; i++) {
                for (int j = 0; j < x.length; j++) if (a[i + j] != x[j]) continue outer;
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    public static void main(String[] args) {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443).start();
        System.out.println(s.baseUrl());
    }

    /** While down, that call (as the app names it: "GET", "kmessage/activity/info") fails with a server error. */
    public synchronized void down(String method, String path, boolean down) {
        routes.removeIf(rt -> rt.h == DOWN && rt.method.equals(method) && String.join("/", rt.segs).equals(path));
        if (down) routes.add(0, new Route(method, path, false, DOWN));
    }

    private static final Handler DOWN = r -> {
        throw new Fail(FAILURE, "服务器繁忙，请稍后再试");
    };
}
