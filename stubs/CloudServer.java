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
        http.createContext("/portal/AddSharePage.aspx", this::sharePage);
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
            case "PeerEnumShareACL": {
                String id = shareOf(user, clean(p.get("Path")));
                if (id == null)
                    throw new Failure("SHARE_DOESNT_EXIST");
                Map<String, Object> r = ok(), so = new LinkedHashMap<>();
                so.put("ShareUid", id);
                so.put("PathLocation", clean(p.get("Path")));
                r.put("Guid", id);
                r.put("ShareObject", so);
                return r;
            }
            case "PeerAddShare": {
                String path = clean(p.get("Path"));
                String id = shareOf(user, path);
                Map<String, Object> r = id != null ? fail("SHARE_ALREADY_EXIST") : ok();
                r.put("Guid", id != null ? id : addShare(user, path, p.get("Name")));
                return r;
            }
            case "PeerAddShareAcl":
                grant(user, p.get("ShareId"), p.get("Email"), Boolean.parseBoolean(p.get("Write")),
                        Long.parseLong(p.get("ExpireMinutes")));
                return ok();
            case "CreateDownloadSession": {
                String path = clean(p.get("Path"));
                if (!existing(user, path, false).isFile())
                    throw new Failure("PATH_NOT_FOUND");
                Map<String, Object> r = ok(), token = new LinkedHashMap<>();
                r.put("StatusCode", 200);
                r.put("Url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/storage/u.svc/download.dn?f="
                        + java.net.URLEncoder.encode(path.replace('+', ':').replace('#', '|'), StandardCharsets.UTF_8));
                token.put("Name", "x-glad-token");
                token.put("Value", ex.getRequestHeaders().getFirst("x-glad-token"));
                r.put("Meta", List.of(token));
                return r;
            }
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
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("Email", user);
        r.put("User", u);
        return r;
    }

    /** The user of the request's token; an unknown or lapsed token fails with SESSION_TOKEN_EXPIRED. */
    String user(HttpExchange ex) throws Failure {
        return userOf(ex.getRequestHeaders().getFirst("x-glad-token"));
    }

    String userOf(String token) throws Failure {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expires() < System.currentTimeMillis()) {
            if (token != null)
                sessions.remove(token);
            throw new Failure(SESSION_EXPIRED);
        }
        return s.user();
    }

    Map<String, Object> dir(String user, String path) throws Exception {
        List<Object> contents = new ArrayList<>();
        Map<String, Object> r = ok();
        r.put("Path", path == null ? "" : path);
        r.put("Contents", contents);
        if (clean(path).equals(SHARED)) {
            for (Map.Entry<String, Grant> g : grants(user).entrySet()) {
                Map<String, Object> n = node(resolve(g.getValue().owner(), g.getValue().path()));
                n.put("Key", g.getKey());
                n.put("Attribute", 5);
                contents.add(n);
            }
            return r;
        }
        if (clean(path).isEmpty() && !grants(user).isEmpty()) {
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("Key", SHARED);
            group.put("IsFolder", true);
            group.put("Size", 0);
            group.put("Attribute", 4);
            group.put("Context", "Files shared with me");
            contents.add(group);
        }
        File folder = file(user, path, false);
        if (!folder.isDirectory())
            throw new Failure("PATH_NOT_FOUND");
        Map<String, String> attached = readTable(user, "attached");
        File[] children = folder.listFiles();
        if (children != null) {
            for (File f : children) {
                Map<String, Object> n = node(f);
                if (clean(path).isEmpty() && attached.containsKey(f.getName()))
                    n.put("Attribute", 3);
                contents.add(n);
            }
        }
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
        File f = file(user, path, true);
        if (f.exists())
            throw new Failure("ALREADY_EXISTS");
        if (!f.getParentFile().isDirectory() || !f.mkdir())
            throw new Failure("PATH_NOT_FOUND");
        return ok();
    }

    Map<String, Object> rename(String user, String path, String newName) throws Exception {
        File f = existing(user, path, true);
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
        File f = existing(user, path, true);
        if (f.equals(resolve(user, "")))
            throw new Failure("ACCESS_DENIED");
        try (var walk = Files.walk(f.toPath())) {
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
        return ok();
    }

    Map<String, Object> info(String user, String path) throws Exception {
        File f = existing(user, path, false);
        Map<String, Object> r = ok();
        r.put("FileExist", true);
        r.put("IsFolder", f.isDirectory());
        r.put("Size", f.isDirectory() ? 0 : f.length());
        r.put("LastModified", date(f.lastModified()));
        if (f.isFile())
            r.put("ETag", etag(f));
        return r;
    }

    File existing(String user, String path, boolean write) throws Exception {
        File f = file(user, path, write);
        if (!f.exists())
            throw new Failure("PATH_NOT_FOUND");
        return f;
    }

    // ---- change log of attached folders -----------------------------------------------------

    static final String SYNC = "43811DCD-8C5A-4EF9-B903-2EEA9CE88487";
    final java.util.concurrent.atomic.AtomicLong lastVersion = new java.util.concurrent.atomic.AtomicLong();

    /**
     * A file written into an attached folder's cloud copy, other than by that folder's own device,
     * gets a change-log entry for the device to fetch: SYNC/gsync_<name>/ChangeLog/<slot>/<entry>
     * holds "PUT<TAB><version><TAB>/<relative path>@<version>", and the version's content is kept at
     * SYNC/gsync_<name>/<relative path>@<version>. Slots are hours since 1970.
     */
    void changed(String user, String path, File f, String hostId) throws Exception {
        int i = path.indexOf('/');
        String record = i < 0 ? null : readTable(user, "attached").get(path.substring(0, i));
        if (record == null || (hostId != null && record.endsWith("\t" + hostId)))
            return;
        long version = lastVersion.updateAndGet(v -> Math.max(v + 1, System.currentTimeMillis()));
        String rel = path.substring(i);
        File base = resolve(user, SYNC + "/gsync_" + path.substring(0, i));
        File copy = new File(base, rel.substring(1) + "@" + version);
        copy.getParentFile().mkdirs();
        Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File entry = new File(base, "ChangeLog/" + (version / 3_600_000L) + "/" + version);
        entry.getParentFile().mkdirs();
        Files.writeString(entry.toPath(), "PUT\t" + version + "\t" + rel + "@" + version + "\n");
    }

    // ---- sharing ---------------------------------------------------------------------------

    static final String SHARED = "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8";

    /** A live grant: the owner's shared path, and whether the grantee may change it. */
    record Grant(String owner, String path, boolean write) {}

    /** Shares are lines "id<TAB>owner<TAB>path<TAB>name" in <data>/.stub/.shares. */
    String shareOf(String owner, String path) throws IOException {
        for (Map.Entry<String, String> e : readTable("", "shares").entrySet()) {
            String[] f = e.getValue().split("\t", -1);
            if (f[0].equals(owner) && f[1].equals(path))
                return e.getKey();
        }
        return null;
    }

    synchronized String addShare(String owner, String path, String name) throws Exception {
        if (path.isEmpty() || !resolve(owner, path).exists())
            throw new Failure("PATH_NOT_FOUND");
        String id = java.util.UUID.randomUUID().toString();
        Map<String, String> shares = readTable("", "shares");
        shares.put(id, owner + "\t" + path + "\t" + (name == null || name.isEmpty() ? new File(path).getName() : name));
        writeTable("", "shares", shares);
        return id;
    }

    /** Grants are lines "shareId|email<TAB>write<TAB>expiry millis" in <data>/.stub/.grants. */
    synchronized void grant(String owner, String shareId, String email, boolean write, long minutes) throws Exception {
        String share = readTable("", "shares").get(shareId);
        if (share == null || !share.startsWith(owner + "\t"))
            throw new Failure("SHARE_DOESNT_EXIST");
        if (email == null || email.isEmpty())
            throw new Failure("EMAIL_REQUIRED");
        Map<String, String> grants = readTable("", "grants");
        grants.put(shareId + "|" + email, write + "\t" + (System.currentTimeMillis() + minutes * 60_000L));
        writeTable("", "grants", grants);
    }

    /** The user's live grants by the name they show under the share group. */
    Map<String, Grant> grants(String user) throws IOException {
        Map<String, Grant> live = new LinkedHashMap<>();
        Map<String, String> shares = readTable("", "shares");
        for (Map.Entry<String, String> e : readTable("", "grants").entrySet()) {
            int bar = e.getKey().lastIndexOf('|');
            String[] g = e.getValue().split("\t");
            String share = shares.get(e.getKey().substring(0, bar));
            if (share == null || !e.getKey().substring(bar + 1).equals(user) || Long.parseLong(g[1]) < System.currentTimeMillis())
                continue;
            String[] f = share.split("\t", -1);
            String name = live.containsKey(f[2]) ? f[2] + " (" + f[0] + ")" : f[2];
            live.put(name, new Grant(f[0], f[1], Boolean.parseBoolean(g[0])));
        }
        return live;
    }

    /** The file of a cloud path: the user's own, or under the share group one shared with the user. */
    File file(String user, String path, boolean write) throws Exception {
        String p = clean(path);
        if (!p.equals(SHARED) && !p.startsWith(SHARED + "/"))
            return resolve(user, p);
        String rest = clean(p.substring(SHARED.length()));
        int i = rest.indexOf('/');
        Grant g = grants(user).get(i < 0 ? rest : rest.substring(0, i));
        if (g == null)
            throw new Failure("PATH_NOT_FOUND");
        if (write && (!g.write() || i < 0))
            throw new Failure("ACCESS_DENIED");
        File root = resolve(g.owner(), g.path()).getCanonicalFile();
        File f = i < 0 ? root : new File(root, rest.substring(i + 1)).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()))
            throw new Failure("ACCESS_DENIED");
        return f;
    }

    /** The web share page: a form for e-mail, days and full control that makes the same share and grant. */
    void sharePage(HttpExchange ex) throws IOException {
        String html;
        try {
            if (ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = query(URI.create("?" + new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
                String user = userOf(form.get("token"));
                String path = clean(form.get("location"));
                String id = shareOf(user, path);
                if (id == null)
                    id = addShare(user, path, null);
                if (form.getOrDefault("days", "").isEmpty())
                    throw new Failure("Expiration days is required");
                grant(user, id, form.get("email"), form.containsKey("full"), Long.parseLong(form.get("days")) * 1440);
                html = "<p>Shared " + esc(path) + " with " + esc(form.get("email")) + ".</p>";
            } else {
                Map<String, String> q = query(ex.getRequestURI());
                String token = ex.getRequestHeaders().getFirst("x-glad-token");
                userOf(token);
                html = "<form method=\"post\" action=\"/portal/AddSharePage.aspx\">"
                        + "<input type=\"hidden\" name=\"token\" value=\"" + esc(token) + "\">"
                        + "<input type=\"hidden\" name=\"location\" value=\"" + esc(q.get("location")) + "\">"
                        + "<p>Share " + esc(q.get("location")) + (Boolean.parseBoolean(q.get("folder")) ? " (folder)" : " (" + q.get("FileSize") + " bytes)") + "</p>"
                        + "<p>E-mail <input name=\"email\"></p><p>Days <input name=\"days\" value=\"7\"></p>"
                        + "<p><label><input type=\"checkbox\" name=\"full\"> Full control</label></p>"
                        + "<p><input type=\"submit\" value=\"Share\"></p></form>";
            }
        } catch (Failure f) {
            html = "<p>Failed: " + esc(f.getMessage()) + "</p>";
        } catch (Exception e) {
            html = "<p>Failed: " + esc(e.toString()) + "</p>";
        }
        send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- storage: upload, download, thumbnails ----------------------------------------------

    void storage(HttpExchange ex) throws IOException {
        try {
            String user = user(ex);
            String op = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI());
            if (op.endsWith("/proxiedupload.up") && ex.getRequestMethod().equals("PUT")) {
                String path = URLDecoder.decode(ex.getRequestHeaders().getFirst("x-glad-altpath"), StandardCharsets.UTF_8);
                File f = upload(user, path, ex.getRequestBody());
                changed(user, clean(path), f, ex.getRequestHeaders().getFirst("x-glad-hostid"));
                send(ex, 200, "text/plain", new byte[0]);
            } else if (op.endsWith("/download.dn")) {
                File f = existing(user, original(q.get("f")), false);
                if (!f.isFile())
                    throw new Failure("PATH_NOT_FOUND");
                send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (op.endsWith("/thumb.dn")) {
                send(ex, 200, "image/png", thumbnail(existing(user, original(q.get("f")), false), Integer.parseInt(q.get("w"))));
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
        File f = file(user, path, true);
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
