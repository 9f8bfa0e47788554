/*
 * Stand-in for the media library server and for the access-key lookup service.
 *
 * The app talks to a media library server that answers "MCWS/v1/<function>?..." over HTTP with
 * XML, and looks up a server's address by its six-letter access key at
 * http://lookup-service.example/libraryserver/lookup?id=KEY. Neither exists here, so this class
 * does the real work on a small library of its own (stubs/library.txt): browsing, searching,
 * MPL lists, two playback zones with their own playlists, ratings, played counts, and media
 * bytes made from the library's fields (a WAV tone for audio and video, a PNG for images and
 * thumbnails). It was written only from what the app sends and reads.
 *
 * The lookup request reaches this same server when the app's JVM uses it as HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=<port>); it answers with 127.0.0.1 and its own
 * port only, never a local IP list or MAC addresses. The server binds to loopback only.
 *
 * Run:   java stubs/server/stub/LibraryServer.java [--port 52200] [--key ABCDEF]
 *            [--version 19.0.112] [--name "Stand-in Server"] [--user U --password P]
 *            [--library stubs/library.txt]
 * Tests: LibraryServer s = new LibraryServer("--port", "0").start(); ... s.stop();
 * One line per served request is printed to stdout: METHOD path?query STATUS.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class LibraryServer {
    public static final String PROGRAM_NAME = "QuavaVex Media Center";
    static final String MPL_TYPE = "application/x-mediajukebox-mpl";
    static final String XML_TYPE = "text/xml; charset=utf-8";

    // ---- options
    private int port = 52200;
    private String accessKey = "ABCDEF";
    private String version = "19.0.112";
    private String friendlyName = "Stand-in Server";
    private String user = null, password = null;
    private Path libraryPath = Path.of("stubs", "library.txt");

    // ---- state (guarded by "this")
    /** Library files in file order. */
    public final List<MediaItem> files = new ArrayList<>();
    private final Map<Integer, MediaItem> byKey = new HashMap<>();
    private final List<String> columns = new ArrayList<>();
    private final Map<Integer, Node> nodes = new LinkedHashMap<>();
    /** The two zones; the first is the current zone (Zone=-1 or no Zone). */
    public final List<Zone> zones = new ArrayList<>();
    /** Every served request as raw path?query (as sent, still URL-encoded), in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> tokens = new HashSet<>();
    private final Random random = new Random(1);
    private final Map<String, byte[]> pngCache = new HashMap<>();
    private HttpServer server;
    private ExecutorService pool;

    public LibraryServer(String... args) {
        for (int i = 0; i < args.length; i++) {
            String opt = args[i];
            if (i + 1 >= args.length) throw new IllegalArgumentException("Missing value for " + opt);
            String v = args[++i];
            switch (opt) {
                case "--port": port = Integer.parseInt(v); break;
                case "--key": accessKey = v; break;
                case "--version": version = v; break;
                case "--name": friendlyName = v; break;
                case "--user": user = v; break;
                case "--password": password = v; break;
                case "--library": libraryPath = Path.of(v); break;
                default: throw new IllegalArgumentException("Unknown option " + opt);
            }
        }
        if (port == 52199) throw new IllegalArgumentException("Port 52199 belongs to the app's CacheStreamer");
        if (!accessKey.matches("[A-Za-z]{6}")) throw new IllegalArgumentException("Access key must be six letters");
        if (user != null && password == null) password = "";
        loadLibrary();
        zones.add(new Zone(10, "Living Room", 0.5));
        zones.add(new Zone(11, "Kitchen", 0.8));
    }

    public static void main(String[] args) throws Exception {
        LibraryServer s = new LibraryServer(args).start();
        System.err.println("Stand-in library server \"" + s.friendlyName + "\" on http://127.0.0.1:" + s.getPort()
                + "/ key " + s.accessKey + " version " + s.version + (s.user != null ? " user " + s.user : "")
                + ", " + s.files.size() + " files from " + s.libraryPath);
        Thread.currentThread().join();
    }

    public synchronized LibraryServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "library-server"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    // ---- small API for tests
    public int getPort() { return server != null ? server.getAddress().getPort() : port; }
    public String getAccessKey() { return accessKey; }
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }
    public List<String> requestLog() { synchronized (requests) { return new ArrayList<>(requests); } }
    public synchronized Zone zone(int id) { for (Zone z : zones) if (z.id == id) return z; return null; }
    public Zone currentZone() { return zones.get(0); }
    public synchronized MediaItem file(int key) { return byKey.get(key); }
    public synchronized int rating(int key) { return byKey.get(key).rating; }
    public synchronized int playedCount(int key) { return byKey.get(key).playedCount; }
    /** Browse node ID of the first node with this name ("Audio", "Tidewater", ...), or null. */
    public synchronized Integer nodeId(String name) {
        for (Node n : nodes.values()) if (n.name.equalsIgnoreCase(name)) return n.id;
        return null;
    }

    // =========================================================================================
    // Library
    // =========================================================================================

    /** One library file. Field values come from the library columns; rating and plays change. */
    public final class MediaItem {
        public final int key;
        final Map<String, String> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public int rating;
        public int playedCount;

        MediaItem(int key) { this.key = key; }

        public String mediaType() { return fields.getOrDefault("Media Type", ""); }
        public String name() { return fields.getOrDefault("Name", ""); }
        double durationSeconds() {
            try { return Double.parseDouble(fields.getOrDefault("Duration", "").replace(',', '.')); }
            catch (NumberFormatException e) { return 0; }
        }
        public long durationMS() { return Math.round(durationSeconds() * 1000); }

        String filename() {
            String type = mediaType();
            String dir = type.equals("Image") ? "Images" : type.equals("Video") ? "Video" : "Music";
            String artist = fields.getOrDefault("Artist", "");
            return "/library/" + dir + "/" + (artist.isEmpty() ? "" : artist + "/") + fields.getOrDefault("Album", "")
                    + "/" + name() + (type.equals("Image") ? ".png" : ".wav");
        }

        /** Value of a field by name (case-insensitive), or null for a field this library lacks. */
        public String get(String field) {
            switch (field.toLowerCase(Locale.ROOT)) {
                case "key": return Integer.toString(key);
                case "rating": return Integer.toString(rating);
                case "number plays": return Integer.toString(playedCount);
                case "filename": return filename();
                case "image file":
                    return mediaType().equals("Image") ? filename()
                            : filename().substring(0, filename().lastIndexOf('/') + 1) + "Folder.png";
                case "gizmo display name": return name();
                case "duration": {
                    String d = fields.getOrDefault("Duration", "");
                    return d.isEmpty() ? "" : BigDecimal.valueOf(durationSeconds()).stripTrailingZeros().toPlainString();
                }
                default: return fields.get(field);
            }
        }

        /** Values of a field; Keywords hold several, separated by ";". */
        List<String> values(String field) {
            String v = get(field);
            if (v == null || v.isEmpty()) return List.of();
            if (!field.equalsIgnoreCase("Keywords")) return List.of(v);
            List<String> out = new ArrayList<>();
            for (String s : v.split(";")) if (!s.isBlank()) out.add(s.trim());
            return out;
        }
    }

    /** A browse node: Audio / artist / album, Video or Images. */
    static final class Node {
        final int id; final String name; final Node parent;
        final List<Node> children = new ArrayList<>();
        final List<MediaItem> files = new ArrayList<>();
        Node(int id, String name, Node parent) { this.id = id; this.name = name; this.parent = parent; if (parent != null) parent.children.add(this); }
        List<MediaItem> allFiles(List<MediaItem> libraryOrder) {
            Set<MediaItem> under = new HashSet<>();
            collect(this, under);
            List<MediaItem> out = new ArrayList<>();
            for (MediaItem f : libraryOrder) if (under.contains(f)) out.add(f);
            return out;
        }
        private static void collect(Node n, Set<MediaItem> out) { out.addAll(n.files); for (Node c : n.children) collect(c, out); }
    }

    private void loadLibrary() {
        List<String> lines;
        try { lines = Files.readAllLines(libraryPath, StandardCharsets.UTF_8); }
        catch (IOException e) { throw new UncheckedIOException("Cannot read library " + libraryPath.toAbsolutePath(), e); }
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (columns.isEmpty()) { for (String c : cells) columns.add(c.trim()); continue; }
            Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < columns.size(); i++) row.put(columns.get(i), i < cells.length ? cells[i].trim() : "");
            MediaItem f = new MediaItem(Integer.parseInt(row.get("Key")));
            if (byKey.put(f.key, f) != null) throw new IllegalArgumentException("Duplicate key " + f.key);
            f.fields.putAll(row);
            f.fields.remove("Key");
            f.fields.remove("Rating");
            String r = row.getOrDefault("Rating", "");
            f.rating = r.isEmpty() ? 0 : Integer.parseInt(r);
            files.add(f);
        }
        if (!columns.contains("Key") || !columns.contains("Name") || !columns.contains("Media Type"))
            throw new IllegalArgumentException("Library needs Key, Name and Media Type columns");
        // Root (-1) children: Audio 1, Video 2, Images 3; artists and albums from 10 up, sorted.
        Node root = new Node(-1, "Root", null);
        nodes.put(-1, root);
        Node audio = new Node(1, "Audio", root), video = new Node(2, "Video", root), images = new Node(3, "Images", root);
        for (Node n : List.of(audio, video, images)) nodes.put(n.id, n);
        TreeMap<String, TreeMap<String, List<MediaItem>>> artists = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (MediaItem f : files) {
            String type = f.mediaType();
            if (type.equals("Video")) video.files.add(f);
            else if (type.equals("Image")) images.files.add(f);
            else {
                String artist = f.fields.getOrDefault("Artist", ""), album = f.fields.getOrDefault("Album", "");
                artists.computeIfAbsent(artist.isEmpty() ? "Unknown Artist" : artist, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER))
                        .computeIfAbsent(album.isEmpty() ? "Unknown Album" : album, k -> new ArrayList<>()).add(f);
            }
        }
        int next = 10;
        for (var a : artists.entrySet()) {
            Node an = new Node(next++, a.getKey(), audio);
            nodes.put(an.id, an);
            for (var al : a.getValue().entrySet()) {
                Node aln = new Node(next++, al.getKey(), an);
                aln.files.addAll(al.getValue());
                nodes.put(aln.id, aln);
            }
        }
    }

    // =========================================================================================
    // Zones
    // =========================================================================================

    /** A playback zone: playlist of file keys, position, state (0 stop, 1 pause, 2 play), volume. */
    public final class Zone {
        public final int id;
        public final String name;
        final List<Integer> list = new ArrayList<>();
        int index = -1, state = 0, counter = 1;
        long posBase = 0, since = 0;
        double volume;

        Zone(int id, String name, double volume) { this.id = id; this.name = name; this.volume = volume; }

        public List<Integer> playlist() { synchronized (LibraryServer.this) { settle(); return new ArrayList<>(list); } }
        public int index() { synchronized (LibraryServer.this) { settle(); return index; } }
        public int state() { synchronized (LibraryServer.this) { settle(); return state; } }
        public double volume() { synchronized (LibraryServer.this) { return volume; } }
        public int changeCounter() { synchronized (LibraryServer.this) { return counter; } }
        public long positionMS() { synchronized (LibraryServer.this) { settle(); return position(); } }
        /** Key of the current file, or -1. */
        public int currentKey() { synchronized (LibraryServer.this) { settle(); MediaItem f = current(); return f == null ? -1 : f.key; } }

        MediaItem current() { return index >= 0 && index < list.size() ? byKey.get(list.get(index)) : null; }
        long rawPosition() { return state == 2 ? posBase + (now() - since) : posBase; }
        long position() {
            MediaItem f = current();
            if (f == null || f.durationMS() <= 0) return 0;
            return Math.max(0, Math.min(rawPosition(), f.durationMS()));
        }

        /** Moves on through the playlist as wall-clock time passes; stops (index 0) after the last file. */
        void settle() {
            long now = now();
            while (state == 2) {
                MediaItem f = current();
                if (f == null || f.durationMS() <= 0) return;
                long over = posBase + (now - since) - f.durationMS();
                if (over < 0) return;
                if (index + 1 < list.size()) { index++; posBase = 0; since = now - over; }
                else { index = 0; stopPlayback(); }
            }
        }

        void play(int i) { index = i; posBase = 0; since = now(); state = 2; }
        void pause() { if (state == 2) { posBase = rawPosition(); state = 1; } }
        void unpause() { if (state == 1) { since = now(); state = 2; } }
        void stopPlayback() { state = 0; posBase = 0; }
        void seek(long ms) { posBase = Math.max(0, ms); since = now(); }
        void changed() { counter++; }
    }

    static long now() { return System.nanoTime() / 1_000_000; }

    // =========================================================================================
    // HTTP
    // =========================================================================================

    static final class Reply {
        int status; String type; byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String raw = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
        Reply r;
        try {
            synchronized (this) { r = route(ex, uri.getPath(), parseQuery(uri.getRawQuery())); }
        } catch (RuntimeException e) {
            r = response(500, false, "Server error: " + e, List.of());
        }
        requests.add(raw);
        try {
            for (var h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", Integer.toString(r.body.length));
                ex.sendResponseHeaders(r.status, -1);
            } else {
                ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
            }
        } catch (IOException e) {
            // The client went away (e.g. a player that stopped reading); the request is still logged.
        } finally {
            ex.close();
            System.out.println(ex.getRequestMethod() + " " + raw + " " + r.status);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (rawQuery == null || rawQuery.isEmpty()) return q;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                q.put(k, v);
            }
        }
        return q;
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> q) {
        if (path.equals("/libraryserver/lookup")) return lookup(q.get("id"));
        String fn;
        if (path.startsWith("/MCWS/v1/")) fn = path.substring("/MCWS/v1/".length());
        else if (path.equalsIgnoreCase("/WebPlay/play_flash_simple.html")) fn = "WebPlay";
        else return response(404, false, "Not found: " + path, List.of());
        String f = fn.toLowerCase(Locale.ROOT);
        if (f.equals("alive")) return alive();
        if (f.equals("authenticate")) return authenticate(ex);
        if (!tokens.contains(q.getOrDefault("Token", ""))) return unauthorized("A valid Token is required");
        switch (f) {
            case "browse/children": return browseChildren(q);
            case "browse/files": {
                Node n = nodes.get(intParam(q, "ID", -1));
                if (n == null) return failure("Unknown node ID " + q.get("ID"));
                return filesAction(n.allFiles(files), q, n.name);
            }
            case "files/search": {
                String query = q.get("Query");
                if (query == null) return failure("Query is required");
                return filesAction(search(query), q, "Search: " + query);
            }
            case "library/values": return libraryValues(q);
            case "browse/image": return browseImage(ex, q);
            case "file/getimage": {
                MediaItem m = fileParam(q);
                if (m == null) return response(404, false, "Unknown file " + q.get("File"), List.of());
                int size = Map.of("small", 64, "medium", 128, "large", 256).getOrDefault(q.getOrDefault("ThumbnailSize", "").toLowerCase(Locale.ROOT), 256);
                return bytes(ex, png(m.key, intParam(q, "Width", size), intParam(q, "Height", size)), "image/png", q);
            }
            case "file/getfile": return getFile(ex, q);
            case "file/getfile.m3u8": return hls(q);
            case "file/setinfo": return setInfo(q);
            case "file/played": {
                MediaItem m = fileParam(q);
                if (m == null) return failure("Unknown file " + q.get("File"));
                m.playedCount++;
                return ok(new String[] {"NumberPlays", Integer.toString(m.playedCount)});
            }
            case "webplay": return webPlay(q);
            case "playback/zones": {
                List<String[]> items = new ArrayList<>();
                items.add(new String[] {"NumberZones", Integer.toString(zones.size())});
                items.add(new String[] {"CurrentZoneID", Integer.toString(zones.get(0).id)});
                items.add(new String[] {"CurrentZoneIndex", "0"});
                for (int i = 0; i < zones.size(); i++) {
                    items.add(new String[] {"ZoneName" + i, zones.get(i).name});
                    items.add(new String[] {"ZoneID" + i, Integer.toString(zones.get(i).id)});
                }
                return ok(items);
            }
            // Control/Key gets an OK reply and nothing else here: no key press reaches any zone
            // and no state changes, unlike a real library server, which acts on the key it is
            // sent.
            case "control/key": return ok();
            case "control/mcc": return mcc(q);
            default:
                if (f.startsWith("playback/")) return playback(f.substring("playback/".length()), q);
                return response(404, false, "Unknown function " + fn, List.of());
        }
    }

    // ---- XML answers

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') b.append(c);
            }
        }
        return b.toString();
    }

    /** Items are {name, value} or {name, value, search}. */
    static Reply response(int status, boolean ok, String information, List<String[]> items) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n<Response Status=\"")
                .append(ok ? "OK" : "Failure").append('"');
        if (information != null) b.append(" Information=\"").append(esc(information)).append('"');
        b.append(">\n");
        for (String[] it : items) {
            b.append("<Item Name=\"").append(esc(it[0])).append('"');
            if (it.length > 2) b.append(" Search=\"").append(esc(it[2])).append('"');
            b.append('>').append(esc(it[1])).append("</Item>\n");
        }
        b.append("</Response>\n");
        return new Reply(status, XML_TYPE, b.toString().getBytes(StandardCharsets.UTF_8));
    }
    static Reply ok(List<String[]> items) { return response(200, true, null, items); }
    static Reply ok(String[]... items) { return response(200, true, null, Arrays.asList(items)); }
    /** A refused call: HTTP 200 with Status="Failure", so the app sees a clean failure. */
    static Reply failure(String why) { return response(200, false, why, List.of()); }
    Reply unauthorized(String why) {
        Reply r = response(401, false, why, List.of());
        r.headers.put("WWW-Authenticate", "Basic realm=\"" + friendlyName + "\"");
        return r;
    }

    static Reply mpl(List<MediaItem> list, Map<String, String> q, List<String> defaultFields, String title) {
        List<String> fields = new ArrayList<>();
        if (q.containsKey("Fields")) { for (String s : q.get("Fields").split(",")) if (!s.isBlank()) fields.add(s.trim()); }
        else fields.addAll(defaultFields);
        boolean noLocal = "1".equals(q.get("NoLocalFilenames"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n<MPL Version=\"2.0\" Title=\"")
                .append(esc(title)).append("\">\n");
        for (MediaItem f : list) {
            b.append("<Item>\n<Field Name=\"Key\">").append(f.key).append("</Field>\n");
            for (String field : fields) {
                if (field.equalsIgnoreCase("Key")) continue;
                String v = f.get(field);
                if (v != null && noLocal && field.matches("(?i)Filename|Image File")) v = v.substring(v.lastIndexOf('/') + 1);
                if (v == null || v.isEmpty()) continue;
                b.append("<Field Name=\"").append(esc(field)).append("\">").append(esc(v)).append("</Field>\n");
            }
            b.append("</Item>\n");
        }
        b.append("</MPL>\n");
        return new Reply(200, MPL_TYPE, b.toString().getBytes(StandardCharsets.UTF_8));
    }
    List<String> allFields() {
        List<String> all = new ArrayList<>(columns);
        all.addAll(List.of("Filename", "Image File", "Number Plays"));
        return all;
    }

    static int intParam(Map<String, String> q, String name, int dflt) {
        String v = q.get(name);
        if (v == null || v.isBlank()) return dflt;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return dflt; }
    }
    MediaItem fileParam(Map<String, String> q) { return byKey.get(intParam(q, "File", Integer.MIN_VALUE)); }

    // ---- connection

    private Reply lookup(String id) {
        String body = accessKey.equals(id)
                ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response Status=\"OK\"><keyid>" + esc(accessKey) + "</keyid><ip>127.0.0.1</ip><port>"
                  + getPort() + "</port></Response>\n"
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response Status=\"Error\"><msg>Unknown access key</msg></Response>\n";
        return new Reply(200, XML_TYPE, body.getBytes(StandardCharsets.UTF_8));
    }

    private Reply alive() {
        return ok(List.of(new String[] {"ProgramName", PROGRAM_NAME}, new String[] {"ProgramVersion", version},
                new String[] {"FriendlyName", friendlyName}, new String[] {"AccessKey", accessKey}));
    }

    private Reply authenticate(HttpExchange ex) {
        if (user != null) {
            String h = ex.getRequestHeaders().getFirst("Authorization");
            String creds = null;
            if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
                // Standard Base64 ("+", "/"), as Basic authentication defines it.
                String b64 = h.substring(6).trim();
                while (b64.length() % 4 != 0) b64 += "=";
                try { creds = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8); }
                catch (IllegalArgumentException e) { creds = null; }
            }
            if (creds == null || !creds.equals(user + ":" + password)) return unauthorized("Authentication failed");
        }
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        tokens.add(token);
        return ok(List.of(new String[] {"Token", token}, new String[] {"ReadOnly", "0"}, new String[] {"PreLicensed", "0"}));
    }

    // ---- browsing and searching

    private Reply browseChildren(Map<String, String> q) {
        Node n = nodes.get(intParam(q, "ID", -1));
        if (n == null) return failure("Unknown node ID " + q.get("ID"));
        List<String[]> items = new ArrayList<>();
        for (Node c : n.children) items.add(new String[] {c.name, Integer.toString(c.id)});
        return ok(items);
    }

    private List<MediaItem> search(String query) {
        Matcher m = Pattern.compile("\\[([^\\]]+)\\]=\\[([^\\]]*)\\]|\\[([^\\]]+)\\]=(\"[^\"]*\"|\\S+)|(\"[^\"]*\"|\\S+)").matcher(query);
        List<Predicate<MediaItem>> terms = new ArrayList<>();
        while (m.find()) {
            if (m.group(1) != null) {
                String field = m.group(1), value = m.group(2);
                terms.add(f -> value.isEmpty() ? f.values(field).isEmpty() : f.values(field).stream().anyMatch(value::equalsIgnoreCase));
            } else if (m.group(3) != null) {
                String field = m.group(3), value = unquote(m.group(4)).toLowerCase(Locale.ROOT);
                terms.add(f -> f.values(field).stream().anyMatch(v -> v.toLowerCase(Locale.ROOT).contains(value)));
            } else {
                String word = unquote(m.group(5)).toLowerCase(Locale.ROOT);
                terms.add(f -> columns.stream().filter(c -> !c.matches("(?i)Key|Duration|Rating"))
                        .anyMatch(c -> f.get(c) != null && f.get(c).toLowerCase(Locale.ROOT).contains(word)));
            }
        }
        List<MediaItem> out = new ArrayList<>();
        for (MediaItem f : files) if (terms.stream().allMatch(t -> t.test(f))) out.add(f);
        return out;
    }
    static String unquote(String s) { return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s; }

    private Reply libraryValues(Map<String, String> q) {
        String fieldList = q.get("Field");
        if (fieldList == null || fieldList.isBlank()) return failure("Field is required");
        String filter = q.getOrDefault("Filter", "").toLowerCase(Locale.ROOT);
        int limit = intParam(q, "Limit", Integer.MAX_VALUE);
        List<String[]> items = new ArrayList<>();
        for (String field : fieldList.split(",")) {
            field = field.trim();
            if (field.isEmpty()) continue;
            TreeSet<String> values = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (MediaItem f : files) for (String v : f.values(field)) if (v.toLowerCase(Locale.ROOT).contains(filter)) values.add(v);
            int n = 0;
            for (String v : values) {
                if (n++ >= limit) break;
                items.add(new String[] {field, v, "[" + field + "]=[" + v + "]"});
            }
        }
        return ok(items);
    }

    /** Browse/Files and Files/Search: narrow/extend the list, then answer an MPL or play it. */
    private Reply filesAction(List<MediaItem> selection, Map<String, String> q, String title) {
        List<MediaItem> list = new ArrayList<>(selection);
        MediaItem active = q.containsKey("ActiveFile") ? byKey.get(intParam(q, "ActiveFile", Integer.MIN_VALUE)) : null;
        if (q.containsKey("ActiveFile") && active == null) return failure("Unknown ActiveFile " + q.get("ActiveFile"));
        if (active != null && "1".equals(q.get("ActiveFileOnly"))) list = new ArrayList<>(List.of(active));
        if ("1".equals(q.get("PlayDoctor"))) {
            // Play Doctor: the chosen files, then every other file sharing a genre and media type.
            Set<String> kinds = new HashSet<>();
            for (MediaItem f : list) if (!f.fields.getOrDefault("Genre", "").isEmpty()) kinds.add(f.fields.get("Genre").toLowerCase(Locale.ROOT) + "|" + f.mediaType());
            for (MediaItem f : files)
                if (!list.contains(f) && kinds.contains(f.fields.getOrDefault("Genre", "").toLowerCase(Locale.ROOT) + "|" + f.mediaType())) list.add(f);
        }
        if ("1".equals(q.get("Shuffle"))) {
            boolean first = active != null && list.remove(active);
            Collections.shuffle(list, random);
            if (first) list.add(0, active);
        }
        String action = q.getOrDefault("Action", "MPL");
        if (action.equalsIgnoreCase("MPL")) return mpl(list, q, allFields(), title);
        if (!action.equalsIgnoreCase("Play")) return failure("Unsupported Action " + action);
        Zone z = zoneParam(q);
        if (z == null) return failure("Unknown zone " + q.get("Zone"));
        if (list.isEmpty()) return failure("No files to play");
        z.settle();
        List<Integer> keys = new ArrayList<>();
        for (MediaItem f : list) keys.add(f.key);
        String mode = q.getOrDefault("PlayMode", "");
        if (mode.equalsIgnoreCase("Add")) {
            z.list.addAll(keys);
            if (z.index < 0) z.index = 0;
        } else if (mode.equalsIgnoreCase("NextToPlay")) {
            z.list.addAll(Math.max(0, z.index + 1), keys);
            if (z.index < 0) z.index = 0;
        } else {
            z.list.clear();
            z.list.addAll(keys);
            z.play(active != null && list.contains(active) ? list.indexOf(active) : 0);
        }
        z.changed();
        return ok(new String[] {"PlayingNowTracks", Integer.toString(z.list.size())});
    }

    // ---- media bytes

    /** A PNG in a colour derived from the seed (file key or node ID), with a lighter disc. */
    private byte[] png(int seed, int w, int h) {
        w = Math.max(1, Math.min(w, 2048));
        h = Math.max(1, Math.min(h, 2048));
        String cacheKey = seed + ":" + w + "x" + h;
        byte[] cached = pngCache.get(cacheKey);
        if (cached != null) return cached;
        int mix = seed * 0x9E3779B1;
        int r = 48 + ((mix >>> 24) & 0x9F), g = 48 + ((mix >>> 16) & 0x9F), b = 48 + ((mix >>> 8) & 0x9F);
        int bg = (r << 16) | (g << 8) | b, fg = ((r + 255) / 2 << 16) | ((g + 255) / 2 << 8) | ((b + 255) / 2);
        int[] px = new int[w * h];
        double rad = Math.min(w, h) / 3.0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                px[y * w + x] = Math.hypot(x - w / 2.0, y - h / 2.0) < rad ? fg : bg;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        if (pngCache.size() > 200) pngCache.clear();
        pngCache.put(cacheKey, out.toByteArray());
        return out.toByteArray();
    }

    /** WAV, 8 kHz mono 8-bit: a tone (pitch from the key) lasting the file's duration from startSec on. */
    static byte[] wav(int key, double seconds, double startSec) {
        int rate = 8000, from = (int) Math.round(Math.max(0, startSec) * rate);
        int total = (int) Math.round(Math.max(seconds, 0.1) * rate), n = Math.max(0, total - from);
        double freq = 220 * Math.pow(2, Math.floorMod(key, 24) / 12.0);
        byte[] b = new byte[44 + n];
        String hdr = "RIFF....WAVEfmt ";
        for (int i = 0; i < 16; i++) b[i] = (byte) hdr.charAt(i);
        le(b, 4, 36 + n, 4); le(b, 16, 16, 4); le(b, 20, 1, 2); le(b, 22, 1, 2);
        le(b, 24, rate, 4); le(b, 28, rate, 4); le(b, 32, 1, 2); le(b, 34, 8, 2);
        b[36] = 'd'; b[37] = 'a'; b[38] = 't'; b[39] = 'a'; le(b, 40, n, 4);
        for (int i = 0; i < n; i++) {
            int s = from + i;
            double fade = Math.min(1, Math.min(s, total - s) / 400.0);
            b[44 + i] = (byte) (128 + (int) Math.round(90 * fade * Math.sin(2 * Math.PI * freq * s / rate)));
        }
        return b;
    }
    static void le(byte[] b, int at, int v, int len) { for (int i = 0; i < len; i++) b[at + i] = (byte) (v >>> (8 * i)); }

    /** Bytes with Accept-Ranges; "Range: bytes=N-" (or N-M, -S) gives 206 with Content-Range. */
    private Reply bytes(HttpExchange ex, byte[] data, String type, Map<String, String> q) {
        Reply r = new Reply(200, q.getOrDefault("MimeType", type), data);
        r.headers.put("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.trim().startsWith("bytes=") || range.contains(",")) return r;
        String[] p = range.trim().substring(6).split("-", 2);
        long len = data.length, start, end;
        try {
            if (p[0].isBlank()) { start = Math.max(0, len - Long.parseLong(p[1].trim())); end = len - 1; }
            else { start = Long.parseLong(p[0].trim()); end = p.length < 2 || p[1].isBlank() ? len - 1 : Math.min(Long.parseLong(p[1].trim()), len - 1); }
        } catch (NumberFormatException e) { return r; }
        if (start >= len || start > end) {
            Reply bad = new Reply(416, null, new byte[0]);
            bad.headers.put("Content-Range", "bytes */" + len);
            return bad;
        }
        r.status = 206;
        r.body = Arrays.copyOfRange(data, (int) start, (int) end + 1);
        r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        return r;
    }

    private Reply getFile(HttpExchange ex, Map<String, String> q) {
        MediaItem m = fileParam(q);
        if (m == null) return response(404, false, "Unknown file " + q.get("File"), List.of());
        if (m.mediaType().equals("Image")) return bytes(ex, png(m.key, intParam(q, "Width", 640), intParam(q, "Height", 480)), "image/png", q);
        double start = 0;
        try { start = Double.parseDouble(q.getOrDefault("Start", "0")); } catch (NumberFormatException e) { start = 0; }
        return bytes(ex, wav(m.key, m.durationSeconds(), start), "audio/x-wav", q);
    }

    private Reply hls(Map<String, String> q) {
        MediaItem m = fileParam(q);
        if (m == null) return response(404, false, "Unknown file " + q.get("File"), List.of());
        double start = 0;
        try { start = Double.parseDouble(q.getOrDefault("Start", "0")); } catch (NumberFormatException e) { start = 0; }
        double seg = Math.max(0.1, m.durationSeconds() - start);
        String url = "/MCWS/v1/File/GetFile?File=" + m.key + (start > 0 ? "&Start=" + start : "") + "&Token=" + q.get("Token");
        String body = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (int) Math.ceil(seg) + "\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:" + seg + ",\n" + url + "\n#EXT-X-ENDLIST\n";
        return new Reply(200, "application/vnd.apple.mpegurl", body.getBytes(StandardCharsets.UTF_8));
    }

    private Reply browseImage(HttpExchange ex, Map<String, String> q) {
        int id = intParam(q, "ID", Integer.MIN_VALUE);
        if (!nodes.containsKey(id) && !(id < 0 && q.containsKey("Fallback"))) return response(404, false, "No image for " + q.get("ID"), List.of());
        int w = intParam(q, "Width", 0), h = intParam(q, "Height", 0);
        if (w <= 0) w = h > 0 ? h : 128;
        if (h <= 0) h = w;
        if ("1".equals(q.get("Square"))) w = h = Math.max(w, h);
        return bytes(ex, png(id, w, h), "image/png", q);
    }

    private Reply setInfo(Map<String, String> q) {
        MediaItem m = fileParam(q);
        String field = q.get("Field"), value = q.getOrDefault("Value", "");
        if (m == null) return failure("Unknown file " + q.get("File"));
        if (field == null) return failure("Field is required");
        if (field.equalsIgnoreCase("Rating")) {
            int r = intParam(q, "Value", -1);
            if (r < 0 || r > 5) return failure("Rating must be 0 to 5");
            m.rating = r;
        } else if (columns.stream().anyMatch(field::equalsIgnoreCase) && !field.matches("(?i)Key|Media Type|Duration")) {
            m.fields.put(field, value);
        } else return failure("Field cannot be set: " + field);
        return ok();
    }

    private Reply webPlay(Map<String, String> q) {
        MediaItem m = fileParam(q);
        if (m == null) return response(404, false, "Unknown file " + q.get("File"), List.of());
        String src = "/MCWS/v1/File/GetFile?File=" + m.key + "&amp;Token=" + esc(q.get("Token"));
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(m.name()) + "</title></head>\n<body><h1>" + esc(m.name())
                + "</h1>\n<p>" + esc(m.get("Album") == null ? "" : m.get("Album")) + "</p>\n<video controls autoplay src=\"" + src + "\"></video>\n</body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- playback

    Zone zoneParam(Map<String, String> q) {
        String v = q.get("Zone");
        if (v == null || v.isBlank() || v.trim().equals("-1")) return zones.get(0);
        try { return zone(Integer.parseInt(v.trim())); } catch (NumberFormatException e) { return null; }
    }

    static String time(long ms) { long s = ms / 1000; return (s / 60) + ":" + String.format("%02d", s % 60); }
    static String level(double v) { return BigDecimal.valueOf(v).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
    static String percent(double v) { return Math.round(v * 100) + "%"; }

    private Reply playback(String what, Map<String, String> q) {
        Zone z = zoneParam(q);
        if (z == null) return failure("Unknown zone " + q.get("Zone"));
        z.settle();
        switch (what) {
            case "info": return info(z);
            case "playlist": {
                List<MediaItem> list = new ArrayList<>();
                for (int k : z.list) list.add(byKey.get(k));
                return mpl(list, q, allFields(), "Playing Now: " + z.name);
            }
            case "playpause":
                if (z.state == 2) z.pause();
                else if (z.state == 1) z.unpause();
                else if (z.list.isEmpty()) return failure("Nothing to play");
                else z.play(Math.max(0, z.index));
                break;
            case "pause": {
                int s = intParam(q, "State", -1);
                if (s == 1 || (s == -1 && z.state == 2)) z.pause();
                else if (s == 0 || s == -1) z.unpause();
                break;
            }
            case "stop": z.stopPlayback(); break;
            case "next":
                if (z.list.isEmpty()) return failure("Nothing to play");
                if (z.index + 1 < z.list.size()) { int st = z.state; z.play(z.index + 1); if (st != 2) { z.state = st; } }
                else { z.index = 0; z.stopPlayback(); }
                break;
            case "previous":
                if (z.list.isEmpty()) return failure("Nothing to play");
                { int st = z.state; z.play(Math.max(0, z.index - 1)); if (st != 2) z.state = st; }
                break;
            case "playbyindex": {
                int i = intParam(q, "Index", -1);
                if (i < 0 || i >= z.list.size()) return failure("Index out of range: " + q.get("Index"));
                z.play(i);
                break;
            }
            case "position": {
                if (q.containsKey("Position")) {
                    if (z.current() == null) return failure("Nothing is playing");
                    long p = intParam(q, "Position", 0) + ("1".equals(q.get("Relative")) ? z.position() : 0);
                    z.seek(Math.min(p, z.current().durationMS()));
                    z.settle();
                }
                return ok(new String[] {"Position", Long.toString(z.position())});
            }
            case "volume": {
                if (q.containsKey("Level")) {
                    double v;
                    try { v = Double.parseDouble(q.get("Level")); } catch (NumberFormatException e) { return failure("Bad Level " + q.get("Level")); }
                    if ("1".equals(q.get("Relative"))) v += z.volume;
                    z.volume = Double.parseDouble(level(Math.max(0, Math.min(1, v))));
                }
                return ok(List.of(new String[] {"Level", level(z.volume)}, new String[] {"Display", percent(z.volume)}));
            }
            default: return response(404, false, "Unknown function Playback/" + what, List.of());
        }
        return ok(List.of(new String[] {"State", Integer.toString(z.state)}, new String[] {"PlayingNowPosition", Integer.toString(z.index)}));
    }

    private Reply info(Zone z) {
        MediaItem f = z.current();
        long pos = z.position(), dur = f == null ? 0 : f.durationMS();
        int next = z.index + 1 < z.list.size() ? z.list.get(z.index + 1) : -1;
        List<String[]> items = new ArrayList<>();
        String[][] base = {
            {"ZoneID", Integer.toString(z.id)}, {"ZoneName", z.name},
            {"State", Integer.toString(z.state)}, {"Status", z.state == 2 ? "Playing" : z.state == 1 ? "Paused" : "Stopped"},
            {"FileKey", Integer.toString(f == null ? -1 : f.key)}, {"NextFileKey", Integer.toString(next)},
            {"PositionMS", Long.toString(pos)}, {"DurationMS", Long.toString(dur)},
            {"ElapsedTimeDisplay", time(pos)}, {"RemainingTimeDisplay", "-" + time(Math.max(0, dur - pos))}, {"TotalTimeDisplay", time(dur)},
            {"PositionDisplay", time(pos) + " / " + time(dur)},
            {"PlayingNowPosition", Integer.toString(z.index)}, {"PlayingNowTracks", Integer.toString(z.list.size())},
            {"PlayingNowPositionDisplay", (z.index + 1) + " of " + z.list.size()},
            {"PlayingNowChangeCounter", Integer.toString(z.counter)},
            {"Volume", level(z.volume)}, {"VolumeDisplay", percent(z.volume)},
        };
        items.addAll(Arrays.asList(base));
        if (f != null) {
            items.add(new String[] {"ImageURL", "MCWS/v1/File/GetImage?File=" + f.key});
            for (String field : List.of("Name", "Artist", "Album", "Media Type"))
                items.add(new String[] {field.replace(" ", ""), f.get(field) == null ? "" : f.get(field)});
            items.add(new String[] {"Rating", Integer.toString(f.rating)});
        } else {
            items.add(new String[] {"Name", ""});
        }
        return ok(items);
    }

    private Reply mcc(Map<String, String> q) {
        int cmd = intParam(q, "Command", -1);
        if (cmd < 0) return failure("Command is required");
        Zone z = zoneParam(q);
        if (z == null) return failure("Unknown zone " + q.get("Zone"));
        // Only MCC command 10005 has any effect here; every other command number still gets an OK
        // reply and leaves the zone as it was, unlike a real server, which carries out the
        // commands it knows.
        if (cmd == 10005) {
            // Reshuffle: the current file moves to the top, the rest are shuffled.
            z.settle();
            Integer cur = z.current() == null ? null : z.list.remove(z.index);
            Collections.shuffle(z.list, random);
            if (cur != null) { z.list.add(0, cur); z.index = 0; }
            z.changed();
        }
        return ok();
    }
}
