/*
 * Stand-in for the app's servers, on this machine only: the analysis server, the IP blacklist and
 * its report endpoint, the push subscription server and the botnet check service over HTTPS
 * (127.0.0.1:8443, TLSv1.2, the certificate in server.p12); the IP-info service and the images of
 * push messages over HTTP (127.0.0.1:8080). Every answer is computed from the request and the
 * small data files in data/.
 *
 * Run: java stubs/server/stubserver/StubServer.java [data folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves canned responses to the app over two local servers, built by start(): a TLSv1.2-only
 * HTTPS server using the key from server.p12 (which holds /analysis, /blacklist, /report,
 * /subscription, /cancellation and /cab/) and a plain HTTP server for /json/ and /images/. Each
 * route goes through handler(), which turns any thrown exception into a 500 reply carrying the
 * exception text and always closes the exchange. Replies are written through reply(), which sends
 * no body for an empty byte array. The data files are reread by rows() on every request, so
 * editing them changes later answers without a restart. Posted subscriptions and report bodies are
 * kept in the synchronized subscriptions and reports collections, which stay readable from outside
 * while the servers run.
 */
public final class StubServer {

    public static final int HTTPS_PORT = 8443;
    public static final int HTTP_PORT = 8080;
    private static final String PASSWORD = "changeit";

