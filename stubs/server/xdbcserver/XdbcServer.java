/*
 * Stand-in for the XDBC database server, which cannot be had here: a small HTTP/1.1 server that
 * speaks XDBC as this library writes and reads it and hands every query to Saxon-HE.
 */
package xdbcserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmValue;

/**
 * Listens on 127.0.0.1, one thread per connection, and answers POSTs to /eval, /invoke and
 * /insert for one user, who authenticates with HTTP Digest (or Basic).
 */
public final class XdbcServer {
    private static final String REALM = "public";
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

    private final ServerSocket listener;
    private final String user, password;
    private final Evaluator evaluator = new Evaluator();
    private final Map<String, Database.Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    private XdbcServer(ServerSocket listener, String user, String password) {
        this.listener = listener;
        this.user = user;
        this.password = password;
    }

    /** Arguments: port user password. Serves until the process is killed. */
    public static void main(String[] args) throws IOException {
        XdbcServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("XDBC stand-in server listening on 127.0.0.1:" + server.getPort());
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static XdbcServer start(int port, String user, String password) throws IOException {
        XdbcServer server = new XdbcServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), user, password);
        new Thread(server::accept, "xdbc-server").start();
        return server;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Stops listening and drops the open connections. */
    public void close() {
        try {
            listener.close();
            for (Socket s : connections) s.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket s = listener.accept();
                connections.add(s);
                Thread t = new Thread(() -> serve(s), "xdbc-connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** One parsed request. */
    private static final class Request {
        String method, path, query = "";
        final Map<String, String> headers = new HashMap<>();
        final Map<String, List<String>> parts = new LinkedHashMap<>();
        byte[] body;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (Request r; (r = read(in)) != null; ) {
                out.write(handle(r));
                out.flush();
                if ("close".equalsIgnoreCase(r.headers.get("connection"))) break;
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            connections.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Request read(InputStream in) throws IOException {
        String line;
        do {
            if ((line = readLine(in)) == null) return null;
        } while (line.isEmpty());
        Request r = new Request();
        String[] words = line.split(" ");
        r.method = words[0];
        r.path = words.length > 1 ? words[1] : "/";
        int q = r.path.indexOf('?');
        if (q >= 0) {
            r.query = r.path.substring(q + 1);
            r.path = r.path.substring(0, q);
        }
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
        parseForm(r.query.getBytes(StandardCharsets.ISO_8859_1), r.parts);
        if (!r.path.equals("/insert")) parseForm(r.body, r.parts);
        return r;
    }

    /** name=value pairs separated by '&', '+' for space, %XX escapes; a '%' without hex digits stays. */
    private static void parseForm(byte[] form, Map<String, List<String>> parts) {
        int start = 0;
        for (int i = 0; i <= form.length; i++) {
            if (i < form.length && form[i] != '&') continue;
            if (i > start) {
                int eq = start;
                while (eq < i && form[eq] != '=') eq++;
                parts.computeIfAbsent(decode(form, start, eq), k -> new ArrayList<>())
                    .add(eq < i ? decode(form, eq + 1, i) : "");
            }
            start = i + 1;
        }
    }

    private static String decode(byte[] b, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            int hi = i + 2 < to && b[i] == '%' ? Character.digit(b[i + 1], 16) : -1;
            int lo = hi < 0 ? -1 : Character.digit(b[i + 2], 16);
            if (lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(b[i] == '+' ? ' ' : b[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String first(Map<String, List<String>> parts, String name) {
        List<String> values = parts.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static byte[] response(String status, List<String> headers, byte[] body) {
        StringBuilder b = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        for (String h : headers) b.append(h).append("\r\n");
        b.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        byte[] head = b.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    private byte[] handle(Request r) {
        if (!authorized(r)) {
            String nonce = Database.newId() + Database.newId();
            nonces.add(nonce);
            return response("401 Unauthorized", List.of("WWW-Authenticate: Digest realm=\"" + REALM
                + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5"), new byte[0]);
        }
        if (!r.path.equals("/eval") && !r.path.equals("/invoke") && !r.path.equals("/insert"))
            return response("404 Not Found", List.of(), new byte[0]);

        List<String> headers = new ArrayList<>();
        Database.Session session = null;
        for (String cookie : r.headers.getOrDefault("cookie", "").split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            if (kv[0].equals("SessionID") && kv.length == 2) session = sessions.get(kv[1]);
        }
        if (session == null) {
            session = new Database.Session(Database.newId());
            sessions.put(session.id, session);
            headers.add("Set-Cookie: SessionID=" + session.id + "; path=/");
        }
        String boundary = Database.newId();
        headers.add("Content-Type: multipart/mixed; boundary=" + boundary);
        String query = r.path.equals("/eval") ? first(r.parts, "xquery") : null, uri = r.path;
        synchronized (session) {
            Database.Statement st = evaluator.db.begin(session, first(r.parts, "dbname"));
            try {
                XdmValue result = XdmEmptySequence.getInstance();
                if (r.path.equals("/insert")) {
                    evaluator.db.insert(st, r.parts, r.body);
                } else {
                    if (r.path.equals("/invoke")) {
                        uri = first(r.parts, "module");
                        Database.Doc module = uri == null ? null : st.get(uri);
                        if (module == null) throw Database.error("MODNOTFOUND", "Module " + uri + " not found");
                        query = module.root.getStringValue();
                    }
                    if (query == null) throw Database.error("ARGREQ", "Missing xquery");
                    result = evaluator.run(st, query, uri, r.parts);
                }
                String accept = r.headers.getOrDefault("accept", "");
                byte[] body = evaluator.multipart(result, boundary, accept.contains(".sequence"));
                evaluator.db.end(st);
                if (st.modeDeclared) headers.add("Set-Cookie: TxnMode=" + session.mode + "; path=/");
                headers.add("Set-Cookie: TxnID=" + (session.txnId == null ? "null" : session.txnId) + "; path=/");
                return response("200 OK", headers, body);
            } catch (Exception | StackOverflowError e) {
                return response("500 Internal Server Error", List.of("Content-Type: application/xml"),
                    Evaluator.errorXml(e, query, uri == null ? "" : uri));
            } finally {
                Database.clear();
            }
        }
    }

    /** Checks Basic credentials, or a Digest response (RFC 2617, qop=auth) to one of our nonces. */
    private boolean authorized(Request r) {
        String a = r.headers.get("authorization");
        if (a == null) return false;
        if (a.regionMatches(true, 0, "Basic ", 0, 6))
            return (user + ":" + password).equals(new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8));
        if (!a.regionMatches(true, 0, "Digest ", 0, 7)) return false;
        Map<String, String> p = new HashMap<>();
        for (Matcher m = PARAM.matcher(a.substring(7)); m.find(); )
            p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        if (!user.equals(p.get("username")) || !nonces.contains(p.get("nonce"))) return false;
        String ha1 = md5(user + ":" + REALM + ":" + password), ha2 = md5(r.method + ":" + p.get("uri"));
        String expected = p.containsKey("qop")
            ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
            : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return expected.equalsIgnoreCase(p.get("response"));
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
