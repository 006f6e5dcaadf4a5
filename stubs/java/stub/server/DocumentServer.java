/*
 * Stand-in for the app's document server, which can't be had here: a small HTTPS server on
 * 127.0.0.1 that holds users, folders and documents in memory and answers the calls the app makes
 * (SSO login, /users/me, folder children, create folder, folder path, search, content, public
 * content, publish, delete, in-use, rename, multipart upload, tag list) from what it holds.
 * Sample content is read from a data folder (see stubs/data/sample.txt).
 */
package stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DocumentServer {

    /** Id of the top-level folder, as the app sends it. */
    public static final String ROOT = "root";
    /** Fixed 15-character prefix of a share link; the app takes the document id after it. */
    public static final String SHARE_PREFIX = "hpflow://share/";
    /** File in the data folder that lists the sample accounts, folders and documents. */
    public static final String SAMPLE_FILE = "sample.txt";

    /** A folder; parentId is ROOT for a top-level folder. */
    public static class Dir {
        public String id, parentId, name, owner;
        public boolean shared;
    }

    /** A document; folderId is ROOT for a top-level document. */
    public static class Doc {
        public String id, folderId, name, owner, modifiedBy, publishedToken;
        public long version = 1, created, modified;
        public boolean inUse;
        public final List<String> tags = new ArrayList<String>();
        public byte[] bytes;

        public String extension() {
            int dot = name.lastIndexOf('.');
            return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
    }

    private static class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];
        String send;

        Reply(int status) {
            this.status = status;
        }
    }

    private static class Part {
        String name, filename;
        byte[] bytes;
    }

    private static final Comparator<Dir> DIR_ORDER = Comparator
            .comparing((Dir f) -> f.name.toLowerCase(Locale.ROOT)).thenComparing(f -> f.id);
    private static final Comparator<Doc> DOC_ORDER = Comparator
            .comparing((Doc d) -> d.name.toLowerCase(Locale.ROOT)).thenComparing(d -> d.id);

    private final Map<String, String[]> users = new LinkedHashMap<String, String[]>(); // name -> password, display name
    private final Map<String, Dir> folders = new LinkedHashMap<String, Dir>();
    private final Map<String, Doc> documents = new LinkedHashMap<String, Doc>();
    private final Map<String, String> ssoTokens = new HashMap<String, String>(); // token -> user name
    private final Map<String, String> sessions = new HashMap<String, String>(); // token -> user name
    private int lastId;
    /** How public content is sent: null (whole, with its length), "chunked" or "cut". */
    public String publicSend;
    private HttpsServer server;
    private ExecutorService executor;

    /** Starts with the keystore named by stub.keystore / stub.keystore.password. */
    public DocumentServer start(int port) throws IOException, GeneralSecurityException {
        return start(port, new File(System.getProperty("stub.keystore", "target/stub-keystore.jks")),
                System.getProperty("stub.keystore.password", "changeit"));
    }

    /** Serves HTTPS on 127.0.0.1 at port (0 = any free port). */
    public synchronized DocumentServer start(int port, File keystore, String password)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "https://localhost:<port>/", the value for AppContext.SERVER_BASE_US / SERVER_BASE_UK. */
    public String getBaseUrl() {
        return "https://localhost:" + getPort() + "/";
    }

    public synchronized void addUser(String userName, String password, String displayName) {
        users.put(userName, new String[] { password, displayName });
    }

    /** Adds a folder; id null = a new id, parentId null = ROOT. */
    public synchronized Dir addFolder(String id, String parentId, String name, String owner, boolean shared) {
        Dir f = new Dir();
        f.id = id != null ? id : newId("F");
        f.parentId = parentId != null ? parentId : ROOT;
        f.name = name;
        f.owner = owner;
        f.shared = shared;
        folders.put(f.id, f);
        return f;
    }

    /** Adds a document (version 1, times now, modifiedBy = owner); id null = a new id, folderId null = ROOT. */
    public synchronized Doc addDocument(String id, String folderId, String name, byte[] bytes, String owner,
            String... tags) {
        Doc d = new Doc();
        d.id = id != null ? id : newId("D");
        d.folderId = folderId != null ? folderId : ROOT;
        d.name = name;
        d.bytes = bytes;
        d.owner = owner;
        d.modifiedBy = owner;
        d.created = d.modified = System.currentTimeMillis();
        d.tags.addAll(Arrays.asList(tags));
        documents.put(d.id, d);
        return d;
    }

    public synchronized Doc document(String id) {
        return documents.get(id);
    }

    /** The first folder (in order of adding) with that name, or null. */
    public synchronized Dir findFolder(String name) {
        for (Dir f : folders.values()) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    /** The first document (in order of adding) with that name, or null. */
    public synchronized Doc findDocument(String name) {
        for (Doc d : documents.values()) {
            if (d.name.equals(name)) {
                return d;
            }
        }
        return null;
    }

    public synchronized List<Dir> folders() {
        return new ArrayList<Dir>(folders.values());
    }

    /** Drops all SSO and session tokens: the next call with an old token gets 401. */
    public synchronized void forgetTokens() {
        ssoTokens.clear();
        sessions.clear();
    }

    /** How many sign-ins it answered since it last forgot its tokens. */
    public synchronized int signIns() {
        return ssoTokens.size();
    }

    private String newId(String prefix) {
        String id;
        do {
            id = prefix + (++lastId);
        } while (folders.containsKey(id) || documents.containsKey(id));
        return id;
    }

    /**
     * A new (not started) server holding the content listed in dir/sample.txt; document bytes
     * come from dir/files/<name>.
     */
    public static DocumentServer loadSample(File dir) throws IOException {
        DocumentServer s = new DocumentServer();
        for (String line : Files.readAllLines(new File(dir, SAMPLE_FILE).toPath(), UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("user")) {
                s.addUser(f[1], f[2], f[3]);
            } else if (f[0].equals("folder")) {
                s.addFolder(f[1], f[2], f[3], f[4], Boolean.parseBoolean(f[5]));
            } else if (f[0].equals("document")) {
                byte[] bytes = Files.readAllBytes(new File(new File(dir, "files"), f[3]).toPath());
                Doc d = s.addDocument(f[1], f[2], f[3], bytes, f[4], f[5].isEmpty() ? new String[0] : f[5].split(","));
                d.publishedToken = f[6].isEmpty() ? null : f[6];
                d.inUse = Boolean.parseBoolean(f[7]);
            } else {
                throw new IOException("Unknown line in " + SAMPLE_FILE + ": " + line);
            }
        }
        return s;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            r = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                    ex.getRequestHeaders(), body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Reply(500);
        }
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        // "chunked": no Content-Length; "cut": the connection is dropped before the body's end
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1
                : "chunked".equals(r.send) ? 0 : "cut".equals(r.send) ? r.body.length + 1 : r.body.length);
        if (r.body.length > 0) {
            ex.getResponseBody().write(r.body);
        }
        ex.close();
    }

    private synchronized Reply answer(String method, String path, Map<String, String> q, Headers h, byte[] body) {
        boolean get = method.equals("GET");
        if (path.equals("/authn/login/unamepwd") && get) {
            return login(h.getFirst("Authorization"));
        }
        if (!path.startsWith("/api/v2/")) {
            return new Reply(404);
        }
        String[] s = path.substring("/api/v2/".length()).split("/");
        if (s.length == 2 && s[0].equals("users") && s[1].equals("me") && get) {
            return me(h.getFirst("X-SSO-Token"));
        }
        if (s.length == 3 && s[0].equals("documents") && s[2].equals("public-content") && get) {
            return publicContent(documents.get(s[1]));
        }
        String user = sessions.get(h.getFirst("X-Auth-Token"));
        if (user == null) {
            return new Reply(401);
        }
        String display = users.get(user)[1];
        if (s.length >= 2 && s[0].equals("folders")) {
            if (!s[1].equals(ROOT) && !folders.containsKey(s[1])) {
                return new Reply(404);
            }
            if (s.length == 2 && method.equals("POST")) {
                return createFolder(s[1], flatJson(new String(body, UTF_8)).get("name"), display);
            } else if (s.length == 3 && get && s[2].equals("children")) {
                return items(s[1], null);
            } else if (s.length == 3 && get && s[2].equals("path")) {
                return path(s[1]);
            } else if (s.length == 3 && get && s[2].equals("search")) {
                String term = q.containsKey("q") ? q.get("q") : "";
                return items(s[1], term.startsWith("all:") ? term.substring(4) : term);
            }
        } else if (s.length >= 2 && s[0].equals("documents")) {
            if (s.length == 2 && get && s[1].equals("search-tags")) {
                return tags(q.containsKey("q") ? q.get("q") : "");
            }
            if (s.length == 2 && method.equals("POST")) {
                return upload(s[1], h.getFirst("Content-Type"), body, display);
            }
            Doc d = documents.get(s[1]);
            if (d == null) {
                return new Reply(404);
            }
            if (s.length == 2 && method.equals("DELETE")) {
                documents.remove(d.id);
                return new Reply(204);
            } else if (s.length == 2 && method.equals("PUT")) {
                return update(d, flatJson(new String(body, UTF_8)), display);
            } else if (s.length == 3 && method.equals("POST") && s[2].equals("publish")) {
                if (d.publishedToken == null) {
                    d.publishedToken = UUID.randomUUID().toString();
                }
                Reply r = new Reply(204);
                r.headers.put("Location", SHARE_PREFIX + d.id);
                return r;
            } else if (s.length == 4 && get && s[2].equals("content") && s[3].equals(String.valueOf(d.version))) {
                return content(d);
            }
        }
        return new Reply(404);
    }

    // Sign-in: Basic auth against the accounts -> X-SSO-Token
    private Reply login(String authorization) {
        String user = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF_8);
                int colon = pair.indexOf(':');
                String[] account = colon < 0 ? null : users.get(pair.substring(0, colon));
                if (account != null && account[0].equals(pair.substring(colon + 1))) {
                    user = pair.substring(0, colon);
                }
            } catch (IllegalArgumentException e) {
                // not base64: unauthorized
            }
        }
        if (user == null) {
            return new Reply(401);
        }
        String token = UUID.randomUUID().toString();
        ssoTokens.put(token, user);
        Reply r = new Reply(200);
        r.headers.put("X-SSO-Token", token);
        return r;
    }

    // SSO token -> new session token (X-Auth-Token), the display name and the e-mail
    private Reply me(String ssoToken) {
        String user = ssoToken == null ? null : ssoTokens.get(ssoToken);
        if (user == null) {
            return new Reply(401);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        Reply r = json(200, "{\"name\":" + str(users.get(user)[1]) + ",\"email\":" + str(user + "@example.com") + "}");
        r.headers.put("X-Auth-Token", token);
        return r;
    }

    // Children (term null) and search (term: names containing it, anywhere under the folder)
    private Reply items(String folderId, String term) {
        List<Dir> dirs = new ArrayList<Dir>();
        List<Doc> docs = new ArrayList<Doc>();
        String t = term == null ? null : term.toLowerCase(Locale.ROOT);
        for (Dir f : folders.values()) {
            if (t == null ? f.parentId.equals(folderId)
                    : isUnder(f.parentId, folderId) && f.name.toLowerCase(Locale.ROOT).contains(t)) {
                dirs.add(f);
            }
        }
        for (Doc d : documents.values()) {
            if (t == null ? d.folderId.equals(folderId)
                    : isUnder(d.folderId, folderId) && d.name.toLowerCase(Locale.ROOT).contains(t)) {
                docs.add(d);
            }
        }
        Collections.sort(dirs, DIR_ORDER);
        Collections.sort(docs, DOC_ORDER);
        List<String> items = new ArrayList<String>();
        for (Dir f : dirs) {
            items.add(folderJson(f));
        }
        for (Doc d : docs) {
            items.add(documentJson(d));
        }
        return json(200, "{\"data\":[" + String.join(",", items) + "]}");
    }

    /** True if folderId is scope or lies (at any depth) inside it. */
    private boolean isUnder(String folderId, String scope) {
        for (String id = folderId; id != null; id = id.equals(ROOT) ? null : folders.get(id).parentId) {
            if (id.equals(scope)) {
                return true;
            }
        }
        return false;
    }

    private Reply createFolder(String parentId, String name, String display) {
        if (name == null || name.trim().isEmpty()) {
            return new Reply(400);
        }
        return json(201, folderJson(addFolder(null, parentId, name.trim(), display, false)));
    }

    // Folder path: ancestors top-down, the folder itself last, without the root
    private Reply path(String folderId) {
        List<String> entries = new ArrayList<String>();
        for (String id = folderId; !id.equals(ROOT); id = folders.get(id).parentId) {
            Dir f = folders.get(id);
            entries.add(0, "{\"id\":" + str(f.id) + ",\"name\":" + str(f.name) + "}");
        }
        return json(200, "{\"path\":[" + String.join(",", entries) + "]}");
    }

    private Reply content(Doc d) {
        Reply r = new Reply(200);
        r.headers.put("Content-Type", "application/octet-stream");
        r.body = d.bytes;
        return r;
    }

    private Reply publicContent(Doc d) {
        if (d == null || d.publishedToken == null) {
            return new Reply(404);
        }
        Reply r = content(d);
        r.headers.put("Content-Disposition", "attachment; filename=\"" + d.name + "\"");
        r.send = publicSend;
        return r;
    }

    // In use {"inUse":bool}, rename {"name":...}
    private Reply update(Doc d, Map<String, String> fields, String display) {
        if (fields.containsKey("inUse")) {
            d.inUse = fields.get("inUse").equals("true");
        }
        if (fields.get("name") != null) {
            d.name = fields.get("name");
            d.modified = System.currentTimeMillis();
            d.modifiedBy = display;
        }
        return json(200, documentJson(d));
    }

    // Upload: multipart parts "file" (with filename), optional "name", zero or more "tags"
    private Reply upload(String folderId, String contentType, byte[] body, String display) {
        if (!folderId.equals(ROOT) && !folders.containsKey(folderId)) {
            return new Reply(404);
        }
        Part file = null;
        String name = null;
        List<String> tags = new ArrayList<String>();
        for (Part p : multipart(contentType, body)) {
            if ("file".equals(p.name) && p.filename != null) {
                file = p;
            } else if ("name".equals(p.name)) {
                name = new String(p.bytes, UTF_8).trim();
            } else if ("tags".equals(p.name) && !new String(p.bytes, UTF_8).trim().isEmpty()) {
                tags.add(new String(p.bytes, UTF_8).trim());
            }
        }
        if (file == null) {
            return new Reply(400);
        }
        String docName = name != null && !name.isEmpty() ? name : new File(file.filename).getName();
        Doc d = addDocument(null, folderId, docName, file.bytes, display, tags.toArray(new String[0]));
        return json(201, documentJson(d));
    }

    // Tag list: every document tag starting with the text, each once, sorted
    private Reply tags(String prefix) {
        String p = prefix.trim().toLowerCase(Locale.ROOT);
        TreeSet<String> found = new TreeSet<String>();
        for (Doc d : documents.values()) {
            for (String tag : d.tags) {
                if (tag.toLowerCase(Locale.ROOT).startsWith(p)) {
                    found.add(str(tag));
                }
            }
        }
        return json(200, "{\"data\":[" + String.join(",", found) + "]}");
    }

    private static String folderJson(Dir f) {
        return "{\"datasource\":\"documentFolder\",\"folderId\":" + str(f.id) + ",\"name\":" + str(f.name)
                + ",\"isShared\":" + f.shared + ",\"ownerId\":" + str(f.owner) + "}";
    }

    private static String documentJson(Doc d) {
        StringBuilder b = new StringBuilder("{\"datasource\":\"document\",\"documentId\":").append(str(d.id))
                .append(",\"name\":").append(str(d.name)).append(",\"extension\":").append(str(d.extension()))
                .append(",\"version\":").append(d.version).append(",\"size\":").append(d.bytes.length)
                .append(",\"createdWhen\":").append(d.created).append(",\"modifiedWhen\":").append(d.modified)
                .append(",\"ownerId\":").append(str(d.owner)).append(",\"modifiedBy\":").append(str(d.modifiedBy));
        if (d.publishedToken != null) {
            b.append(",\"publishedToken\":").append(str(d.publishedToken));
        }
        if (d.inUse) {
            b.append(",\"inUse\":true");
        }
        return b.append('}').toString();
    }

    private static Reply json(int status, String text) {
        Reply r = new Reply(status);
        r.headers.put("Content-Type", "application/json; charset=utf-8");
        r.body = text.getBytes(UTF_8);
        return r;
    }

    /** A JSON string literal. */
    private static String str(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static final Pattern MEMBER = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|true|false|null|-?[0-9][0-9.eE+-]*)");

    /** The members of a flat JSON object: strings unescaped, other values as written (null -> null). */
    private static Map<String, String> flatJson(String text) {
        Map<String, String> m = new HashMap<String, String>();
        Matcher mt = MEMBER.matcher(text);
        while (mt.find()) {
            String v = mt.group(2);
            m.put(unescape(mt.group(1)), v.startsWith("\"") ? unescape(v.substring(1, v.length() - 1))
                    : v.equals("null") ? null : v);
        }
        return m;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && s.charAt(++i) == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                int k = c == '\\' ? "bfnrt".indexOf(s.charAt(i)) : -1;
                b.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : s.charAt(i)); // also \" \\ \/
            }
        }
        return b.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (!kv.isEmpty()) {
                    m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
                }
            }
        }
        return m;
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    /** The parts of a multipart/form-data body (RFC 2046 delimiters; part content kept as bytes). */
    private static List<Part> multipart(String contentType, byte[] b) {
        List<Part> parts = new ArrayList<Part>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + bm.group(1)).getBytes(ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(ISO_8859_1);
        int pos = indexOf(b, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) {
            return parts;
        }
        pos += delimiter.length - 2;
        while (pos + 1 < b.length && !(b[pos] == '-' && b[pos + 1] == '-')) {
            int headEnd = indexOf(b, blank, pos);
            int end = headEnd < 0 ? -1 : indexOf(b, delimiter, headEnd + 4);
            if (end < 0) {
                break;
            }
            String head = new String(b, pos, headEnd - pos, UTF_8);
            Part p = new Part();
            Matcher m = NAME.matcher(head);
            p.name = m.find() ? m.group(1) : null;
            m = FILENAME.matcher(head);
            p.filename = m.find() ? m.group(1) : null;
            p.bytes = Arrays.copyOfRange(b, headEnd + 4, end);
            parts.add(p);
            pos = end + delimiter.length;
        }
        return parts;
    }

    private static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
