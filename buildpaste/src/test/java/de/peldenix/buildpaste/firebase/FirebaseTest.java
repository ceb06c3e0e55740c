/*
 * Calls Firebase.loadBuild directly for a joined player who has no site account. It checks what
 * the call reports when no build ID is given, when the ID is unknown, and when the site does not
 * answer. It also checks how blocks this server lacks are mapped during loading. The load helper
 * passes a callback, settles the server so the callback has run, and returns the captured result.
 * A successful load stores block IDs, state data and incompatibility figures in Variables under
 * the player's UUID, and the last test reads them back.
 */
package de.peldenix.buildpaste.firebase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.peldenix.buildpaste.JobTestBase;
import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FirebaseTest extends JobTestBase {

    static Player steve;
    static String uuid;

    @BeforeAll
    static void start() throws Exception {
        boot();
        server.run("join Steve");
        steve = server.player("Steve");
        uuid = steve.getUniqueId().toString();
    }

    static Firebase.LoadResult load(String id) {
        // Holds the callback's value; it stays null if the callback has not run by the time settle
        // returns.
        AtomicReference<Firebase.LoadResult> result = new AtomicReference<>();
        Firebase.loadBuild(steve, id, result::set);
        server.settle();
        return result.get();
    }

    @Test
    void withoutASelectedBuildTheAccountCountsAsNotConnected() {
        assertEquals(Firebase.LoadResult.NOT_CONNECTED, load(null));
        server.run("Steve /connectaccounts");
        server.settle();
        // Even after /connectaccounts, which finds no account to link here, an empty ID still
        // counts as not connected.
        assertEquals(Firebase.LoadResult.NOT_CONNECTED, load(""));
    }

    @Test
    void anUnknownBuildOrADownSiteFailsAndKeepsTheLoadedBuild() {
        // A build ID set beforehand must survive both failed loads.
        Variables.SetBuildID(uuid, "before");
        // An ID of the usual 20-character form that the site does not hold.
        assertEquals(Firebase.LoadResult.FAILED, load("AAAAAAAAAAAAAAAAAAAA"));
        String url = Variables.url;
        Variables.url = "http://127.0.0.1:1";
        try {
            // Even an existing build fails to load while the site cannot be reached.
            assertEquals(Firebase.LoadResult.FAILED, load("qRi3mpfl4inn4juICRJO"));
        } finally {
            Variables.url = url;
        }
        assertEquals("before", Variables.GetBuildID(uuid));
    }

    @Test
    void blocksThisServerLacksAreReplacedByTheirShorterNameOrStone() throws Exception {
        // Expected: pale_oak_stairs and glowing_oak_stairs become oak_stairs, and the other three
        // become stone.
        String[] names = {"pale_oak_stairs", "mymod_glowing_thing", "cherry_planks", "glowing_oak_stairs", "warped_wart_block"};
        List<Object> blocks = new ArrayList<>();
        List<String> data = new ArrayList<>();
        for (String name : names) {
            blocks.add("\"" + name + "\"");
            // State data is given only for the two stairs; every other entry is null.
            data.add(name.startsWith("pale_oak_stairs") ? "\"[facing=east,half=bottom,shape=straight,waterlogged=false]\""
                    : name.startsWith("glowing") ? "\"[glow=true]\"" : null);
        }
        // A sixth block, known to the server and given by ID, must pass through unchanged.
        blocks.add(Functions.getBlockIdByName("stone"));
        data.add(null);
        // The 6x1x1 size matches the six entries.
        String id = Firebase.sendStructureData(uuid, blocks, data, "{}", List.of(6, 1, 1), "north", "odd");
        assertEquals(Firebase.LoadResult.LOADED, load(id));
        List<Object> ids = Variables.GetBuildIDs(uuid);
        assertEquals(List.of("minecraft:oak_stairs", "minecraft:stone", "minecraft:stone", "minecraft:oak_stairs",
                "minecraft:stone"), ids.subList(0, 5));
        assertEquals("minecraft:stone", Functions.getBlockByIdOrName(ids.get(5)));
        // The pale oak stairs' state fits oak_stairs and is kept.
        assertEquals("[facing=east,half=bottom,shape=straight,waterlogged=false]", Variables.GetBuildData(uuid).get(0));
        // The glow=true state of glowing_oak_stairs does not survive the replacement.
        assertNull(Variables.GetBuildData(uuid).get(3));
        // All five unknown names count as incompatible; the known stone does not.
        assertEquals(5, Variables.GetBuildIncompatibleBlocks(uuid));
        List<String> examples = Variables.GetBuildIncompatibleExamples(uuid);
        assertEquals(5, examples.size());
        // Examples keep the input order, so the second one belongs to mymod_glowing_thing.
        assertEquals("mymod_glowing_thing,stone,1", examples.get(1));
    }
}
