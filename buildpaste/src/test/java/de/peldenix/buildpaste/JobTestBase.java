package de.peldenix.buildpaste;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.peldenix.blockshare.BlockShare;
import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;

import standin.bukkit.StandInServer;

/** The plugin in the server stand-in against the site stand-in; a job test runs console lines through it. */
public abstract class JobTestBase {

    protected static StandInServer server;
    protected static BlockShare site;
    /** What the server printed while starting. */
    protected static List<String> boot;

    /** Starts site (seed plus an account for each name) and server; each class uses its own player names. */
    protected static void boot(String... accounts) throws Exception {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                BlockShare.class.getResourceAsStream("seed.json"))).getAsJsonObject();
        for (String name : accounts) {
            seed.getAsJsonArray("accounts").add(JsonParser.parseString(
                    "{\"email\":\"" + name + "@example.com\",\"name\":\"" + name + "\"}"));
        }
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        site = BlockShare.start(0, file);
        Files.delete(file);
        Variables.url = site.url();
        Functions.everyoneAllowed = false;
        server = StandInServer.start(JobTestBase.class.getClassLoader());
        boot = server.takeOutput();
    }

    @AfterAll
    static void stopAll() {
        server.stop();
        site.stop();
    }

    /** Runs the lines, each followed by settle, and returns what was printed. */
    protected static String run(String... lines) {
        server.takeOutput();
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            server.run(line);
            server.settle();
            out.addAll(server.takeOutput());
        }
        return String.join("\n", out);
    }

    protected static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), "missing <" + part + "> in:\n" + out);
        }
    }

    protected static String uuid(String name) {
        return server.player(name).getUniqueId().toString();
    }

    /** The build ID of the Copy button of an upload. */
    protected static String uploadedId(String out) {
        Matcher m = Pattern.compile("Copy\\{RUN_COMMAND /setbuild ([A-Za-z0-9]{20})}").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** GET on the site: the body, or the status when it is not 200. */
    protected static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(site.url() + path).openConnection();
        return c.getResponseCode() != 200 ? "" + c.getResponseCode() : new String(c.getInputStream().readAllBytes());
    }
}
