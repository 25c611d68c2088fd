// Stand-in for the Backendless cloud: the user, data and file services the app calls, served on
// loopback in the SDK's own AMF format (<url>/v1/binary) and over HTTP for files (<url>/v1/files/...).
package standin.backendless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import weborb.client.ioEngine.AMFSerializationSettings;
import weborb.message.Body;
import weborb.message.Header;
import weborb.message.Message;
import weborb.reader.AnonymousObject;
import weborb.reader.ArrayType;
import weborb.reader.NamedObject;
import weborb.types.IAdaptingType;
import weborb.types.TypedObject;
import weborb.util.io.Serializer;
import weborb.v3types.AckMessage;
import weborb.v3types.BodyHolder;
import weborb.v3types.ErrMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.Executors;

public class Server {
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Map<String, Object>> defaults = new HashMap<>();
    private final Map<String, String> relations = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /**
     * Uploaded files live only in this map, so they are lost when the server object goes away,
     * unlike files in Backendless file storage.
     */
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    /** Usernames whose password reset was asked for. */
    public final List<String> restoreRequests = new ArrayList<>();
    private final HttpServer http;

    static class Fault extends RuntimeException {
        Fault(String message) {
            super(message);
        }
    }

    /** Usage: Server <port or url> <schema file> [data file] */
    public static void main(String[] args) throws IOException {
        String port = args[0].replaceAll(".*:", "").replaceAll("\\D", "");
        start(Integer.parseInt(port), args[1], args.length > 2 ? args[2] : null);
        System.out.println("Backendless stand-in listening on http://localhost:" + port);
    }

    public static Server start(int port, String schemaFile, String dataFile) throws IOException {
        Thread t = Thread.currentThread();
        ClassLoader caller = t.getContextClassLoader();
        t.setContextClassLoader(Server.class.getClassLoader());
        try {
            return new Server(port, schemaFile, dataFile);
        } finally {
            t.setContextClassLoader(caller);
        }
    }

