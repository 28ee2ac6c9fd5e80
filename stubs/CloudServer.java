// Stand-in for the Dalrenex cloud storage service, which cannot be had here: a small working server
// on loopback that answers the calls the Android client (WcfClientLibStorage, the upload, download
// and thumbnail requests) makes. Each user's files are real files under <data>/<user>; the server's
// own records live under <data>/.stub. JDK only.
//
//   java stubs/CloudServer.java --port 8080 --data <folder> --user demo:secret [--user ...]
//        [--hours 4] [--brand NAME]
//
// Namespace calls are POSTs of <Method xmlns="http://tempuri.org/"><Param>value</Param>...</Method>
// to /namespace/ns.svc/<Method>, answered with JSON {"Success":..,"Reason":..,...}.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CloudServer {
    static final String SESSION_EXPIRED = "SESSION_TOKEN_EXPIRED";

    final File data;
    final Map<String, String> passwords = new LinkedHashMap<>();
    final int hours;
    final String brand;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    HttpServer http;

    record Session(String user, long expires) {}

    /** A failed call: its message is the Reason the client sees. */
    static class Failure extends Exception {
        Failure(String reason) { super(reason); }
    }

    CloudServer(File data, List<String> users, int hours, String brand) {
        this.data = data;
        this.hours = hours;
        this.brand = brand;
        for (String u : users) {
            int i = u.indexOf(':');
            passwords.put(u.substring(0, i), u.substring(i + 1));
            new File(data, u.substring(0, i)).mkdirs();
        }
        new File(data, ".stub").mkdirs();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = 8080, hours = 4;
        String dataDir = "cloud-data", brand = "";
        List<String> users = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--data" -> dataDir = args[i + 1];
                case "--user" -> users.add(args[i + 1]);
                case "--hours" -> hours = Integer.parseInt(args[i + 1]);
                case "--brand" -> brand = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        CloudServer server = new CloudServer(new File(dataDir).getAbsoluteFile(), users, hours, brand);
        server.start(port);
        System.out.println("CloudServer listening on http://localhost:" + server.http.getAddress().getPort());
    }

    void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/namespace/", this::namespace);
        http.createContext("/storage/", this::storage);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
    }

    // ---- namespace calls -------------------------------------------------------------------

    void namespace(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath();
        method = method.substring(method.lastIndexOf('/') + 1);
        Map<String, Object> answer;
        try {
            Map<String, String> p = parseXml(readAll(ex.getRequestBody()));
            answer = call(method, p, ex);
        } catch (Failure f) {
            answer = fail(f.getMessage());
        } catch (Exception e) {
            answer = fail(e.toString());
        }
        send(ex, 200, "application/json", json(answer).getBytes(StandardCharsets.UTF_8));
    }

    Map<String, Object> call(String method, Map<String, String> p, HttpExchange ex) throws Exception {
        if (method.equals("JsonLogin"))
            return login(p.get("UserName"), p.get("Password"), ex);
        String user = user(ex);
        switch (method) {
            case "JsonLogout":
                sessions.remove(ex.getRequestHeaders().getFirst("x-glad-token"));
                return ok();
            case "PingMobile":
                return ok();
            case "JsonDir":
                return dir(user, p.get("Path"));
            case "AttachLocalFolder":
                return attach(user, p.get("Name"), p.get("LocalPath"), p.get("LocalHostId"));
            case "DetachLocalFolder":
                return detach(user, p.get("Name"));
            case "CreateDir":
                return createDir(user, p.get("Path"));
            case "JsonRename":
                return rename(user, p.get("Path"), p.get("NewName"));
            case "JsonDeleteFile":
                return delete(user, p.get("Path"));
            case "JsonGetBasicFileInfo":
                return info(user, p.get("Path"));
            case "JsonWhoHasLockFile": {
                // Locks other clients hold: lines "path<TAB>user<TAB>host" in <data>/.stub/<user>.locks
                Map<String, Object> r = ok();
                r.put("Reason", readTable(user, "locks").getOrDefault(clean(p.get("Path")), ""));
                return r;
            }
            default:
                throw new Failure("UNKNOWN_METHOD " + method);
        }
    }

    Map<String, Object> login(String user, String password, HttpExchange ex) throws Failure {
        String expected = passwords.get(user);
        if (expected == null || !expected.equals(password))
            throw new Failure("Invalid user name or password");
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = hex(b);
        sessions.put(token, new Session(user, System.currentTimeMillis() + hours * 3600_000L));
        Map<String, Object> r = ok();
        r.put("Cookie", token);
        r.put("Hours", hours);
        r.put("BrandingProductName", brand);
        r.put("NSEndPoint", "http://" + ex.getRequestHeaders().getFirst("Host") + "/namespace/ns.svc");
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("Email", user);
        r.put("User", u);
        return r;
    }

    /** The user of the request's token; an unknown or lapsed token fails with SESSION_TOKEN_EXPIRED. */
    String user(HttpExchange ex) throws Failure {
        String token = ex.getRequestHeaders().getFirst("x-glad-token");
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expires() < System.currentTimeMillis()) {
            if (token != null)
                sessions.remove(token);
            throw new Failure(SESSION_EXPIRED);
        }
        return s.user();
    }

    Map<String, Object> dir(String user, String path) throws Exception {
        File folder = resolve(user, path);
        if (!folder.isDirectory())
            throw new Failure("PATH_NOT_FOUND");
        Map<String, String> attached = readTable(user, "attached");
        List<Object> contents = new ArrayList<>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File f : children) {
                Map<String, Object> n = node(f);
                if (clean(path).isEmpty() && attached.containsKey(f.getName()))
                    n.put("Attribute", 3);
                contents.add(n);
            }
        }
        Map<String, Object> r = ok();
        r.put("Path", path == null ? "" : path);
        r.put("Contents", contents);
        return r;
    }

    Map<String, Object> node(File f) throws Exception {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("Key", f.getName());
        n.put("IsFolder", f.isDirectory());
        n.put("Size", f.isDirectory() ? 0 : f.length());
        n.put("LastModified", date(f.lastModified()));
        if (f.isFile())
            n.put("ETag", etag(f));
        n.put("Attribute", 0);
        return n;
    }

    /** Attaches a device folder: a cloud folder of that name, shown in the root as a PC folder. */
    Map<String, Object> attach(String user, String name, String localPath, String hostId) throws Exception {
        if (name == null || name.isEmpty() || name.contains("/"))
            throw new Failure("INVALID_NAME");
        resolve(user, name).mkdirs();
        Map<String, String> attached = readTable(user, "attached");
        attached.put(name, localPath + "\t" + hostId);
        writeTable(user, "attached", attached);
        return ok();
    }

    Map<String, Object> detach(String user, String name) throws Exception {
        Map<String, String> attached = readTable(user, "attached");
        if (attached.remove(name) == null)
            throw new Failure("FOLDER_NOT_ATTACHED");
        writeTable(user, "attached", attached);
        return ok();
    }

    Map<String, Object> createDir(String user, String path) throws Exception {
        File f = resolve(user, path);
        if (f.exists())
            throw new Failure("ALREADY_EXISTS");
        if (!f.getParentFile().isDirectory() || !f.mkdir())
            throw new Failure("PATH_NOT_FOUND");
        return ok();
    }

    Map<String, Object> rename(String user, String path, String newName) throws Exception {
        File f = existing(user, path);
        if (newName == null || newName.isEmpty() || newName.contains("/"))
            throw new Failure("INVALID_NAME");
        File to = new File(f.getParentFile(), newName);
        if (to.exists())
            throw new Failure("ALREADY_EXISTS");
        if (!f.renameTo(to))
            throw new Failure("RENAME_FAILED");
        return ok();
    }

    Map<String, Object> delete(String user, String path) throws Exception {
        File f = existing(user, path);
        if (f.equals(resolve(user, "")))
            throw new Failure("ACCESS_DENIED");
        try (var walk = Files.walk(f.toPath())) {
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
        return ok();
    }

    Map<String, Object> info(String user, String path) throws Exception {
        File f = existing(user, path);
        Map<String, Object> r = ok();
        r.put("FileExist", true);
        r.put("IsFolder", f.isDirectory());
        r.put("Size", f.isDirectory() ? 0 : f.length());
        r.put("LastModified", date(f.lastModified()));
        if (f.isFile())
            r.put("ETag", etag(f));
        return r;
    }

    File existing(String user, String path) throws Exception {
        File f = resolve(user, path);
        if (!f.exists())
            throw new Failure("PATH_NOT_FOUND");
        return f;
    }

    // ---- storage: upload, download, thumbnails ----------------------------------------------

    void storage(HttpExchange ex) throws IOException {
        try {
            String user = user(ex);
            String op = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI());
            if (op.endsWith("/proxiedupload.up") && ex.getRequestMethod().equals("PUT")) {
                String path = URLDecoder.decode(ex.getRequestHeaders().getFirst("x-glad-altpath"), StandardCharsets.UTF_8);
                upload(user, path, ex.getRequestBody());
                send(ex, 200, "text/plain", new byte[0]);
            } else if (op.endsWith("/download.dn")) {
                File f = existing(user, original(q.get("f")));
                if (!f.isFile())
                    throw new Failure("PATH_NOT_FOUND");
                send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (op.endsWith("/thumb.dn")) {
                send(ex, 200, "image/png", thumbnail(existing(user, original(q.get("f"))), Integer.parseInt(q.get("w"))));
            } else {
                send(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Failure f) {
            send(ex, f.getMessage().equals(SESSION_EXPIRED) ? 401 : 404, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Download paths arrive with '+' and '#' sent as ':' and '|'. */
    static String original(String path) {
        return path == null ? null : path.replace(':', '+').replace('|', '#');
    }

    /** Writes the body to a temporary file beside the target, then moves it into place. */
    File upload(String user, String path, InputStream body) throws Exception {
        File f = resolve(user, path);
        if (clean(path).isEmpty() || f.isDirectory())
            throw new Failure("INVALID_NAME");
        f.getParentFile().mkdirs();
        Path tmp = Files.createTempFile(new File(data, ".stub").toPath(), "up", ".tmp");
        Files.copy(body, tmp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /** The picture scaled down to the given width (never up), as PNG. */
    static byte[] thumbnail(File f, int width) throws Exception {
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(f);
        if (img == null)
            throw new Failure("NOT_A_PICTURE");
        int w = Math.min(width, img.getWidth());
        int h = Math.max(1, img.getHeight() * w / img.getWidth());
        java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = small.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(small, "png", out);
        return out.toByteArray();
    }

    // ---- files and records -----------------------------------------------------------------

    static String clean(String path) {
        if (path == null)
            return "";
        while (path.startsWith("/"))
            path = path.substring(1);
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    /** The file of a cloud path in the user's folder; a path that leads outside it fails. */
    File resolve(String user, String path) throws Exception {
        File root = new File(data, user).getCanonicalFile();
        File f = new File(root, clean(path)).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()))
            throw new Failure("ACCESS_DENIED");
        return f;
    }

    /** name -> rest of line records in <data>/.stub/<user>.<table>, tab separated. */
    Map<String, String> readTable(String user, String table) throws IOException {
        Map<String, String> rows = new LinkedHashMap<>();
        File f = new File(data, ".stub/" + user + "." + table);
        if (f.exists()) {
            for (String line : Files.readAllLines(f.toPath())) {
                int i = line.indexOf('\t');
                if (i > 0)
                    rows.put(line.substring(0, i), line.substring(i + 1));
            }
        }
        return rows;
    }

    synchronized void writeTable(String user, String table, Map<String, String> rows) throws IOException {
        StringBuilder sb = new StringBuilder();
        rows.forEach((k, v) -> sb.append(k).append('\t').append(v).append('\n'));
        Path f = new File(data, ".stub/" + user + "." + table).toPath();
        Path tmp = Files.createTempFile(f.getParent(), "t", ".tmp");
        Files.writeString(tmp, sb.toString());
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
    }

    static String etag(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = Files.newInputStream(f.toPath())) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    static String date(long millis) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(millis));
    }

    // ---- plumbing --------------------------------------------------------------------------

    static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Success", true);
        r.put("Reason", "");
        return r;
    }

    static Map<String, Object> fail(String reason) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Success", false);
        r.put("Reason", reason);
        return r;
    }

    /** The text of each child element of the request's root element, by local name. */
    static Map<String, String> parseXml(byte[] body) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body)).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e)
                p.put(e.getLocalName(), e.getTextContent());
        }
        return p;
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String json(Object o) {
        if (o == null)
            return "null";
        if (o instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (sb.length() > 1)
                    sb.append(',');
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List<?> l) {
            StringBuilder sb = new StringBuilder("[");
            for (Object v : l) {
                if (sb.length() > 1)
                    sb.append(',');
                sb.append(json(v));
            }
            return sb.append(']').toString();
        }
        if (o instanceof Number || o instanceof Boolean)
            return o.toString();
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.append('"').toString();
    }
}
