package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * The backend stand-in: a small working replacement of the app's server for tests and local runs.
 * It listens on a free localhost port (JDK HTTP server), keeps its state in memory, seeded from
 * stubs/seed.json, and speaks the client's protocol: POST /api/login, GET /api/changes (the change feed
 * since a version), POST /api/apply (one typed change, recorded in the feed) and POST /api/test/change
 * (a change made "elsewhere"). What one call changes, the next call returns.
 */
public class BackendStub {
  private static final String[] SEED_PATHS = {"stubs/seed.json", "../stubs/seed.json"};

  /** A call of an area of the app (files in this folder, registered in the constructor). */
  public static class Call {
    public final Integer user;
    public final String method;
    public final Map<String, String> query;
    public final String body;
    public int status = 200;

    Call(Integer user, String method, Map<String, String> query, String body) {
      this.user = user;
      this.method = method;
      this.query = query;
      this.body = body;
    }
  }

  /** Answers a path: a JSONObject is sent as JSON, a String as HTML. */
  public interface Route {
    Object answer(Call call) throws Exception;
  }

  /** Applies one typed change of /api/apply for the user; returns the error text, or null when done. */
  public interface Op {
    String apply(int user, JSONObject op) throws Exception;
  }

  final Map<String, Route> routes = new HashMap<>();
  final Map<String, Op> ops = new HashMap<>();

  private final HttpServer server;
  /** Elements by "type:id"; users also carry their private "email" and "password". */
  final Map<String, JSONObject> elements = new LinkedHashMap<>();
  /** Contact groups of each user. */
  private final Map<Integer, JSONArray> contactBooks = new HashMap<>();
  /** Key-value stores of each user: store (the sub-id the client sends, e.g. 37) -> key -> value. */
  private final Map<Integer, Map<Integer, Map<String, String>>> stores = new HashMap<>();
  /** Other records (posts, messages, marks, notifications, services) by kind. */
  final Map<String, JSONArray> records = new HashMap<>();
  /** The channels' posts (ChannelRoutes): ser = the channel's id, num = the post's number in it. */
  final List<JSONObject> posts = new ArrayList<>();
  /** The feed: {v, what, owner (0 = everybody), ...}. */
  private final List<JSONObject> feed = new ArrayList<>();
  private final Map<String, Integer> tokens = new HashMap<>();
  private int version;
  int nextGroupId = 1000;

  private BackendStub(JSONObject seed, int port) throws IOException, JSONException {
    load(seed);
    // the areas of the app: each registers its routes and ops (one line each)
    SettingsRoutes.register(this);
    ChannelRoutes.register(this);
    RegistrationRoutes.register(this);
    NoteRoutes.register(this);
    ServiceRoutes.register(this);
    WebRoutes.register(this);
    SearchRoutes.register(this);
    MarkRoutes.register(this);
    WebDavRoutes.register(this);
    MessageRoutes.register(this);
    ContactRoutes.register(this);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
  }

  /** Starts the stand-in on a free port, seeded from stubs/seed.json. */
  public static BackendStub start() throws IOException {
    return start(0);
  }

  public static BackendStub start(int port) throws IOException {
    for (String path : SEED_PATHS) {
      File f = new File(path);
      if (f.isFile()) {
        try {
          String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
          return new BackendStub(new JSONObject(text), port);
        } catch (JSONException e) {
          throw new IOException("bad " + path + ": " + e.getMessage());
        }
      }
    }
    throw new IOException("stubs/seed.json not found from " + new File(".").getAbsolutePath());
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + port();
  }

  public void stop() {
    server.stop(0);
    ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
  }

  /** Runs the stand-in until killed; the first argument, if any, is the port. */
  public static void main(String[] args) throws IOException {
    BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("BackendStub listening at " + stub.baseUrl());
  }

  // ---- state ----

  private void load(JSONObject seed) throws JSONException {
    JSONArray els = seed.getJSONArray("elements");
    for (int i = 0; i < els.length(); i++) {
      JSONObject e = els.getJSONObject(i);
      elements.put(key(e.getInt("type"), e.getInt("id")), e);
    }
    JSONObject books = seed.optJSONObject("contact_books");
    for (Iterator<String> it = books.keys(); it.hasNext(); ) {
      String uid = it.next();
      JSONArray groups = books.getJSONArray(uid);
      contactBooks.put(Integer.parseInt(uid), groups);
      for (int i = 0; i < groups.length(); i++)
        nextGroupId = Math.max(nextGroupId, groups.getJSONObject(i).getInt("id") + 1);
    }
    JSONObject st = seed.optJSONObject("stores");
    for (Iterator<String> it = st.keys(); it.hasNext(); ) {
      String uid = it.next();
      JSONObject byStore = st.getJSONObject(uid);
      for (Iterator<String> s = byStore.keys(); s.hasNext(); ) {
        String sid = s.next();
        JSONObject values = byStore.getJSONObject(sid);
        for (Iterator<String> k = values.keys(); k.hasNext(); ) {
          String key = k.next();
          store(Integer.parseInt(uid), Integer.parseInt(sid)).put(key, values.getString(key));
        }
      }
    }
    JSONObject rec = seed.optJSONObject("records");
    for (Iterator<String> it = rec.keys(); it.hasNext(); ) {
      String kind = it.next();
      records.put(kind, rec.getJSONArray(kind));
    }
    version = 1;
  }