    private Server(int port, String schemaFile, String dataFile) throws IOException {
        for (Object[] line : read(schemaFile)) {
            String[] head = ((String) line[0]).split(" ");
            Map<String, Object> row = (Map<String, Object>) line[1];
            if (head.length > 1) row.forEach((k, v) -> relations.put(head[0] + "." + k, (String) v));
            else defaults.computeIfAbsent(head[0], k -> new LinkedHashMap<>()).putAll(row);
        }
        if (dataFile != null) for (Object[] line : read(dataFile)) insert((String) line[0], (Map<String, Object>) line[1]);
        weborb.config.ORBConfig.getORBConfig();
        weborb.util.log.Log.removeLogger("default");
        ClassLoader loader = getClass().getClassLoader();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backendless-stand-in");
            t.setDaemon(true);
            t.setContextClassLoader(loader);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private static List<Object[]> read(String file) throws IOException {
        List<Object[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file)))
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) lines.add(new Query(line).row());
        return lines;
    }

    private List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private synchronized Map<String, Object> insert(String table, Map<String, Object> values) {
        Map<String, Object> row = new LinkedHashMap<>(defaults.getOrDefault(table, Map.of()));
        relations.forEach((k, v) -> {
            if (k.startsWith(table + ".")) row.put(k.substring(table.length() + 1), new ArrayList<String>());
        });
        values.forEach((k, v) -> put(table, row, k, v));
        if (row.get("objectId") == null) row.put("objectId", UUID.randomUUID().toString().toUpperCase());
        // The created time is the current time plus the table's row count in milliseconds, so a
        // third row gets now plus 2 ms and rows saved in the same millisecond still sort in
        // insertion order; Backendless stamps the plain time of the save.
        row.put("created", new Date(System.currentTimeMillis() + table(table).size()));
        row.put("updated", null);
        table(table).add(row);
        return row;
    }

    private void put(String table, Map<String, Object> row, String key, Object value) {
        if (Set.of("created", "updated", "___class", "__meta", "user-token").contains(key)) return;
        if (relations.containsKey(table + "." + key)) {
            List<String> ids = new ArrayList<>();
            for (Object o : value instanceof List ? (List<?>) value : List.of())
                if (o instanceof Map && ((Map<?, ?>) o).get("objectId") != null) ids.add((String) ((Map<?, ?>) o).get("objectId"));
            value = ids;
        } else if ("password".equals(key) && value == null) return;
        row.put(key, value);
    }

    private Map<String, Object> byId(String table, Object id) {
        for (Map<String, Object> row : table(table))
            if (row.get("objectId").equals(id)) return row;
        return null;
    }

    private Map<String, Object> user(String key, Object value) {
        for (Map<String, Object> row : table("Users"))
            if (value != null && Query.compare(value, row.get(key)) == 0) return row;
        return null;
    }

    /** A row as the app receives it: a typed object of its table, relations as arrays of rows. */
    private TypedObject out(String table, Map<String, Object> row) {
        HashMap<String, Object> o = new HashMap<>();
        row.forEach((k, v) -> {
            // Relations are always expanded into full related rows, recursively, whereas
            // Backendless returns related objects only when the query asks for them.
            String related = relations.get(table + "." + k);
            if (related != null) {
                List<Object> list = new ArrayList<>();
                for (Object id : (List<?>) v)
                    if (byId(related, id) != null) list.add(out(related, byId(related, id)));
                v = list.toArray();
            }
            if (!k.equals("password")) o.put(k, v);
        });
        o.put("___class", table);
        return new TypedObject(table, o);
    }

    private synchronized Object call(String service, String method, List<Object> args, String token) {
        String op = service.substring(service.lastIndexOf('.') + 1) + "." + method;
        switch (op) {
            case "UserService.register": {
                Map<String, Object> p = (Map<String, Object>) args.get(2);
                if (user("username", p.get("username")) != null) throw new Fault("This username is already taken");
                if (user("email", p.get("email")) != null) throw new Fault("This email address is already in use");
                return out("Users", insert("Users", p));
            }
            case "UserService.login": {
                Map<String, Object> u = user("username", args.get(2));
                if (u == null) throw new Fault("Unknown user: " + args.get(2));
                if (!Objects.equals(u.get("password"), args.get(3))) throw new Fault("Wrong password");
                String t = UUID.randomUUID().toString().toUpperCase();
                tokens.put(t, (String) u.get("objectId"));
                TypedObject o = out("Users", u);
                o.objectData.put("user-token", t);
                return o;
            }
            case "UserService.logout":
                tokens.remove(token);
                return null;
            case "UserService.update": {
                Map<String, Object> p = (Map<String, Object>) args.get(2);
                Map<String, Object> u = byId("Users", p.get("objectId"));
                if (u == null || !u.get("objectId").equals(tokens.get(token))) throw new Fault("User not logged in or wrong user id.");
                for (String key : new String[]{"username", "email"}) {
                    Map<String, Object> other = user(key, p.get(key));
                    if (other != null && other != u) throw new Fault("This " + key + " is already in use");
                }
                p.forEach((k, v) -> put("Users", u, k, v));
                u.put("updated", new Date());
                return out("Users", u);
            }
            // A reset request is only recorded in restoreRequests and the password stays as it is;
            // Backendless sends the user a reset email instead.
            case "UserService.restorePassword":
                if (user("username", args.get(2)) == null) throw new Fault("Unknown user: " + args.get(2));
                restoreRequests.add((String) args.get(2));
                return null;
            case "PersistenceService.find": {
                String table = (String) args.get(2);
                Map<String, Object> q = (Map<String, Object>) args.get(3);
                Map<String, Object> options = q.get("queryOptions") == null ? Map.of() : (Map<String, Object>) q.get("queryOptions");
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> row : table(table))
                    if (Query.matches((String) q.get("whereClause"), row)) found.add(row);
                found.sort(Query.order((List<String>) options.get("sortBy")));
                int offset = options.get("offset") == null ? 0 : ((Number) options.get("offset")).intValue();
                // A pageSize above 100 is used as given here, where Backendless caps the page at
                // 100 rows.
                int size = options.get("pageSize") == null ? 10 : ((Number) options.get("pageSize")).intValue();
                List<Object> page = new ArrayList<>();
                for (Map<String, Object> row : found.subList(Math.min(offset, found.size()), Math.min(offset + size, found.size())))
                    page.add(out(table, row));
                HashMap<String, Object> c = new HashMap<>();
                c.put("data", page.toArray());
                c.put("totalObjects", found.size());
                return new TypedObject("com.backendless.services.persistence.BackendlessCollection", c);
            }
            case "PersistenceService.findById": {
                Map<String, Object> row = byId((String) args.get(2), args.get(3));
                if (row == null) throw new Fault("Object not found: " + args.get(3));
                return out((String) args.get(2), row);
            }
            case "PersistenceService.save":
            case "PersistenceService.create":
            case "PersistenceService.update": {
                String table = (String) args.get(2);
                Map<String, Object> p = (Map<String, Object>) args.get(3);
                Map<String, Object> row = byId(table, p.get("objectId"));
                if (row == null) return out(table, insert(table, p));
                p.forEach((k, v) -> put(table, row, k, v));
                row.put("updated", new Date());
                return out(table, row);
            }
            case "FileService.deleteFileOrDirectory":
                // Only an exact uploaded path is removed; a directory path, which Backendless
                // deletes together with its contents, is answered with "File not found" here.
                if (files.remove(((String) args.get(2)).replaceAll("^/+", "")) == null) throw new Fault("File not found: " + args.get(2));
                return null;
        }
        // Any operation other than the cases above gets this fault, although Backendless serves
        // many more user, data and file operations.
        throw new Fault("Not served by the stand-in: " + op);
    }

    /** An AMF value as plain Java: maps for objects, lists for arrays. */
    private static Object plain(Object t) {
        if (t instanceof NamedObject) t = ((NamedObject) t).getTypedObject();
        if (t instanceof AnonymousObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((AnonymousObject) t).getProperties().forEach((k, v) -> m.put((String) k, plain(v)));
            return m;
        }
        if (t instanceof ArrayType) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Object[]) ((ArrayType) t).getArray()) l.add(plain(o));
            return l;
        }
        return t instanceof IAdaptingType ? ((IAdaptingType) t).defaultAdapt() : t;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.endsWith("/binary")) reply(ex, 200, "application/x-amf", amf(in));
            else if (path.contains("/files/") && ex.getRequestMethod().equals("POST")) reply(ex, 200, "application/json", upload(ex, path, in));
            else if (path.contains("/files/") && files.containsKey(file(path))) reply(ex, 200, "application/octet-stream", files.get(file(path)));
            else reply(ex, 404, "text/plain", "Not found".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private byte[] amf(byte[] in) throws Exception {
        Message request = new AMFSerializationSettings().parseResponse(new java.io.ByteArrayInputStream(in));
        Map<String, Object> req = (Map<String, Object>) plain(((Object[]) request.getRequestBodyData())[0]);
        Map<String, Object> headers = req.get("headers") instanceof Map ? (Map<String, Object>) req.get("headers") : Map.of();
        AckMessage ack;
        try {
            List<Object> args = req.get("body") instanceof List ? (List<Object>) req.get("body") : List.of();
            ack = new AckMessage();
            ack.body = new BodyHolder();
            ack.body.body = call((String) req.get("source"), (String) req.get("operation"), args, (String) headers.get("user-token"));
        } catch (RuntimeException e) {
            ErrMessage err = new ErrMessage();
            err.faultString = e instanceof Fault ? e.getMessage() : "Bad request: " + e;
            err.faultCode = "Server.Processing";
            err.faultDetail = err.faultString;
            ack = err;
        }
        ack.correlationId = (String) req.get("messageId");
        ack.messageId = UUID.randomUUID().toString().toUpperCase();
        ack.clientId = req.get("clientId");
        ack.headers = new Hashtable<>();
        ack.timestamp = System.currentTimeMillis();
        Message response = new Message(3f, new Header[0], new Body[]{new Body("null", "null", -1, null)});
        response.setRequestBodyData(new Object[]{ack});
        return Serializer.toBytes(response, 1);
    }

    private static String file(String path) {
        return URLDecoder.decode(path.substring(path.indexOf("/files/") + 7), StandardCharsets.UTF_8);
    }

    /** A multipart upload of one file; answers with the URL it is served at. */
    private synchronized byte[] upload(HttpExchange ex, String path, byte[] in) {
        String boundary = "\r\n--" + ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
        String text = new String(in, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4, end = text.indexOf(boundary, start);
        files.put(file(path), Arrays.copyOfRange(in, start, end));
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
        return ("{\"fileURL\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8);
    }
}
