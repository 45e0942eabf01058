// Stand-in for a running ColdFusion server's code scanner endpoint /mcs?path=<folder> (what "cfpm scan" asks): a plain
// JDK HttpServer on 127.0.0.1 that reads the CFML files under the folder and answers with the packages their tags and
// functions need, e.g. "image,pdf" ("pathnotfound" for a missing folder).
package coldfusion.scan;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class CodeScanServer {
    /**
     * This stub recognises only three packages, by plain substring search of the lowercased
     * source. Code needing any other ColdFusion package reports nothing for it, and a match inside
     * a CFML comment still counts.
     */
    private static final Map<String, String[]> PACKAGES = new LinkedHashMap<>();

    static {
        PACKAGES.put("image", new String[] { "<cfimage", "imagenew(", "imageread(", "imagewrite(" });
        PACKAGES.put("mail", new String[] { "<cfmail", "<cfpop", "<cfimap" });
        PACKAGES.put("pdf", new String[] { "<cfpdf", "ispdffile(", "ispdfobject(" });
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mcs", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String path = URLDecoder.decode(query == null ? "" : query.replaceFirst("^path=", ""), StandardCharsets.UTF_8);
            byte[] body = scan(new File(path)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String scan(File folder) throws IOException {
        if (!folder.isDirectory()) {
            return "pathnotfound";
        }
        Set<String> needed = new TreeSet<>();
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().matches(".*\\.(cfm|cfc|cfml)$"))::iterator) {
                String code = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).toLowerCase();
                PACKAGES.forEach((name, uses) -> {
                    for (String use : uses) {
                        if (code.contains(use)) {
                            needed.add(name);
                        }
                    }
                });
            }
        }
        return String.join(",", needed);
    }

    // java coldfusion.scan.CodeScanServer [port]  (default: a free port)
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }
}
