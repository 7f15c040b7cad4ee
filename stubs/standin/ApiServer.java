/*
 * Stand-in for the CL Attendance app's API server, which is not available here. Written only from
 * what the app sends and reads. It serves the data in stubs/api-data.tsv and the pictures in
 * stubs/pics at the address that src/main/res/raw/urllist gives as "Domain".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    /** Auth key handed out at the last login, by AppUserID. */
    private final Map<String, String> authKeys = new HashMap<>();
    private final File pics;
    private HttpServer server;

    public ApiServer(File dataFile, File pics) throws IOException {
        this.pics = pics;
        List<Map<String, String>> rows = null;
        String[] columns = null;
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (line.startsWith("@")) {
                columns = cells;
                rows = new ArrayList<>();
                tables.put(cells[0].substring(1), rows);
            } else {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i < columns.length; i++) {
                    row.put(columns[i], cells[i - 1]);
                }
                rows.add(row);
            }
        }
    }

    /** Listens at the "Domain" address of the app's urllist setting. */
    public ApiServer start(File urllist) throws IOException {
        Matcher domain = Pattern.compile("\"Domain\"\\s*:\\s*\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(urllist.toPath()), StandardCharsets.UTF_8));
        if (!domain.find()) {
            throw new IOException("No Domain in " + urllist);
        }
        URI uri = URI.create(domain.group(1));
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath().substring(uri.getPath().length()));
            } catch (RuntimeException e) {
                reply(exchange, 500, message("Server error"));
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String endpoint) throws IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        if (endpoint.startsWith("ProfilePic/") && !post) {
            File file = new File(pics, endpoint.substring("ProfilePic/".length()));
            if (!file.getCanonicalPath().startsWith(pics.getCanonicalPath() + File.separator) || !file.isFile()) {
                reply(exchange, 404, message("Picture not found"));
            } else {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        } else if (endpoint.equals("Login") && post) {
            Map<String, String> form = parse(body(exchange));
            Map<String, String> user = find("users", "UserID", form.get("UserID"));
            if (user == null || !user.get("Password").equals(form.get("Password"))) {
                reply(exchange, 401, message("Invalid User ID or Password"));
                return;
            }
            String key = UUID.randomUUID().toString();
            authKeys.put(user.get("AppUserID"), key);
            Map<String, String> data = new LinkedHashMap<>();
            data.put("AppUserID", user.get("AppUserID"));
            data.put("UserName", user.get("UserName"));
            data.put("DepotID", user.get("DepotID"));
            data.put("AuthKey", key);
            reply(exchange, 200, json(data));
        } else if (endpoint.equals("ChangePassword") && post) {
            Map<String, String> form = parse(body(exchange));
            Map<String, String> user = authorised(form.get("UserID"), form.get("AuthKey"));
            if (user == null) {
                reply(exchange, 403, message("Invalid user"));
            } else if (!user.get("Password").equals(form.get("OldPassword"))) {
                reply(exchange, 400, message("Old password does not match"));
            } else {
                user.put("Password", form.get("NewPassword"));
                reply(exchange, 200, message("Password changed successfully"));
            }
        } else if (tables.containsKey(endpoint) && endpoint.startsWith("Get") && !post) {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> user = authorised(query.get("userID"), query.get("authKey"));
            if (user == null || !user.get("DepotID").equals(query.get("depotID"))) {
                reply(exchange, 403, message("Invalid user"));
                return;
            }
            StringBuilder body = new StringBuilder("[");
            for (Map<String, String> row : tables.get(endpoint)) {
                if (row.get("DepotID").equals(user.get("DepotID"))) {
                    Map<String, String> sent = new LinkedHashMap<>(row);
                    if (!endpoint.equals("GetCLs")) {
                        sent.remove("DepotID");
                    }
                    body.append(body.length() > 1 ? "," : "").append(json(sent));
                }
            }
            reply(exchange, 200, body.append("]").toString());
        } else {
            reply(exchange, 404, message("No such endpoint"));
        }
    }

    /** The user whose last login handed out this auth key, or null. */
    private Map<String, String> authorised(String appUserID, String authKey) {
        String key = authKeys.get(appUserID);
        return key != null && key.equals(authKey) ? find("users", "AppUserID", appUserID) : null;
    }

    private Map<String, String> find(String table, String column, String value) {
        for (Map<String, String> row : tables.get(table)) {
            if (row.get(column).equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Reads a form body or query string such as a=1&b=x%20y. */
    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String message(String text) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("Message", text);
        return json(body);
    }

    /** A JSON object of the row: true, false and null as literals, every other value a string. */
    private static String json(Map<String, String> row) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> cell : row.entrySet()) {
            out.append(out.length() > 1 ? "," : "").append(quote(cell.getKey())).append(':');
            String value = cell.getValue();
            out.append(value.equals("true") || value.equals("false") || value.equals("null") ? value : quote(value));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves until stopped: java standin.ApiServer, run from the project's root. */
    public static void main(String[] args) throws IOException {
        new ApiServer(new File("stubs/api-data.tsv"), new File("stubs/pics")).start(new File("src/main/res/raw/urllist"));
        System.out.println("Stand-in API server is serving stubs/api-data.tsv");
    }
}