  static String key(int type, int id) {
    return type + ":" + id;
  }

  Map<String, String> store(int user, int storeId) {
    return stores.computeIfAbsent(user, u -> new HashMap<>()).computeIfAbsent(storeId, s -> new HashMap<>());
  }

  JSONArray groups(int user) {
    return contactBooks.computeIfAbsent(user, u -> new JSONArray());
  }

  private JSONObject findGroup(int user, int groupId) throws JSONException {
    JSONArray groups = groups(user);
    for (int i = 0; i < groups.length(); i++)
      if (groups.getJSONObject(i).getInt("id") == groupId)
        return groups.getJSONObject(i);
    return null;
  }

  private boolean inContacts(int viewer, int userId) throws JSONException {
    JSONArray groups = groups(viewer);
    for (int i = 0; i < groups.length(); i++)
      if (contains(groups.getJSONObject(i).getJSONArray("members"), userId))
        return true;
    return false;
  }

  private static boolean contains(JSONArray a, int v) throws JSONException {
    for (int i = 0; i < a.length(); i++)
      if (a.getInt(i) == v)
        return true;
    return false;
  }

  /** The element as the viewer gets it: no private fields, in_contacts as seen by the viewer; null if not visible. */
  JSONObject render(JSONObject e, int viewer) throws JSONException {
    int owner = e.optInt("owner", 0);
    if (owner != 0 && owner != viewer)
      return null;
    JSONObject out = new JSONObject(e.toString());
    out.remove("email");
    out.remove("password");
    out.remove("owner");
    out.remove("organization_id");
    out.remove("session");
    if (out.has("creator"))
      out.put("own", out.getInt("creator") == viewer).remove("creator");
    if (out.getInt("type") == 2)
      out.put("in_contacts", inContacts(viewer, out.getInt("id")));
    return out;
  }

  JSONObject record(String what, int owner) throws JSONException {
    JSONObject c = new JSONObject().put("v", ++version).put("what", what).put("owner", owner);
    feed.add(c);
    return c;
  }

  void recordElement(int type, int id, int owner) throws JSONException {
    record("element", owner).put("type", type).put("id", id);
  }

  void recordContactBook(int user, List<Integer> before) throws JSONException {
    record("contact_book", user);
    // users who entered or left the contact book change their in_contacts
    List<Integer> after = members(user);
    for (int uid : before)
      if (!after.contains(uid))
        recordElement(2, uid, user);
    for (int uid : after)
      if (!before.contains(uid))
        recordElement(2, uid, user);
  }

  List<Integer> members(int user) throws JSONException {
    List<Integer> all = new ArrayList<>();
    JSONArray groups = groups(user);
    for (int i = 0; i < groups.length(); i++) {
      JSONArray m = groups.getJSONObject(i).getJSONArray("members");
      for (int j = 0; j < m.length(); j++)
        if (!all.contains(m.getInt(j)))
          all.add(m.getInt(j));
    }
    return all;
  }

  private JSONObject contactBook(int user) throws JSONException {
    return new JSONObject().put("groups", new JSONArray(groups(user).toString()));
  }

  // ---- protocol ----

  private synchronized JSONObject login(JSONObject req) throws JSONException {
    String email = req.optString("email", "");
    String password = req.optString("password", "");
    for (JSONObject e : elements.values()) {
      if (e.getInt("type") != 2 || !email.equalsIgnoreCase(e.optString("email")))
        continue;
      if (!password.isEmpty() && !password.equals(e.optString("password")))
        break;
      String token = UUID.randomUUID().toString();
      tokens.put(token, e.getInt("id"));
      return new JSONObject().put("token", token).put("user_id", e.getInt("id"))
          .put("time", System.currentTimeMillis() / 1000).put("registered", true)
          .put("organization_id", e.optInt("organization_id", 0))
          .put("session", e.optJSONObject("session") != null ? e.getJSONObject("session") : new JSONObject());
    }
    return null;
  }

