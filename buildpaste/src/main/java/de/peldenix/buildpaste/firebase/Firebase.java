package de.peldenix.buildpaste.firebase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.peldenix.buildpaste.nbt.BlockDataUpgrade;
import de.peldenix.buildpaste.util.Async;
import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Talks to the build site at Variables.url: uploads, downloads, build names, account links and
 * the selected build of an account. All requests block, so they are made off the main thread.
 */
public class Firebase {

    /** How a loadBuild call ended. */
    public enum LoadResult {
        LOADED,
        NOT_CONNECTED,
        FAILED
    }

    /** A downloaded build, with the blocks this server does not know replaced by convertBlockData. */
    public static class BuildData {
        private Vector size;
        private String direction;
        private List<Object> blocks;
        private List<String> blockData;
        private JsonObject nbt;
        private int incompatibleBlocks;
        private List<String> incompatibleExamples;
    }

    /** At most this many "from,to,count" examples are kept for the pasted message. */
    private static final int MAX_EXAMPLES = 5;

    // HTTP/1.1 only, so no upgrade is tried against plain http sites
    private static final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private record Response(int status, String body) {
    }

    private record Loaded(LoadResult result, String id, BuildData build) {
    }

    // uploads a build, the answer is its new ID or "-" when the site refused it
    public static String sendStructureData(String uuid, List<Object> blocks, List<String> blockData, String nbtJson,
                                           List<Integer> size, String direction, String name) throws IOException {
        // the lists hold JSON-ready values (names and states carry their quotes)
        String body = "{\"size\":" + size + ",\"direction\":\"" + direction + "\",\"blocks\":" + blocks
                + ",\"blockData\":" + blockData + ",\"nbt\":" + nbtJson + "}";
        Response response = send("POST", "/api/builds?uuid=" + encode(uuid) + "&name=" + encodeName(name), body);
        if (response.status() != 200 || response.body().isEmpty())
            return "-";
        return response.body().trim();
    }

    // the build ID selected on the site, "" when none, "error" when not connected or on failure
    public static String getSelectedBuildingID(String uuid) {
        Response response = sendQuietly("GET", "/api/selected?uuid=" + encode(uuid));
        if (response == null || response.status() != 200)
            return "error";
        return response.body().trim();
    }

    // 1 when stored, 0 when not connected, null on failure
    public static Integer setSelectedBuildingID(String uuid, String id) {
        Response response = sendQuietly("PUT", "/api/selected?uuid=" + encode(uuid) + "&build=" + encode(id));
        if (response == null)
            return null;
        if (response.status() == 200)
            return 1;
        if (response.status() == 404)
            return 0;
        return null;
    }

    // links the player to the account with their Minecraft name, the answer is the HTTP status
    public static Integer connectAccounts(String uuid) {
        return connect("/api/connect?uuid=" + encode(uuid) + "&name=" + encode(Variables.GetMcname(uuid)));
    }

    public static Integer connectAccounts(String uuid, String email) {
        return connect("/api/connect?uuid=" + encode(uuid) + "&name=" + encode(Variables.GetMcname(uuid))
                + "&email=" + encode(email));
    }

    private static Integer connect(String path) {
        Response response = sendQuietly("POST", path);
        return response == null ? null : response.status();
    }

    // the name of a build, null when unknown or on failure
    public static String getBuildName(String id) {
        Response response = sendQuietly("GET", "/api/builds/" + encode(id) + "/name");
        if (response == null || response.status() != 200)
            return null;
        return response.body();
    }