    private final Path data;
    private HttpsServer https;
    private HttpServer http;
    /** Subscribed devices by push registration id, with the fields they posted. */
    public final Map<String, Map<String, String>> subscriptions = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Bodies of the IP reports received. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    private StubServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/server/data"));
        System.out.println("Stub server on https://127.0.0.1:" + HTTPS_PORT + " and http://127.0.0.1:" + HTTP_PORT);
    }

    /** Starts both servers; the key store server.p12 lies beside the data folder. */
    public static StubServer start(Path data) throws Exception {
        StubServer s = new StubServer(data);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolveSibling("server.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLSv1.2");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                params.setProtocols(new String[] {"TLSv1.2"});
            }
        });
        s.https.createContext("/analysis", s.handler(s::analysis));
        s.https.createContext("/blacklist", s.handler(s::blacklist));
        s.https.createContext("/report", s.handler(ex -> {
            s.reports.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            return reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        }));
        s.https.createContext("/subscription", s.handler(ex -> {
            Map<String, String> form = form(ex);
            s.subscriptions.put(form.get("gcmId"), form);
            return reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        }));
        s.https.createContext("/cancellation", s.handler(ex -> {
            boolean known = s.subscriptions.remove(form(ex).get("gcmId")) != null;
            return reply(ex, known ? 200 : 404, "text/plain", new byte[0]);
        }));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        s.https.createContext("/cab/", s.handler(s::cab));
        s.http.createContext("/json/", s.handler(s::ipInfo));
        s.http.createContext("/images/", s.handler(ex -> {
            Path file = data.resolve("images").resolve(Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
            return Files.isRegularFile(file) ? reply(ex, 200, "image/png", Files.readAllBytes(file))
                    : reply(ex, 404, "text/plain", new byte[0]);
        }));
        s.https.start();
        s.http.start();
        return s;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private interface Endpoint {
        Void handle(HttpExchange ex) throws Exception;
    }

    private HttpHandler handler(Endpoint endpoint) {
        return ex -> {
            try {
                endpoint.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        };
    }

    private static Void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Non-empty, non-comment lines of a data file, split on '|' and trimmed. */
    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] cells = line.split("\\|", -1);
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = cells[i].trim();
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * bad_apps.txt: group | package | certificate or file SHA-1, or * | permalink | infected or
     * partiallyinfected | version name | fake playbutton, or - | permissions separated by ','.
     * An application of the request is flagged when its package and one of its hashes match.
     */
    private Void analysis(HttpExchange ex) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element test = dbf.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
        List<String[]> bad = rows("bad_apps.txt");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        NodeList apps = test.getElementsByTagName("application");
        for (int i = 0; i < apps.getLength(); i++) {
            Element app = (Element) apps.item(i);
            List<String> hashes = new ArrayList<>();
            for (String tag : new String[] {"cert", "hash"}) {
                NodeList nodes = app.getElementsByTagName(tag);
                for (int j = 0; j < nodes.getLength(); j++) {
                    hashes.add(nodes.item(j).getTextContent().trim());
                }
            }
            for (String[] row : bad) {
                if (row[1].equals(app.getAttribute("package")) && ("*".equals(row[2]) || hashes.contains(row[2]))) {
                    out.append('<').append(row[0]).append(" package=\"").append(xml(row[1])).append("\">");
                    if (!row[7].isEmpty()) {
                        out.append("<permissions>");
                        for (String perm : row[7].split(",")) {
                            out.append("<permission name=\"").append(xml(perm.trim())).append("\"/>");
                        }
                        out.append("</permissions>");
                    }
                    out.append('<').append(row[4]).append(" permalink=\"").append(xml(row[3])).append("\"/>");
                    out.append("<version vname=\"").append(xml(row[5])).append("\"/>");
                    if (!"-".equals(row[6])) {
                        out.append("<fake playbutton=\"").append(xml(row[6])).append("\"/>");
                    }
                    out.append("</").append(row[0]).append('>');
                    break;
                }
            }
        }
        out.append("</response>");
        return reply(ex, 200, "text/xml; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Decimal value of an IPv4 address followed by the salt, MD5, URL-safe Base64 without padding. */
    public static String encode(String ipv4, String salt) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((v4(ipv4) + salt).getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(md5);
    }

    /**
     * blacklist.txt: "salt | value", "reason | id | name" and "ip | IPv4 | ports;… | reason ids;…"
     * rows. The list file is gzipped; a request whose blacklistHash is the SHA-1 of that file is
     * answered "Up to date".
     */
    private Void blacklist(HttpExchange ex) throws Exception {
        Map<String, String> form = form(ex);
        String salt = "";
        StringBuilder reasons = new StringBuilder();
        StringBuilder ips = new StringBuilder();
        for (String[] row : rows("blacklist.txt")) {
            if ("salt".equals(row[0])) {
                salt = row[1];
            } else if ("reason".equals(row[0])) {
                reasons.append(row[1]).append('#').append(row[2]).append('\n');
            }
        }
        for (String[] row : rows("blacklist.txt")) {
            if ("ip".equals(row[0])) {
                ips.append(encode(row[1], salt)).append('#').append(row[2]).append('#').append(row[3]).append('\n');
            }
        }
        String list = salt + "\n_\n" + reasons + "_\n" + ips + "_\n";
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(list.getBytes(StandardCharsets.UTF_8));
        }
        byte[] file = gz.toByteArray();
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(file)) {
            sha1.append(String.format("%02x", b));
        }
        if (sha1.toString().equalsIgnoreCase(form.get("blacklistHash"))) {
            return reply(ex, 200, "text/plain", "Up to date".getBytes(StandardCharsets.UTF_8));
        }
        return reply(ex, 200, "application/x-gzip", file);
    }

    private static String json(String s) {
        return s == null ? "null" : '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** cab.txt: IPv4 | threat name | threat code | operating system | disinfection URL | description URL. */
    private Void cab(HttpExchange ex) throws Exception {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        StringBuilder evidences = new StringBuilder();
        for (String[] row : rows("cab.txt")) {
            if (row[0].equals(ip)) {
                evidences.append(evidences.length() > 0 ? "," : "").append("{\"name\":").append(json(row[1]))
                        .append(",\"threatCode\":").append(json(row[2]))
                        .append(",\"operatingSystems\":[{\"operatingSystem\":").append(json(row[3]))
                        .append(",\"disinfectUrl\":").append(json(row[4])).append("}]")
                        .append(",\"descriptionUrl\":").append(json(row[5]))
                        .append(",\"timestamp\":").append(System.currentTimeMillis()).append('}');
            }
        }
        String body = "{\"ip\":" + json(ip) + ",\"error\":null,\"evidences\":[" + evidences + "]}";
        return reply(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static long v4(String ip) {
        long id = 0;
        for (String part : ip.split("\\.")) {
            id = (id << 8) + Long.parseLong(part);
        }
        return id;
    }

    /** ip_ranges.txt: first IPv4 | last IPv4 | reverse | country | region | city | lat | lon | isp. */
    private Void ipInfo(HttpExchange ex) throws Exception {
        String ip = Paths.get(ex.getRequestURI().getPath()).getFileName().toString();
        String body = "{\"status\":\"fail\",\"message\":\"invalid query\"}";
        if (ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            body = "{\"status\":\"fail\",\"message\":\"reserved range\"}";
            for (String[] row : rows("ip_ranges.txt")) {
                if (v4(row[0]) <= v4(ip) && v4(ip) <= v4(row[1])) {
                    body = "{\"status\":\"success\",\"reverse\":" + json(row[2]) + ",\"country\":" + json(row[3])
                            + ",\"regionName\":" + json(row[4]) + ",\"city\":" + json(row[5]) + ",\"lat\":" + row[6]
                            + ",\"lon\":" + row[7] + ",\"isp\":" + json(row[8]) + '}';
                    break;
                }
            }
        }
        return reply(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
