/*
 * Starts a StandInServer with an op, Steve, and a non-op, Alex, and tests
 * Functions.checkPermissions with the /buildpaste subcommands. Those subcommands edit the static
 * allow-all flag in Functions and the per-type player lists in Variables. denied also checks that
 * the refusal message is sent exactly when access is refused. reset clears the flag, the lists and
 * leftover output after each test, so grants don't carry into the next one. The last test checks
 * which block states Functions.getData returns.
 */
package de.peldenix.buildpaste.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.bukkit.StandInServer;

class PermissionTest {

    /**
     * One server and its players serve every test; they are set up in start and stopped in stop.
     */
    static StandInServer server;
    static Player steve;
    static Player alex;

    @BeforeAll
    static void start() {
        server = StandInServer.start(PermissionTest.class.getClassLoader());
        server.run("join Steve op");
        server.run("join Alex");
        steve = server.player("Steve");
        alex = server.player("Alex");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @AfterEach
    void reset() {
        Functions.everyoneAllowed = false;
        Variables.permissions_paste.clear();
        Variables.permissions_upload.clear();
        Variables.permissions_construct.clear();
        server.takeOutput();
    }

    /**
     * Output left from earlier calls is drained first, so only the lines of this command come
     * back, joined by newlines.
     */
    static String say(String line) {
        server.takeOutput();
        server.run(line);
        server.settle();
        return String.join("\n", server.takeOutput());
    }

    static boolean denied(Player player, String type) {
        server.takeOutput();
        // The refusal is sent to the player and shows up in the server output, which is drained
        // before and read after the check.
        boolean allowed = Functions.checkPermissions(player, type);
        boolean told = server.takeOutput().stream().anyMatch(l -> l.contains("You are not allowed to use this command"));
        assertEquals(!allowed, told, type + ": the refusal message goes with a refusal only");
        return !allowed;
    }

    @Test
    void opsTheGlobalFlagAndEachListGrantOnlyTheirType() {
        // An op passes for any type, even one no list names.
        assertFalse(denied(steve, "construct"));
        assertFalse(denied(steve, "anything"));
        assertTrue(denied(alex, "paste"));
        // Each list grants only its own type: after the paste grant, upload is still refused.
        Variables.permissions_paste.add(alex);
        assertFalse(denied(alex, "paste"));
        assertTrue(denied(alex, "upload"));
        Variables.permissions_upload.add(alex);
        assertFalse(denied(alex, "upload"));
        assertTrue(denied(alex, "construct"));
        Variables.permissions_construct.add(alex);
        assertFalse(denied(alex, "construct"));
        // No list grants "admin"; for a non-op only the allow-all flag does.
        assertTrue(denied(alex, "admin"));
        Functions.everyoneAllowed = true;
        assertFalse(denied(alex, "admin"));
    }

    @Test
    void buildpasteSubcommandsChangeFlagAndListsForOpsOnly() {
        assertTrue(say("Steve /buildpaste allowall").contains("[Steve] Allowed pasting for everyone"));
        assertTrue(Functions.everyoneAllowed);
        assertTrue(say("Steve /buildpaste disallowall").contains("[Steve] Disallowed pasting for everyone"));
        assertFalse(Functions.everyoneAllowed);
        // A non-op's allowall leaves the flag off.
        assertTrue(say("Alex /buildpaste allowall").contains("{RUN_COMMAND /paste qRi3mpfl4inn4juICRJO}"));
        assertFalse(Functions.everyoneAllowed);
        // A non-op can't grant himself paste.
        say("Alex /buildpaste pastePermission Alex allow");
        assertTrue(denied(alex, "paste"));

        assertTrue(say("Steve /buildpaste pastePermission Alex allow").contains("Successfully added permission(s) to player"));
        assertFalse(denied(alex, "paste"));
        assertTrue(denied(alex, "upload"));
        // Granting twice leaves a single entry in the list.
        say("Steve /buildpaste pastePermission Alex allow");
        assertEquals(1, Variables.permissions_paste.size());
        assertTrue(say("Steve /buildpaste pastePermission Alex disallow").contains("Successfully removed permission(s) from player"));
        assertTrue(denied(alex, "paste"));
        say("Steve /buildpaste uploadPermission Alex allow");
        assertFalse(denied(alex, "upload"));
        say("Steve /buildpaste constructPermission Alex allow");
        assertFalse(denied(alex, "construct"));
        // Granting construct doesn't bring back the paste grant that was removed.
        assertTrue(denied(alex, "paste"));

        say("Steve /buildpaste allPermissions Alex allow");
        assertFalse(denied(alex, "paste"));
        // allPermissions adds Alex to the upload list without a second entry, though he was
        // already on it.
        assertEquals(List.of(alex), Variables.permissions_upload);
        say("Steve /buildpaste allPermissions Alex disallow");
        // && stops at the first false, so the later checks run only if the earlier ones refused.
        assertTrue(denied(alex, "paste") && denied(alex, "upload") && denied(alex, "construct"));

        assertTrue(say("Steve /buildpaste uploadPermission Herobrine allow").contains("couldn't find the player"));
        // Sent from the console, so the output line carries the [Console] prefix.
        assertTrue(say("/buildpaste").contains("[Console] Buildpaste is a plugin"));
    }

    @Test
    void getDataDropsTheBlacklistedStatesAndKeepsPasteableData() {
        World world = steve.getWorld();
        say("setblock 5 64 5 minecraft:oak_stairs[facing=east]");
        // All states of the block are returned in brackets, including ones never set.
        assertEquals("[facing=east,half=bottom,shape=straight,waterlogged=false]", Functions.getData(world, new Vector(5, 64, 5)));
        say("setblock 6 64 5 minecraft:water");
        // Water gives null, and so do two blocks below it that this test never sets.
        assertNull(Functions.getData(world, new Vector(6, 64, 5)));
        assertNull(Functions.getData(world, new Vector(6, 63, 5)));
        assertNull(Functions.getData(world, new Vector(6, 60, 5)));
        say("setblock 7 64 5 minecraft:oak_fence[north=true,waterlogged=true]");
        String fence = Functions.getData(world, new Vector(7, 64, 5));
        // waterlogged is dropped while the other states stay.
        assertFalse(fence.contains("waterlogged"), fence);
        assertTrue(fence.contains("north=true"), fence);
    }
}
