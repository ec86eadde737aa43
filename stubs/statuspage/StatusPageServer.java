/*
 * Stand-in for the land registry's public status page, which can't be had here; not part of the
 * app. Answers GET /?o=<ocpi>&b=<bcpi>&y=<year>&a=<number> with a page built from a plain-text
 * data file (see cereri.txt), read again on every request.
 * Run from the project root: java stubs/statuspage/StatusPageServer.java [port] [data file]
 */
package statuspage;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StatusPageServer {

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String key = query.get("o") + "|" + query.get("b") + "|" + query.get("y") + "|" + query.get("a");
            byte[] body = page(find(data, key)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The lines of the block whose "cerere" line is OCPI | BCPI | year | number, or null. */
    private static String[] find(Path data, String key) throws IOException {
        for (String block : new String(Files.readAllBytes(data), StandardCharsets.UTF_8).split("\\n\\s*\\n")) {
            String[] lines = block.trim().split("\\n");
            if (lines[0].startsWith("cerere:") && value(lines[0]).replace(" ", "").equals(key)) {
                return lines;
            }
        }
        return null;
    }

    private static String value(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String page(String[] lines) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Stare cerere</title></head><body>\n");
        if (lines == null) {
            return html.append("<p>Cererea nu a fost gasita.</p>\n</body></html>\n").toString();
        }
        StringBuilder history = new StringBuilder("<table id=\"istoric\"><tr><th>Data</th><th>Locatie</th><th>Stare</th><th>Comentariu</th></tr>\n");
        StringBuilder notes = new StringBuilder("<table id=\"note\"><tr><th>Data</th><th>Departament</th><th>Nota</th></tr>\n");
        html.append("<div id=\"cerere\">\n<p>Numar: <span id=\"numar\">")
                .append(escape(value(lines[0]).replaceAll(".*\\|", "").trim())).append("</span></p>\n");
        for (String line : lines) {
            String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim();
            if (name.equals("istoric") || name.equals("nota")) {
                StringBuilder row = name.equals("istoric") ? history : notes;
                row.append("<tr>");
                for (String cell : value(line).split("\\|")) {
                    row.append("<td>").append(escape(cell.trim())).append("</td>");
                }
                row.append("</tr>\n");
            } else if (!name.isEmpty() && !name.equals("cerere") && !name.startsWith("#")) {
                html.append("<p>").append(name).append(": <span id=\"").append(name).append("\">")
                        .append(escape(value(line))).append("</span></p>\n");
            }
        }
        html.append(history).append("</table>\n").append(notes).append("</table>\n</div>\n</body></html>\n");
        return html.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/statuspage/cereri.txt");
        start(port, data);
        System.out.println("Status page stand-in on http://localhost:" + port + "/ reading " + data);
    }
}
