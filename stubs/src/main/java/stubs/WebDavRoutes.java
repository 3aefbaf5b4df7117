package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * The WebDAV area of the stand-in: a minimal WebDAV server (JDK HTTP server, its own free localhost
 * port) over a temporary folder seeded from the "webdav_file" records of seed.json. It answers PROPFIND
 * (depth 0/1), GET, PUT, DELETE, MKCOL, COPY and MOVE under /dav/, and 401 to a request without the
 * Basic credentials of the "webdav_account" record. GET /api/test/webdav on the stand-in tells its root.
 */
public class WebDavRoutes {
  private static final Map<BackendStub, WebDavRoutes> SERVERS = new IdentityHashMap<>();

  private final HttpServer server;
  private final Path root;
  private final String auth;

  private WebDavRoutes(Path root, String login, String password) throws IOException {
    this.root = root;
    this.auth = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/dav", this::handle);
    server.setExecutor(Executors.newFixedThreadPool(2, r -> {
      Thread t = new Thread(r, "webdav-stub");
      t.setDaemon(true);
      return t;
    }));
    server.start();
  }

  static void register(BackendStub s) throws IOException, org.json.JSONException {
    JSONArray acc = s.records.remove("webdav_account");
    JSONObject a = acc == null ? new JSONObject() : acc.getJSONObject(0);
    Path dir = Files.createTempDirectory("webdav-stub");
    dir.toFile().deleteOnExit();
    JSONArray files = s.records.remove("webdav_file");
    for (int i = 0; files != null && i < files.length(); i++) {
      JSONObject f = files.getJSONObject(i);
      Path p = dir.resolve(f.getString("path"));
      Files.createDirectories(f.has("text") ? p.getParent() : p);
      if (f.has("text"))
        Files.write(p, f.getString("text").getBytes(StandardCharsets.UTF_8));
    }
    WebDavRoutes w = new WebDavRoutes(dir, a.optString("login", "webdav"), a.optString("password", "secret"));
    synchronized (SERVERS) {
      SERVERS.put(s, w);
    }
    s.routes.put("/api/test/webdav", call -> new JSONObject().put("root", w.rootUrl()));
  }

  /** The WebDAV root URL of the stand-in {@code s}. */
  public static String rootUrl(BackendStub s) {
    synchronized (SERVERS) {
      return SERVERS.get(s).rootUrl();
    }
  }

  /** Stops the WebDAV server of {@code s}. */
  public static void stop(BackendStub s) {
    WebDavRoutes w;
    synchronized (SERVERS) {
      w = SERVERS.remove(s);
    }
    if (w != null)
      w.server.stop(0);
  }

