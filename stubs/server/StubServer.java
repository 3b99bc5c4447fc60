/*
 * StubServer: a stand-in for the ZenTimer app's web service (app1.session-service.example,
 * app1.server.example: /devserve/emaillogin, register, addsessions, startsession) and for
 * Facebook's Graph "/me" call (graph.facebook.com), for local runs and tests. Accounts and
 * sessions live in memory only; unknown paths get 404.
 *
 * Run from the repo root with a plain JDK 17:  java stubs/server/StubServer.java [port]
 * (default 443, bound to 127.0.0.1; key in stub-server.p12 next to this file, password "changeit").
 * Prints "StubServer listening on 127.0.0.1:<port>" when ready, then one line per request, and
 * runs until killed. Client JVMs need -Djdk.net.hosts.file=stubs/hosts
 * -Djavax.net.ssl.trustStore=stubs/stub-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
 */

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.stream.Collectors;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final String KEYSTORE = "stub-server.p12";
    static final char[] PASSWORD = "changeit".toCharArray();
    static final String[] FIRST_NAMES = {"Wei", "Li", "Mei", "Jun", "Anna", "Tom", "Sara", "Ken"};
    static final String[] LAST_NAMES = {"Wang", "Zhang", "Chen", "Liu", "Smith", "Berg", "Tanaka"};
    static final String[] CITIES = {"Beijing, China", "Shanghai, China", "Oslo, Norway", "Austin, Texas"};
    static final String NEED_EMAIL = "请输入电子邮件地址和密码", EMAIL_TAKEN = "该邮件地址已被注册",
            WRONG_LOGIN = "电子邮件地址或密码错误", NO_GRAPH_ID = "缺少 Facebook 用户 id";
    static final SecureRandom RANDOM = new SecureRandom();

    static class Account {
        String token, email, passwordMd5, graphId;
        Map<String, Object> profile; // the registration request: n1/n2/l1, or the Graph /me JSON
        final List<Map<?, ?>> sessions = new ArrayList<>(), starts = new ArrayList<>();
    }

    static final Map<String, Account> byToken = new HashMap<>(), byEmail = new HashMap<>(), byGraphId = new HashMap<>();

    /** What a handler answers: HTTP status, JSON body, and the outcome part of the log line. */
    record Reply(int status, Map<String, Object> body, String note) {}

    static Reply refuse(int status, String message, String note) {
        return new Reply(status, obj("r1", 0, "e1", message), note);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(findKeyStore())) { keyStore.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
        log("StubServer listening on 127.0.0.1:" + port);
    }

    /** The key store next to this .java file (or in the current dir), else stubs/server/ under it. */
    static Path findKeyStore() {
        String source = System.getProperty("jdk.launcher.sourcefile"); // set by "java File.java"
        Path beside = source == null ? Path.of(KEYSTORE) : Path.of(source).toAbsolutePath().resolveSibling(KEYSTORE);
        return Files.exists(beside) ? beside : Path.of("stubs", "server", KEYSTORE);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            reply = switch (method + " " + path) {
                case "POST /devserve/emaillogin" -> emailLogin(parseObject(body));
                case "POST /devserve/register" -> register(parseObject(body));
                case "POST /devserve/addsessions" -> addSessions(parseObject(body));
                case "POST /devserve/startsession" -> startSession(parseObject(body));
                case "GET /me" -> graphMe(query(ex.getRequestURI().getRawQuery()));
                default -> new Reply(404, obj("error", "not found"), "-> 404");
            };
        } catch (Exception e) {
            reply = refuse(400, "bad request: " + e.getMessage(), "-> 400 " + e);
        }
        // Logged before the reply goes out, so a client that has its answer can already see the line.
        log((method + " " + path + " " + reply.note()).replaceAll("[\r\n]", " "));
        byte[] out = json(reply.body()).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static Reply emailLogin(Map<String, Object> in) {
        String email = str(in, "e1").trim(), pw = str(in, "p1");
        boolean registering = in.containsKey("n1");
        String what = (registering ? "register " : "login ") + email;
        if (email.isEmpty() || pw.isEmpty()) return refuse(200, NEED_EMAIL, what + " -> r1=0 (missing e1/p1)");
        String key = email.toLowerCase(Locale.ROOT);
        Account a = byEmail.get(key);
        if (registering) {
            if (a != null) return refuse(200, EMAIL_TAKEN, what + " -> r1=0 (already registered)");
            a = newAccount(in);
            a.email = email;
            a.passwordMd5 = pw;
            byEmail.put(key, a);
        } else if (a == null || !a.passwordMd5.equalsIgnoreCase(pw)) {
            return refuse(200, WRONG_LOGIN, what + " -> r1=0 (wrong e-mail or password)");
        }
        return new Reply(200, obj("r1", 1, "r2", a.token), what + " -> r1=1 token=" + a.token);
    }

    static Reply register(Map<String, Object> in) {
        String id = str(in, "id");
        if (id.isEmpty()) return refuse(200, NO_GRAPH_ID, "-> r1=0 (no id)");
        Account a = byGraphId.get(id);
        boolean created = a == null;
        if (created) {
            a = newAccount(in);
            a.graphId = id;
            byGraphId.put(id, a);
        }
        return new Reply(200, obj("r1", 1, "r2", a.token),
                "id=" + id + " -> r1=1 token=" + a.token + (created ? " (new account)" : " (existing account)"));
    }

    static Reply addSessions(Map<String, Object> in) {
        String token = str(in, "r1");
        List<?> data = in.get("data") instanceof List<?> list ? list : List.of();
        String what = "token=" + token + " n=" + data.size();
        Account a = byToken.get(token);
        if (a == null) return refuse(403, "unknown token", what + " -> 403 unknown token");
        int before = a.sessions.size();
        for (Object item : data) if (item instanceof Map<?, ?> session) a.sessions.add(session);
        int stored = a.sessions.size() - before;
        String note = what + " -> r1=1 n1=" + stored + " (total " + a.sessions.size() + ")";
        return new Reply(200, obj("r1", 1, "n1", stored), note);
    }

    static Reply startSession(Map<String, Object> in) {
        String token = str(in, "r1");
        String what = "token=" + token + " d1=" + str(in, "d1");
        Account a = byToken.get(token);
        if (a == null) return refuse(403, "unknown token", what + " -> 403 unknown token");
        a.starts.add(in);
        return new Reply(200, obj("r1", 1), what + " -> r1=1 (starts " + a.starts.size() + ")");
    }

    /** A made-up Graph user; the same access token always gives the same user. */
    static Reply graphMe(Map<String, String> query) throws Exception {
        // Unlike the real Graph API, which answers /me only for a valid access token and otherwise
        // returns an OAuthException error, this stub accepts any non-empty token. It builds a
        // made-up user from the token's SHA-256 hash, with the name and city taken from short
        // fixed lists, timezone always 8 and an empty friends list, rather than the account's own
        // data.
        String token = query.getOrDefault("access_token", "");
        if (token.isEmpty()) {
            Map<String, Object> error = obj("message", "An active access token must be used", "type", "OAuthException");
            return new Reply(400, obj("error", error), "-> 400 no access_token");
        }
        byte[] h = MessageDigest.getInstance("SHA-256").digest(token.getBytes(UTF_8));
        String id = String.valueOf(100000000000000L + (ByteBuffer.wrap(h).getLong() >>> 1) % 900000000000000L);
        int city = (h[10] & 0xff) % CITIES.length;
        Map<String, Object> me = obj("id", id,
                "first_name", FIRST_NAMES[(h[8] & 0xff) % FIRST_NAMES.length],
                "last_name", LAST_NAMES[(h[9] & 0xff) % LAST_NAMES.length],
                "location", obj("id", String.valueOf(108000000000000L + city), "name", CITIES[city]),
                "gender", (h[11] & 1) == 0 ? "male" : "female", "timezone", 8,
                "link", "https://www.facebook.com/profile.php?id=" + id,
                "friends", obj("data", List.of()));
        return new Reply(200, me, "token=" + token + " -> id=" + id);
    }

    static Account newAccount(Map<String, Object> profile) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        Account a = new Account();
        a.token = HexFormat.of().formatHex(b);
        a.profile = profile;
        byToken.put(a.token, a);
        return a;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = part.split("=", 2);
            q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return q;
    }

    static String str(Map<String, Object> m, String key) { return Objects.toString(m.get(key), ""); }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---- Minimal JSON: objects, arrays, strings, numbers, true/false/null. ----

    static String json(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v instanceof Map<?, ?> m) {
            return m.entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (v instanceof List<?> l) return l.stream().map(StubServer::json).collect(Collectors.joining(",", "[", "]"));
        StringBuilder sb = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c)); // ASCII-only output
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        JsonReader r = new JsonReader(text);
        Object v = r.value();
        if (!(v instanceof Map) || r.peek() != 0) throw new IllegalArgumentException("expected one JSON object");
        return (Map<String, Object>) v;
    }

    static class JsonReader {
        final String s;
        int i;

        JsonReader(String s) { this.s = s; }

        Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { String key = string(); expect(':'); m.put(key, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (peek() == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw error("unexpected character");
            String n = s.substring(start, i);
            return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = next(); c != '"'; c = next()) {
                if (c != '\\') {
                    sb.append(c);
                } else if ((c = next()) == 'u') {
                    if (i + 4 > s.length()) throw error("bad \\u escape");
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    int k = "nrtbf".indexOf(c);
                    sb.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : c); // \" \\ \/ stand for themselves
                }
            }
            return sb.toString();
        }

        char next() { if (i < s.length()) return s.charAt(i++); throw error("unterminated string"); }

        /** Skips white space; returns the next character, or 0 at the end. */
        char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        boolean eat(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        void expect(char c) { if (!eat(c)) throw error("expected '" + c + "'"); }

        IllegalArgumentException error(String what) { return new IllegalArgumentException(what + " at offset " + i); }
    }
}
