/*
 * Runs against a server that JobTestBase boots once for the class. The first test places a 5x2x3
 * build at the position computePastePosition gives for a hit block, then checks that the box from
 * PreviewGeometry.bounds is centred on that block and starts one layer above it, for both upload
 * facings and all four paste facings. The second test builds a 3x1x2 selection and uploads it
 * while facing each way in turn. It then pastes facing one quarter turn on and checks that every
 * block and the stairs' facing land where a rigid turn puts them.
 */
package de.peldenix.buildpaste.placer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldenix.buildpaste.JobTestBase;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlacerServerTest extends JobTestBase {

    static final String[] DIRS = {"north", "east", "south", "west"};
    /** Bukkit yaw of each facing in DIRS, and the unit steps ahead and to the right of it (x, z). */
    static final float[] YAW = {180, 270, 0, 90};
    static final int[][] AHEAD = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /**
     * Each RIGHT entry equals the AHEAD entry of the next facing: north's right (1, 0) is east's
     * ahead.
     */
    static final int[][] RIGHT = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    @Test
    void thePlacerCentresTheBuildOnTheAimedBlockOneAbove() {
        Block hit = server.world("world").getBlockAt(10, 63, 20);
        Vector size = new Vector(5, 2, 3);
        for (String up : new String[] {"north", "east"}) {
            for (String dir : DIRS) {
                int[] box = PreviewGeometry.bounds(BuildPlacerManager.computePastePosition(hit, size, up, dir), size, up, dir);
                String what = up + ">" + dir + " " + java.util.Arrays.toString(box);
                // Width 5 and depth 3 are both odd, so an exact centre exists: min x plus max x is
                // 20 for x 8..12 or 9..11, centring on x 10; the z sum 40 centres on z 20 the same
                // way.
                assertEquals(20, box[0] + box[3], what);
                assertEquals(40, box[2] + box[5], what);
                // The lowest layer must sit at y 64, one above the hit block at y 63.
                assertEquals(64, box[1], what);
            }
        }
    }

    /** Each block of a 3x1x2 selection is told apart; the stairs face east. */
    static final String[] BLOCKS = {"oak_planks", "stone", "bricks", "glass", "oak_stairs", "dirt"};

    @Test
    void uploadedFacingOneWayAndPastedFacingAnotherTheBuildTurnsAsAWhole() {
        // Steve joins as an op, which PermissionTest shows passes checkPermissions for every type.
        run("join Steve op");
        World world = server.world("world");
        for (int f = 0; f < 4; f++) {
            for (int i = 0; i < 6; i++) {
                // i % 3 gives x 20..22 and i / 3 gives z 30..31, so block 4, the stairs, sits at
                // (21, 64, 31).
                run("setblock " + (20 + i % 3) + " 64 " + (30 + i / 3) + " minecraft:" + BLOCKS[i] + (i == 4 ? "[facing=east]" : ""));
            }
            // pos1 and pos2 span the six blocks; the upload is made standing at yaw YAW[f], so the
            // uploaded facing is DIRS[f].
            String out = run("tp Steve 20 64 30", "Steve /pos1", "tp Steve 22 64 31", "Steve /pos2",
                    "tp Steve 21 64 40 " + YAW[f] + " 0", "Steve /upload turn test");
            // g is the next facing clockwise, so each run pastes a quarter turn from its upload;
            // px gives each run its own x: 200, 220, 240 and 260.
            int g = (f + 1) % 4;
            int px = 200 + 20 * f;
            int pz = 200;
            out = run("tp Steve " + px + " 64 " + pz + " " + YAW[g] + " 0", "Steve /paste " + uploadedId(out));
            assertTrue(out.contains("6 blocks pasted successfully"), out);
            // The smallest right and ahead coordinates under the upload facing, so r and a below
            // start at 0; for north, r is x minus 20 and a is 31 minus z.
            int minR = Integer.MAX_VALUE;
            int minA = Integer.MAX_VALUE;
            for (int i = 0; i < 6; i++) {
                minR = Math.min(minR, RIGHT[f][0] * (20 + i % 3) + RIGHT[f][1] * (30 + i / 3));
                minA = Math.min(minA, AHEAD[f][0] * (20 + i % 3) + AHEAD[f][1] * (30 + i / 3));
            }
            for (int i = 0; i < 6; i++) {
                int r = RIGHT[f][0] * (20 + i % 3) + RIGHT[f][1] * (30 + i / 3) - minR;
                int a = AHEAD[f][0] * (20 + i % 3) + AHEAD[f][1] * (30 + i / 3) - minA;
                // r + 1 steps to the right of the paste facing and a steps ahead of it; for f = 0
                // and g = 1, block 0 at (20, 30) has r = 0 and a = 1 and is expected at (201, 64,
                // 201).
                int x = px + (r + 1) * RIGHT[g][0] + a * AHEAD[g][0];
                int z = pz + (r + 1) * RIGHT[g][1] + a * AHEAD[g][1];
                // Because g is always one step after f, this index works out to 2 in every run, so
                // the east-facing stairs are expected to face south.
                String expected = "minecraft:" + BLOCKS[i] + (i == 4 ? "[facing=" + DIRS[(1 + g - f + 4) % 4]
                        + ",half=bottom,shape=straight,waterlogged=false]" : "");
                // The whole state string is compared, so a wrong block or any changed state fails
                // the run.
                assertEquals(expected, world.getBlockAt(x, 64, z).getBlockData().getAsString(),
                        "uploaded facing " + DIRS[f] + ", pasted facing " + DIRS[g] + ": block " + i);
            }
        }
    }
}