  String rootUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/dav";
  }

  private Path fileOf(String rawPath) throws IOException {
    String p = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8").substring("/dav".length());
    Path f = root.resolve(p.replaceAll("^/+", "")).normalize();
    if (!f.startsWith(root))
      throw new IOException("outside the root: " + p);
    return f;
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    int status;
    byte[] body = new byte[0];
    String type = "text/plain; charset=utf-8";
    try {
      if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"webdav\"");
        status = 401;
      } else {
        Path f = fileOf(ex.getRequestURI().getRawPath());
        switch (ex.getRequestMethod()) {
          case "PROPFIND":
            if (!Files.exists(f)) {
              status = 404;
              break;
            }
            // Any Depth other than "0", including a missing header or "infinity", lists only one
            // level here, while WebDAV takes a missing Depth on PROPFIND as infinity; the request
            // body naming the wanted properties is never read, so every PROPFIND gets the same
            // fixed set of properties.
            body = propfind(f, !"0".equals(ex.getRequestHeaders().getFirst("Depth"))).getBytes(StandardCharsets.UTF_8);
            type = "application/xml; charset=utf-8";
            status = 207;
            break;
          case "GET":
            if (!Files.isRegularFile(f)) {
              status = 404;
              break;
            }
            body = Files.readAllBytes(f);
            type = "application/octet-stream";
            status = 200;
            break;
          case "PUT":
            if (!Files.isDirectory(f.getParent())) {
              status = 409;
              break;
            }
            status = Files.exists(f) ? 204 : 201;
            try (InputStream in = ex.getRequestBody()) {
              Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
            break;
          case "MKCOL":
            // The MKCOL request body is never read, so a body is ignored here, where WebDAV
            // answers 415 to a MKCOL body it does not understand.
            status = Files.exists(f) ? 405 : !Files.isDirectory(f.getParent()) ? 409 : 201;
            if (status == 201)
              Files.createDirectory(f);
            break;
          case "DELETE":
            status = Files.exists(f) ? 204 : 404;
            if (status == 204)
              delete(f);
            break;
          case "COPY":
          case "MOVE":
            status = copyOrMove(ex, f, ex.getRequestMethod().equals("MOVE"));
            break;
          // OPTIONS, PROPPATCH, LOCK, UNLOCK and any other method not handled above get 405 here,
          // whereas a WebDAV server supports OPTIONS and PROPPATCH.
          default:
            status = 405;
        }
      }
    } catch (Exception e) {
      status = 500;
      body = e.toString().getBytes(StandardCharsets.UTF_8);
    }
    if (status == 404 && body.length == 0)
      body = "not found".getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private int copyOrMove(HttpExchange ex, Path from, boolean move) throws IOException {
    String dest = ex.getRequestHeaders().getFirst("Destination");
    if (dest == null || !Files.exists(from))
      return dest == null ? 400 : 404;
    Path to = fileOf(URI.create(dest).getRawPath());
    boolean overwrite = !"F".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Overwrite"));
    boolean existed = Files.exists(to);
    if (existed && !overwrite)
      return 412;
    if (!Files.isDirectory(to.getParent()) || to.startsWith(from))
      return 409;
    if (existed)
      delete(to);
    if (move) {
      Files.move(from, to);
    } else {
      // The Depth header is ignored, so COPY always copies the whole tree, while WebDAV lets Depth
      // 0 copy a collection without its members.
      try (Stream<Path> all = Files.walk(from)) {
        for (Path p : (Iterable<Path>) all::iterator)
          Files.copy(p, to.resolve(from.relativize(p).toString()));
      }
    }
    return existed ? 204 : 201;
  }

  private static void delete(Path f) throws IOException {
    try (Stream<Path> all = Files.walk(f)) {
      for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator)
        Files.delete(p);
    }
  }

  private String propfind(Path f, boolean children) throws IOException {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
    entry(sb, f);
    if (children && Files.isDirectory(f)) {
      File[] list = f.toFile().listFiles();
      for (int i = 0; list != null && i < list.length; i++)
        entry(sb, list[i].toPath());
    }
    return sb.append("</D:multistatus>\n").toString();
  }

  private void entry(StringBuilder sb, Path f) throws IOException {
    boolean dir = Files.isDirectory(f);
    StringBuilder href = new StringBuilder("/dav");
    for (Path seg : root.relativize(f))
      if (seg.toString().length() > 0)
        href.append('/').append(URLEncoder.encode(seg.toString(), "UTF-8").replace("+", "%20"));
    if (dir)
      href.append('/');
    SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    String name = f.equals(root) ? "" : f.getFileName().toString();
    sb.append("<D:response><D:href>").append(href).append("</D:href><D:propstat><D:prop>")
        .append("<D:displayname>").append(name.replace("&", "&amp;").replace("<", "&lt;")).append("</D:displayname>")
        .append("<D:resourcetype>").append(dir ? "<D:collection/>" : "").append("</D:resourcetype>")
        .append(dir ? "" : "<D:getcontentlength>" + Files.size(f) + "</D:getcontentlength>")
        .append("<D:getlastmodified>").append(fmt.format(new Date(Files.getLastModifiedTime(f).toMillis())))
        .append("</D:getlastmodified></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
  }
}
