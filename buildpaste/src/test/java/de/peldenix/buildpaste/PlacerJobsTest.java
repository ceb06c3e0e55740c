/*
 * Checks the Build Placer. /buildplacer gives a named blaze rod, and /bindbuild writes the
 * account's selected build onto the held rod. While the rod is held, the player sees action-bar
 * prompts and a preview drawn as entities shown to them alone; a right click rotates the build and
 * a left click places it. Two helpers read Pl's action bar and the entity listing. Ticks are
 * advanced by hand because the prompts and preview change only when ticks run.
 */
package de.peldenix.buildpaste;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldenix.buildpaste.items.BuildPlacerItem;

import net.md_5.bungee.api.ChatColor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 13-15: the Build Placer, binding a build to it and using it. */
class PlacerJobsTest extends JobTestBase {

    static final String HUT = "qRi3mpfl4inn4juICRJO";
    static final String SIGNPOST = "p8LQhxa0lO7CxjafflKL";

    @BeforeAll
    static void start() throws Exception {
        boot("Bi", "Pl");
        // Pg only takes the item and needs no account; Bi and Pl are linked so that /setbuild can
        // store their builds.
        run("join Pg op", "join Bi op", "join Pl op", "Bi /connectaccounts", "Pl /connectaccounts");
    }

    @Test
    void job13_buildplacerGivesANamedBlazeRod() {
        has(run("Pg /buildplacer"), "[Pg] You received the Build Placer");
        has(run("inventory Pg"), "[Pg] slot 0* minecraft:blaze_rod x1 {name=\"Build Placer\"");
    }

    @Test
    void job14_bindbuildWritesTheSelectedBuildOntoTheHeldPlacer() {
        // Bi holds nothing yet, so binding is refused.
        has(run("Bi /bindbuild"), "[Bi] You can only bind builds to the Build Placer item");
        has(run("Bi /buildplacer", "Bi /setbuild " + SIGNPOST, "Bi /bindbuild"), "[Bi] Example Signpost bound successfully");
        assertEquals(SIGNPOST, BuildPlacerItem.getBoundBuild(server.player("Bi").getInventory().getItemInMainHand()));
        has(run("inventory Bi"), "Example Signpost");
    }

    static String bar() {
        // Colour codes are stripped so the text can be compared exactly.
        return ChatColor.stripColor(server.player("Pl").actionBar());
    }

    static boolean preview() {
        // True only while some preview entity lists Pl as its sole viewer.
        return run("entities").lines().anyMatch(l -> l.contains("buildpaste_preview") && l.contains("shown-to=[Pl]"));
    }

    @Test
    void job15_thePlacerLoadsPreviewsTurnsAndPlacesTheBuild() {
        // Yaw 0 and pitch 60 aim downward at the ground ahead, where the preview is placed.
        run("Pl /buildplacer", "Pl /setbuild " + HUT, "tp Pl 0.5 64 0.5 0 60");
        server.tick(2);
        assertEquals("Build Placer: left click to load your selected build", bar());
        run("Pl click left");
        server.tick(10);
        // After loading, the prompt names the current facing; the right click later turns it from
        // south to west.
        assertEquals("Left click: place   Right click: rotate (south)", bar());
        assertTrue(preview());
        String aimed = run("entities");
        // The preview shows the build's blocks, not air.
        assertFalse(aimed.contains("block=minecraft:air"), aimed);
        run("tp Pl 0.5 64 0.5 0 30");
        server.tick(2);
        // Raising the aim to pitch 30 moves the target spot, so the preview entities change.
        assertNotEquals(aimed, run("entities"));
        run("Pl click right");
        assertEquals("Left click: place   Right click: rotate (west)", bar());
        server.tick(5);
        server.takeOutput();
        // Both clicks are sent before settle, so the second arrives while the first paste is still
        // pending; the test requires exactly one paste and no "still being placed" message.
        server.run("Pl click left");
        server.run("Pl click left");
        server.settle();
        String out = String.join("\n", server.takeOutput());
        // Split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of times the message occurs.
        assertEquals(1, out.split("27 blocks pasted successfully", -1).length - 1, out);
        assertFalse(out.contains("still being placed"), out);
        // The hut's chest must appear in the region around the aimed spot.
        has(run("show -6 64 -2 6 66 12"), "minecraft:chest[");
        // Switching away from the placer must remove Pl's preview within two ticks.
        run("Pl slot 5");
        server.tick(2);
        assertFalse(preview());
    }
}