    // downloads a build, null when unknown, unreadable or on failure
    public static BuildData fetchBuild(String id) {
        Response response = sendQuietly("GET", "/api/builds/" + encode(id));
        if (response == null || response.status() != 200)
            return null;
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            JsonArray size = json.getAsJsonArray("size");
            BuildData build = new BuildData();
            build.size = new Vector(size.get(0).getAsInt(), size.get(1).getAsInt(), size.get(2).getAsInt());
            build.direction = json.get("direction").getAsString();
            Gson gson = new Gson();
            // numbers come as Doubles (12.0), names as Strings, which getBlockByIdOrName both reads
            build.blocks = gson.fromJson(json.get("blocks"), List.class);
            build.blockData = new ArrayList<>();
            for (JsonElement data : json.getAsJsonArray("blockData"))
                build.blockData.add(data.isJsonNull() ? null : data.getAsString());
            build.nbt = json.has("nbt") && json.get("nbt").isJsonObject() ? json.getAsJsonObject("nbt") : new JsonObject();
            return build;
        } catch (RuntimeException e) {
            Bukkit.getLogger().log(Level.WARNING, "[BuildPaste] Could not read the build " + id, e);
            return null;
        }
    }

    // upgrades the block-entity data and replaces the blocks this server does not know; off the main thread
    public static void convertBlockData(BuildData build) {
        if (build == null)
            return;
        BlockDataUpgrade.upgrade(build.nbt, build.blocks);

        // name -> replacement (null when known), so each name is looked up once
        Map<String, String> replacements = new HashMap<>();
        // "from,to" -> count, in the order found
        Map<String, Integer> replaced = new LinkedHashMap<>();
        int amount = 0;
        for (int i = 0; i < build.blocks.size(); i++) {
            Object id = build.blocks.get(i);
            if (id == null)
                continue;
            String name;
            try {
                name = Functions.getBlockByIdOrName(id);
            } catch (ArrayIndexOutOfBoundsException e) {
                // a numeric id this plugin has no name for
                name = id.toString();
            }
            name = name.replace("minecraft:", "");
            String replacement = replacements.computeIfAbsent(name, Firebase::replacementFor);
            if (replacement == null)
                continue;
            build.blocks.set(i, "minecraft:" + replacement);
            // the states of the old block may not fit the new one
            String data = build.blockData.get(i);
            if (data != null && !fits(replacement, data))
                build.blockData.set(i, null);
            replaced.merge(name + "," + replacement, 1, Integer::sum);
            amount++;
        }

        build.incompatibleBlocks = amount;
        build.incompatibleExamples = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : replaced.entrySet()) {
            if (build.incompatibleExamples.size() >= MAX_EXAMPLES)
                break;
            build.incompatibleExamples.add(entry.getKey() + "," + entry.getValue());
        }
    }

    // null for a block this server knows, else the known block left after dropping leading words, else stone
    private static String replacementFor(String name) {
        if (isBlock(name))
            return null;
        String[] words = name.split("_");
        for (int i = 1; i < words.length; i++) {
            String shorter = String.join("_", Arrays.copyOfRange(words, i, words.length));
            if (isBlock(shorter))
                return shorter;
        }
        return "stone";
    }

    private static boolean isBlock(String name) {
        Material material = Material.matchMaterial(name);
        return material != null && material.isBlock();
    }

    private static boolean fits(String block, String data) {
        try {
            Material.matchMaterial(block).createBlockData(data);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // sets the build as the player's current build; main thread
    public static void applyBuild(String uuid, String id, BuildData build) {
        Variables.SetBuildID(uuid, id);
        Variables.SetBuildSize(uuid, build.size);
        Variables.SetBuildDirection(uuid, build.direction);
        Variables.SetBuildIDs(uuid, build.blocks);
        Variables.SetBuildData(uuid, build.blockData);
        Variables.SetBuildNBT(uuid, build.nbt);
        Variables.SetBuildIncompatibleBlocks(uuid, build.incompatibleBlocks, build.incompatibleExamples);
    }

    /**
     * Loads the build with the given ID, or the player's selected build when the ID is null or
     * empty, into Variables. The callback runs on the main thread, not at all when the player has
     * left in between.
     */
    public static void loadBuild(Player player, String buildId, Consumer<LoadResult> callback) {
        String uuid = player.getUniqueId().toString();
        String loadedId = Variables.GetBuildID(uuid);
        Async.request(
            () -> {
                String id = buildId == null || buildId.isEmpty() ? getSelectedBuildingID(uuid) : buildId;
                if (id == null || id.isEmpty() || id.equals("error"))
                    return new Loaded(LoadResult.NOT_CONNECTED, id, null);
                // the build is loaded already
                if (id.equals(loadedId))
                    return new Loaded(LoadResult.LOADED, id, null);
                BuildData build = fetchBuild(id);
                if (build == null)
                    return new Loaded(LoadResult.FAILED, id, null);
                convertBlockData(build);
                return new Loaded(LoadResult.LOADED, id, build);
            },
            loaded -> {
                if (!player.isOnline())
                    return;
                if (loaded == null) {
                    callback.accept(LoadResult.FAILED);
                    return;
                }
                if (loaded.build() != null)
                    applyBuild(uuid, loaded.id(), loaded.build());
                callback.accept(loaded.result());
            }
        );
    }

    private static Response sendQuietly(String method, String path) {
        try {
            return send(method, path, null);
        } catch (IOException e) {
            Bukkit.getLogger().log(Level.WARNING, "[BuildPaste] " + method + " " + path + " failed: " + e);
            return null;
        }
    }

    private static Response send(String method, String path, String body) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(Variables.url + path)).timeout(Duration.ofSeconds(60));
        if (body != null) {
            request.header("Content-Type", "application/json; charset=utf-8");
            request.method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        } else {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        }
        try {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return new Response(response.statusCode(), response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    // the name comes "%20"-joined, so only its words are encoded
    private static String encodeName(String name) {
        List<String> words = new ArrayList<>();
        for (String word : name.split("%20", -1))
            words.add(encode(word));
        return String.join("%20", words);
    }
}