  private synchronized JSONObject changes(int viewer, int since) throws JSONException {
    JSONArray out = new JSONArray();
    if (since <= 0) {
      for (JSONObject e : elements.values()) {
        JSONObject r = render(e, viewer);
        if (r != null)
          out.put(new JSONObject().put("v", version).put("what", "element").put("data", r));
      }
      out.put(new JSONObject().put("v", version).put("what", "contact_book").put("data", contactBook(viewer)));
      for (Map.Entry<Integer, Map<String, String>> s : stores.getOrDefault(viewer, new HashMap<>()).entrySet())
        for (Map.Entry<String, String> kv : s.getValue().entrySet())
          out.put(new JSONObject().put("v", version).put("what", "store").put("store", s.getKey())
              .put("key", kv.getKey()).put("value", kv.getValue()));
      for (Map.Entry<String, JSONArray> kind : records.entrySet())
        for (int i = 0; i < kind.getValue().length(); i++) {
          JSONObject r = kind.getValue().getJSONObject(i);
          int owner = r.optInt("owner", 0);
          if (owner == 0 || owner == viewer)
            out.put(new JSONObject().put("v", version).put("what", kind.getKey()).put("data", r));
        }
      return new JSONObject().put("version", version).put("changes", out);
    }
    for (JSONObject c : feed) {
      int owner = c.getInt("owner");
      if (c.getInt("v") <= since || (owner != 0 && owner != viewer))
        continue;
      JSONObject o = new JSONObject(c.toString());
      o.remove("owner");
      String what = c.getString("what");
      if (what.equals("element")) {
        JSONObject e = elements.get(key(c.getInt("type"), c.getInt("id")));
        JSONObject r = e == null ? null : render(e, viewer);
        if (r == null)
          continue;
        o.remove("type");
        o.remove("id");
        o.put("data", r);
      } else if (what.equals("contact_book")) {
        // every contact_book entry carries the current book: only the last one is sent
        for (int i = out.length() - 1; i >= 0; i--)
          if (out.getJSONObject(i).getString("what").equals("contact_book"))
            out.remove(i);
        o.put("data", contactBook(viewer));
      }
      out.put(o);
    }
    return new JSONObject().put("version", version).put("changes", out);
  }

  /** Applies one typed change of the user: {"code":0|1,"error","version"}. */
  private synchronized JSONObject apply(int user, JSONObject op) throws JSONException {
    String error = change(user, op);
    return new JSONObject().put("code", error == null ? 0 : 1).put("error", error == null ? "" : error)
        .put("version", version);
  }

