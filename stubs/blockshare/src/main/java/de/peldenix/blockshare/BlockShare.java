/*
 * Stand-in for the build site that the BuildPaste plugin talks to (Variables.url), for runs and
 * tests on this machine. It speaks the plugin's site protocol (its Firebase class) for real, in memory only:
 * uploads are stored under new IDs, served back, accounts are linked to player UUIDs by their
 * Minecraft name (and e-mail), and each account keeps its selected build. It starts from a seed
 * file (seed.json beside this module's pom.xml, also packed into the jar) with accounts and builds.
 *
 *   java -jar stubs/blockshare/target/blockshare-standin.jar PORT [SEED]
 */
package de.peldenix.blockshare;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BlockShare {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** A site account: its e-mail and Minecraft name, the linked player UUID and the selected build. */
    private static final class Account {
        String email;
        String name;
        String uuid;
        String selected = "";
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    /** Build ID -> the build JSON as served (the uploaded fields plus "name"). */
    private final Map<String, JsonObject> builds = new HashMap<>();
    /** Build ID -> the UUID of the uploader (null for seeded builds). */

    private BlockShare(int port, Reader seed) throws IOException {
        JsonObject json = JsonParser.parseReader(seed).getAsJsonObject();
        for (JsonElement element : json.getAsJsonArray("accounts")) {
            Account account = new Account();
            account.email = element.getAsJsonObject().get("email").getAsString();
            account.name = element.getAsJsonObject().get("name").getAsString();
            accounts.add(account);
        }
        for (Map.Entry<String, JsonElement> build : json.getAsJsonObject("builds").entrySet()) {
            builds.put(build.getKey(), build.getValue().getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts the site on 127.0.0.1 (port 0: a free one) with the given seed, or the packed seed when null. */
    public static BlockShare start(int port, Path seed) throws IOException {
        if (seed != null) {
            try (Reader reader = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
                return new BlockShare(port, reader);
            }
        }
        try (InputStream in = BlockShare.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IOException("seed.json is not on the classpath");
            }
            return new BlockShare(port, new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL for Variables.url. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar blockshare-standin.jar PORT [SEED]");
            System.exit(2);
        }
        BlockShare site = start(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Build site stand-in on " + site.url());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] parts = path.substring("/api/".length()).split("/", -1);
            if (parts[0].equals("builds") && parts.length == 1) {
                if (!method.equals("POST")) {
                    reply(exchange, 405, "");
                } else {
                    upload(exchange, query);
                }
            } else if (parts[0].equals("builds") && (parts.length == 2 || parts.length == 3 && parts[2].equals("name"))) {
                JsonObject build = builds.get(parts[1]);
                if (!method.equals("GET")) {
                    reply(exchange, 405, "");
                } else if (build == null) {
                    reply(exchange, 404, "no such build");
                } else if (parts.length == 2) {
                    reply(exchange, 200, build.toString());
                } else {
                    reply(exchange, 200, build.has("name") ? build.get("name").getAsString() : "");
                }
            } else if (path.equals("/api/connect") && method.equals("POST")) {
                connect(exchange, query);
            } else if (path.equals("/api/selected") && (method.equals("GET") || method.equals("PUT"))) {
                selected(exchange, method, query);
            } else {
                reply(exchange, 404, "no such call");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, String.valueOf(e));
        }
    }

    private void upload(HttpExchange exchange, Map<String, String> query) throws IOException {
        String uuid = query.get("uuid");
        JsonObject build;
        try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            build = JsonParser.parseReader(body).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(exchange, 400, "the body is no JSON object");
            return;
        }
        JsonArray size = build.has("size") && build.get("size").isJsonArray() ? build.getAsJsonArray("size") : null;
        JsonArray blocks = build.has("blocks") && build.get("blocks").isJsonArray() ? build.getAsJsonArray("blocks") : null;
        if (uuid == null || size == null || size.size() != 3 || blocks == null
                || (long) size.get(0).getAsInt() * size.get(1).getAsInt() * size.get(2).getAsInt() != blocks.size()) {
            reply(exchange, 400, "uuid, size and blocks (one per position) are needed");
            return;
        }
        String id;
        do {
            StringBuilder chars = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                chars.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            }
            id = chars.toString();
        } while (builds.containsKey(id));
        build.addProperty("name", query.getOrDefault("name", ""));
        builds.put(id, build);
        reply(exchange, 200, id);
    }

    private void connect(HttpExchange exchange, Map<String, String> query) throws IOException {
        String uuid = query.get("uuid");
        String name = query.get("name");
        String email = query.get("email");
        if (uuid == null || name == null) {
            reply(exchange, 400, "uuid and name are needed");
            return;
        }
        for (Account account : accounts) {
            if (account.name.equalsIgnoreCase(name) && (email == null || account.email.equalsIgnoreCase(email))) {
                // a player is linked to one account at a time
                for (Account other : accounts) {
                    if (uuid.equals(other.uuid)) {
                        other.uuid = null;
                    }
                }
                account.uuid = uuid;
                reply(exchange, 200, "linked");
                return;
            }
        }
        reply(exchange, 404, "no account with that Minecraft name" + (email == null ? "" : " and e-mail"));
    }

    private void selected(HttpExchange exchange, String method, Map<String, String> query) throws IOException {
        String uuid = query.get("uuid");
        Account account = null;
        for (Account candidate : accounts) {
            if (uuid != null && uuid.equals(candidate.uuid)) {
                account = candidate;
            }
        }
        if (account == null) {
            reply(exchange, 404, "not linked");
        } else if (method.equals("GET")) {
            reply(exchange, 200, account.selected);
        } else if (!builds.containsKey(query.get("build"))) {
            reply(exchange, 400, "no such build");
        } else {
            account.selected = query.get("build");
            reply(exchange, 200, "selected");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
