/*
 * Stand-in for the game's server, which is not to be had: a small HTTP server on loopback that serves one
 * folder. Listings, hashes, sizes, queues and bytes come from the folder: files/ holds what goes to the
 * app's files folder, external/ what goes to its external files folder, manual/<id>.html the manual pages.
 * Only the version and the active data come from server.properties there ("version=", "active=", the
 * active data being base64 of the comma-joined commands that remote call 1026 gives back).
 * Start: java -cp target/classes gameserver.GameServer FOLDER [PORT]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

public class GameServer {
    private final File folder;
    private final HttpServer server;
    private final AtomicInteger nextEntryId = new AtomicInteger(1);
    /** The query of the last handlers/bumper request, with the code and session it carried. */
    public volatile Map<String, String> lastBumperQuery = new HashMap<>();

    public GameServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + server.folder + " at " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try {
            body = path.equals("/handlers/migrator") ? migrator(query)
                    : path.equals("/handlers/bumper") ? bumper(query)
                    : bytes(file(path.substring(1)));
        } catch (Exception e) {
            body = null;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private byte[] migrator(Map<String, String> query) throws Exception {
        switch (String.valueOf(query.get("action"))) {
            case "getVersion":
                return text("OK|" + folder.getName() + "|" + listing().size() + "|" + settings().getProperty("version", ""));
            case "getActiveData":
                String active = settings().getProperty("active");
                return active == null ? null : text("OK|" + active);
            case "getMigrateFilelist":
                return text(String.join("\n", listing()));
            case "download":
                String root = query.get("type").equals("3") ? "external/" : "files/";
                return bytes(file(root + query.get("path")));
            default:
                return null;
        }
    }

    private byte[] bumper(Map<String, String> query) throws Exception {
        lastBumperQuery = query;
        switch (String.valueOf(query.get("action"))) {
            case "figure":
                // The queue for the names that are files here: "id,name,place", a place being the name.
                List<String> entries = new ArrayList<>();
                for (String name : query.get("files").split("\\|")) {
                    if (!name.isEmpty() && file(name) != null) {
                        entries.add(nextEntryId.getAndIncrement() + "," + name + "," + name);
                    }
                }
                ByteArrayOutputStream deflated = new ByteArrayOutputStream();
                try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                    out.write(text(String.join("|", entries)));
                }
                return text(Base64.getEncoder().encodeToString(deflated.toByteArray()));
            case "call":
                return query.get("id").equals("1026") ? Base64.getDecoder().decode(query.get("arg")) : null;
            case "manual":
                return bytes(file("manual/" + Integer.parseInt(query.get("id")) + ".html"));
            case "check":
                File target = new File(folder, query.get("target"));
                return target.isDirectory() && target.getCanonicalPath().startsWith(folder.getPath())
                        ? text(String.valueOf(listing(target, "").size())) : null;
            default:
                return null;
        }
    }

    /** "type|path|md5|size" for files/ (type 1) and external/ (type 3). */
    private List<String> listing() throws Exception {
        List<String> lines = new ArrayList<>();
        for (String path : listing(new File(folder, "files"), "")) {
            lines.add(entry(1, "files/", path));
        }
        for (String path : listing(new File(folder, "external"), "")) {
            lines.add(entry(3, "external/", path));
        }
        return lines;
    }

    private String entry(int type, String root, String path) throws Exception {
        byte[] data = bytes(file(root + path));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            md5.append(String.format("%02x", b));
        }
        return type + "|" + path + "|" + md5 + "|" + data.length;
    }

    private static List<String> listing(File dir, String prefix) {
        List<String> paths = new ArrayList<>();
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                paths.addAll(listing(child, prefix + child.getName() + "/"));
            } else {
                paths.add(prefix + child.getName());
            }
        }
        return paths;
    }

    /** A file inside the folder, or null. */
    private File file(String relative) throws IOException {
        File file = new File(folder, relative).getCanonicalFile();
        return file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator) ? file : null;
    }

    private Properties settings() throws IOException {
        Properties settings = new Properties();
        File file = new File(folder, "server.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    private static byte[] bytes(File file) throws IOException {
        return file == null ? null : Files.readAllBytes(file.toPath());
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
