/*
 * Tests the two selection corners: setting them by command and with the Position Selector stick,
 * clearing them, and the outline drawn for a player once both are set. No site accounts are
 * needed, so the server boots with the seed alone. Each test uses its own player so corner state
 * does not leak between tests. The nested listener records whether the plugin cancelled the
 * stick's click.
 */
package de.peldenix.buildpaste;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1-4 and 16: corners, clearing them, the Position Selector and the selection outline. */
class SelectionJobsTest extends JobTestBase {

    @BeforeAll
    static void start() throws Exception {
        boot();
        // Sel, Sel2 and Sel3 each serve one test; Sel4 joins inside job16.
        run("join Sel op", "join Sel2 op", "join Sel3 op");
    }

    @Test
    void job1_cornersAreSetWithATeleportButtonAndTheUploadHintOnceBothAre() {
        String out = run("Sel /pos1");
        // Players join at 0 64 0, so /pos1 takes that block; the upload hint is withheld until
        // both corners exist.
        has(out, "[Sel] Pos1 was set to (0, 64, 0){RUN_COMMAND /tp 0 64 0}");
        assertFalse(out.contains("/upload{"), out);
        has(run("tp Sel 2 66 -3", "Sel /pos2"), "[Sel] Pos2 was set to (2, 66, -3){RUN_COMMAND /tp 2 66 -3}",
                "[Sel] Look at the front of your build and type /upload{RUN_COMMAND /upload}");
        // Setting a corner again while the other one is set shows the hint once more.
        has(run("Sel /pos1"), "[Sel] Pos1 was set to (2, 66, -3)", "type /upload{RUN_COMMAND /upload}");
    }

    @Test
    void job2_removeposClearsBothCorners() {
        run("tp Sel2 5 64 5", "Sel2 /pos1", "tp Sel2 6 65 6", "Sel2 /pos2");
        has(run("Sel2 /removepos"), "[Sel2] All positions were removed");
        // After /removepos, the upload is refused because the corners are missing.
        has(run("Sel2 /upload"), "[Sel2] Select two positions before uploading");
    }

    /** Records whether the main-hand click reached the last listener cancelled. */
    public static class Watch implements Listener {
        /**
         * Boolean rather than boolean, so null can mean no main-hand click has been seen since the
         * last reset.
         */
        static Boolean cancelled;

        /**
         * MONITOR runs after every other priority, so it sees the final cancelled state.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void on(PlayerInteractEvent e) {
            // Bukkit fires one interact event for each hand, so off-hand events are skipped to
            // keep only the click being tested.
            if (e.getHand() == EquipmentSlot.HAND) {
                cancelled = e.isCancelled();
            }
        }
    }

    @Test
    void job3and4_theSelectorIsAStickThatSetsTheCornersToTheClickedBlocksAndCancelsTheClick() {
        run("Sel3 /selector");
        has(run("inventory Sel3"), "[Sel3] slot 0* minecraft:stick x1 {name=\"Position Selector\"");
        // Registered under the plugin, so it observes the same events as the plugin's own interact
        // handler.
        server.registerEvents(new Watch(), server.getPlugin("BuildPaste"));
        has(run("Sel3 click left 1 63 1"), "[Sel3] Pos1 was set to (1, 63, 1)");
        assertEquals(Boolean.TRUE, Watch.cancelled);
        // Reset so that the next check reflects only the right click.
        Watch.cancelled = null;
        has(run("Sel3 click right -4 63 7"), "[Sel3] Pos2 was set to (-4, 63, 7)", "type /upload");
        assertEquals(Boolean.TRUE, Watch.cancelled);
    }

    @Test
    void job16_bothCornersSetDrawAnOutlineForThePlayerEveryTick() {
        run("join Sel4", "Sel4 /pos1", "tp Sel4 3 66 2", "Sel4 /pos2");
        // Two ticks give the outline time to be drawn.
        server.tick(2);
        String outline = run("entities");
        // An outline entity shown only to Sel4 must exist now, and none may remain after
        // /removepos.
        assertTrue(outline.lines().anyMatch(l -> l.contains("shown-to=[Sel4]")), outline);
        run("Sel4 /removepos");
        server.tick(2);
        outline = run("entities");
        assertFalse(outline.contains("shown-to=[Sel4]"), outline);
    }
}
