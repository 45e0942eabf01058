// Stand-in for the Central Config Server (an outside product): a small HTTP server on 127.0.0.1 that serves the
// endpoints CentralConfigClientUtil calls. It keeps, in memory, versions of the settings files per cluster and
// environment; each push makes a new version from the one the node had loaded. Only the nodes named at the start
// (hostname:hostport) are served; any other node gets "notregistered".
// Start: java coldfusion.centralconfig.server.ConfigServer <port, 0 = free> [hostname:hostport ...]
package coldfusion.centralconfig.server;

import com.restfb.json.JsonArray;
import com.restfb.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ConfigServer {
    // "cluster/env" -> version -> file name -> content
    private final Map<String, TreeMap<Integer, Map<String, String>>> versions = new HashMap<>();
    // "cluster/env" -> version -> what the push changed
    private final Map<String, Map<Integer, JsonObject>> history = new HashMap<>();
    private final Map<String, Integer> lastVersion = new HashMap<>();
    private final List<Map<String, String>> actions = new ArrayList<>();
    private final Set<String> nodes;
    private HttpServer http;

    public ConfigServer(Collection<String> nodes) {
        this.nodes = new HashSet<>(nodes);
    }

    public static void main(String[] args) throws IOException {
        ConfigServer server = new ConfigServer(Arrays.asList(args).subList(1, args.length));
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("ConfigServer listening on 127.0.0.1:" + port);
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<Map<String, String>> actions() {
        return new ArrayList<>(actions);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
        String method = ex.getRequestMethod();
        int status = 200;
        String body;
        if (!nodes.contains(q.get("hostname") + ":" + q.get("hostport"))) {
            body = "notregistered";
        } else if (p[0].equals("health") && p.length == 1) {
            body = "OK";
        } else if (p[0].equals("health") && p.length == 2 && p[1].equals("nodes")) {
            body = nodesDown();
        } else if (p[0].equals("neo") && p.length == 6 && method.equals("POST")) {
            body = push(p[1], p[2], p[3], p[4], p[5], q, form(ex));
        } else if (p[0].equals("neo") && p.length == 5 && method.equals("GET")) {
            Map<String, String> files = snapshot(p[1], p[2], p[3]);
            body = files == null ? null : files.get(p[4]);
            if (body == null) {
                status = 404;
                body = "";
            }
        } else if (p[0].equals("action") && p.length == 3) {
            Map<String, String> action = new HashMap<>(q);
            action.put("cluster", p[1]);
            action.put("env", p[2]);
            action.put("data", form(ex).get("data"));
            actions.add(action);
            body = "OK";
        } else if (p[0].equals("latestversion") && p.length == 3) {
            TreeMap<Integer, Map<String, String>> v = versions.get(p[1] + "/" + p[2]);
            body = v == null || v.isEmpty() ? "0" : v.lastKey() + "";
        } else if (p[0].equals("env") && p.length == 3 && p[1].equals("versions")) {
            JsonObject envs = new JsonObject();
            for (Map.Entry<String, TreeMap<Integer, Map<String, String>>> e : versions.entrySet()) {
                if (e.getKey().startsWith(p[2] + "/")) {
                    JsonArray list = new JsonArray();
                    for (Integer v : e.getValue().keySet()) {
                        list.put(v + "");
                    }
                    envs.put(e.getKey().substring(p[2].length() + 1), list);
                }
            }
            body = envs.toString();
        } else if (p[0].equals("versions") && p.length == 3 && method.equals("GET")) {
            JsonObject h = new JsonObject();
            for (Map.Entry<Integer, JsonObject> e : history.getOrDefault(p[1] + "/" + p[2], new HashMap<>()).entrySet()) {
                h.put(e.getKey() + "", e.getValue());
            }
            body = h.toString();
        } else if (p[0].equals("versions") && p.length == 4 && method.equals("DELETE")) {
            TreeMap<Integer, Map<String, String>> v = versions.get(p[1] + "/" + p[2]);
            Integer version = Integer.valueOf(p[3]);
            if (v != null && v.remove(version) != null) {
                history.get(p[1] + "/" + p[2]).remove(version);
                body = p[3];
            } else {
                status = 404;
                body = "-1";
            }
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The files of a version; version -1 is the latest. Null when there is no such version.
    private Map<String, String> snapshot(String cluster, String env, String version) {
        TreeMap<Integer, Map<String, String>> v = versions.get(cluster + "/" + env);
        if (v == null || v.isEmpty()) {
            return null;
        }
        return version.equals("-1") ? v.lastEntry().getValue() : v.get(Integer.valueOf(version));
    }

    // A new version of cluster/env: the version the node loaded (loadedEnv/version, else the latest of env) with
    // this file's new content. "-2" when the content is unchanged.
    private String push(String cluster, String env, String loadedEnv, String version, String file,
                        Map<String, String> q, Map<String, String> form) {
        Map<String, String> base = snapshot(cluster, loadedEnv, version);
        if (base == null) {
            base = snapshot(cluster, env, "-1");
        }
        Map<String, String> files = base == null ? new TreeMap<>() : new TreeMap<>(base);
        String data = form.get("data");
        if (data.equals(files.get(file))) {
            return "-2";
        }
        files.put(file, data);
        String key = cluster + "/" + env;
        int next = lastVersion.getOrDefault(key, 0) + 1;
        lastVersion.put(key, next);
        versions.computeIfAbsent(key, k -> new TreeMap<>()).put(next, files);
        JsonObject change = new JsonObject();
        change.put("file", file);
        change.put("key", q.get("key"));
        change.put("value", form.get("value"));
        change.put("oldvalue", form.get("oldvalue"));
        change.put("username", q.get("username"));
        change.put("serverid", q.get("serverid"));
        change.put("basedon", loadedEnv + "/" + version);
        change.put("time", System.currentTimeMillis());
        history.computeIfAbsent(key, k -> new HashMap<>()).put(next, change);
        return next + "";
    }

    // Registered nodes whose hostname:hostport takes no connection, comma-separated.
    private String nodesDown() {
        List<String> down = new ArrayList<>();
        for (String node : nodes) {
            int colon = node.lastIndexOf(':');
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(node.substring(0, colon), Integer.parseInt(node.substring(colon + 1))), 1000);
            } catch (IOException | RuntimeException e) {
                down.add(node);
            }
        }
        return String.join(",", down);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Charset cs = StandardCharsets.ISO_8859_1;
        if (type != null && type.contains("charset=")) {
            cs = Charset.forName(type.substring(type.indexOf("charset=") + 8).trim());
        }
        return params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), cs);
    }

    private static Map<String, String> params(String s, Charset cs) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            m.put(URLDecoder.decode(name, cs), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
        }
        return m;
    }
}