  /** Returns the error text, or null when the change was applied and recorded. */
  private String change(int user, JSONObject op) throws JSONException {
    String name = op.optString("op");
    if (ops.containsKey(name)) {
      try {
        return ops.get(name).apply(user, op);
      } catch (JSONException e) {
        throw e;
      } catch (Exception e) {
        return e.toString();
      }
    }
    List<Integer> before = members(user);
    if (name.equals("set_store_value")) {
      int storeId = op.getInt("store");
      String k = op.getString("key");
      String v = op.optString("value", "");
      store(user, storeId).put(k, v);
      record("store", user).put("store", storeId).put("key", k).put("value", v);
      return null;
    }
    if (!name.matches("add_to_group|remove_from_group|delete_group|move_group"))
      return "unknown op " + name;
    JSONArray groups = groups(user);
    if (name.equals("add_to_group")) {
      int uid = op.getInt("user");
      JSONObject g = op.has("group") ? findGroup(user, op.getInt("group")) : null;
      if (g == null && !op.optString("name").isEmpty()) {
        g = new JSONObject().put("id", nextGroupId++).put("group_type", 0).put("name", op.getString("name"))
            .put("order", groups.length()).put("linked", JSONObject.NULL).put("members", new JSONArray());
        groups.put(g);
      }
      if (g == null)
        return "group not found";
      if (elements.get(key(2, uid)) == null)
        return "user not found";
      if (!contains(g.getJSONArray("members"), uid))
        g.getJSONArray("members").put(uid);
    } else {
      JSONObject g = findGroup(user, op.optInt("group", Integer.MIN_VALUE));
      if (g == null)
        return "group not found";
      int index = indexOf(groups, g);
      if (name.equals("remove_from_group")) {
        JSONArray m = g.getJSONArray("members");
        int at = -1;
        for (int i = 0; i < m.length(); i++)
          if (m.getInt(i) == op.getInt("user"))
            at = i;
        if (at < 0)
          return "user not in group";
        m.remove(at);
      } else if (name.equals("delete_group")) {
        groups.remove(index);
      } else if (name.equals("move_group")) {
        boolean up = op.optBoolean("up");
        boolean toEdge = op.optBoolean("to_edge");
        int to = toEdge ? (up ? 0 : groups.length() - 1) : (up ? index - 1 : index + 1);
        if (to < 0 || to >= groups.length())
          return "cannot move group";
        groups.remove(index);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < groups.length(); i++)
          list.add(groups.get(i));
        list.add(to, g);
        groups = new JSONArray(list);
        contactBooks.put(user, groups);
      }
      for (int i = 0; i < groups.length(); i++)
        groups.getJSONObject(i).put("order", i);
    }
    recordContactBook(user, before);
    return null;
  }

  private static int indexOf(JSONArray a, JSONObject o) throws JSONException {
    for (int i = 0; i < a.length(); i++)
      if (a.get(i) == o)
        return i;
    return -1;
  }

  /**
   * A change made elsewhere: an element (merged into the stored one), a removal, a contact book, a store
   * value or a record of another kind; {"user":id} names the owner of private data.
   */
  private synchronized int testChange(JSONObject c) throws JSONException {
    String what = c.getString("what");
    int owner = c.optInt("user", 0);
    switch (what) {
      case "element": {
        JSONObject data = c.getJSONObject("data");
        String k = key(data.getInt("type"), data.getInt("id"));
        JSONObject e = elements.computeIfAbsent(k, x -> new JSONObject());
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
          String f = it.next();
          e.put(f, data.get(f));
        }
        recordElement(e.getInt("type"), e.getInt("id"), e.optInt("owner", 0));
        break;
      }
      case "removed":
        elements.remove(key(c.getInt("type"), c.getInt("id")));
        record("removed", owner).put("type", c.getInt("type")).put("id", c.getInt("id"));
        break;
      case "contact_book": {
        List<Integer> before = members(owner);
        contactBooks.put(owner, c.getJSONObject("data").getJSONArray("groups"));
        recordContactBook(owner, before);
        break;
      }
      case "store":
        store(owner, c.getInt("store")).put(c.getString("key"), c.optString("value", ""));
        record("store", owner).put("store", c.getInt("store")).put("key", c.getString("key"))
            .put("value", c.optString("value", ""));
        break;
      default: {
        JSONObject data = c.getJSONObject("data");
        records.computeIfAbsent(what, x -> new JSONArray()).put(data);
        record(what, data.optInt("owner", owner)).put("data", data);
      }
    }
    return version;
  }

  // ---- HTTP ----

  private void handle(HttpExchange ex) throws IOException {
    int[] status = {200};
    String text;
    String type = "application/json";
    try {
      Object answer = answer(ex, status);
      text = answer.toString();
      if (answer instanceof String)
        type = "text/html";
    } catch (Exception e) {
      status[0] = 400;
      text = "{\"error\":" + JSONObject.quote("bad request: " + e) + "}";
    }
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    ex.sendResponseHeaders(status[0], bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Object answer(HttpExchange ex, int[] status) throws Exception {
    String path = ex.getRequestURI().getPath();
    Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
    boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
    String body = post ? read(ex.getRequestBody()) : "";
    Integer user;
    synchronized (this) {
      user = tokens.get(query.getOrDefault("token", ""));
    }
    Route route = routes.get(path);
    if (route != null) {
      Call call = new Call(user, ex.getRequestMethod(), query, body);
      Object answer;
      synchronized (this) {
        answer = route.answer(call);
      }
      status[0] = call.status;
      return answer;
    }
    if (post && path.equals("/api/login")) {
      JSONObject answer = login(new JSONObject(body));
      if (answer != null)
        return answer;
      status[0] = 403;
      return new JSONObject().put("error", "unknown e-mail or wrong password");
    }
    if (post && path.equals("/api/test/change")) {
      return new JSONObject().put("code", 0).put("version", testChange(new JSONObject(body)));
    }
    if (!path.equals("/api/changes") && !path.equals("/api/apply")) {
      status[0] = 404;
      return new JSONObject().put("error", "no such call: " + ex.getRequestMethod() + " " + path);
    }
    if (user == null) {
      status[0] = 403;
      return new JSONObject().put("error", "not logged in");
    }
    if (path.equals("/api/changes"))
      return changes(user, Integer.parseInt(query.getOrDefault("since", "0")));
    if (!post) {
      status[0] = 405;
      return new JSONObject().put("error", "POST expected");
    }
    return apply(user, new JSONObject(body));
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) > 0; )
      buf.write(b, 0, n);
    return buf.toString("UTF-8");
  }

  private static Map<String, String> parseQuery(String raw) throws IOException {
    Map<String, String> map = new HashMap<>();
    if (raw == null)
      return map;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return map;
  }
}
