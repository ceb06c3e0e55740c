/*
 * Checks that the paste order from Functions.buildPlacementOrder puts each block of a 2x3x4 build
 * where PreviewGeometry.localToWorld shows it, for both upload facings and all four paste facings.
 * It also checks that no two blocks share a position and that PreviewGeometry.bounds matches the
 * box of the placed blocks. A second test pins the cut-offs of BuildPlacerManager.isHeld.
 */
package de.peldenix.buildpaste.placer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldenix.buildpaste.util.Functions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class PlacementTest {

    static final String[] DIRS = {"north", "east", "south", "west"};
    static final String[] UPLOADS = {"north", "east"};

    /**
     * Uses floored block coordinates, so two vectors in the same block give equal keys and can be
     * counted in a set.
     */
    static String key(Vector v) {
        return v.getBlockX() + "," + v.getBlockY() + "," + v.getBlockZ();
    }

    @Test
    void pasteOrderPutsEachBlockWhereThePreviewShowsIt() {
        Vector pos = new Vector(10, 64, -20);
        Vector size = new Vector(2, 3, 4);
        for (String up : UPLOADS) {
            for (String dir : DIRS) {
                List<Vector> order = Functions.buildPlacementOrder(pos, size, up, dir);
                // 24 is 2 * 3 * 4, one entry per block of the build.
                assertEquals(24, order.size(), up + ">" + dir);
                Set<String> seen = new HashSet<>();
                int[] box = {99, 99, 99, -99, -99, -99};
                for (int x = 0; x < 2; x++) {
                    for (int y = 0; y < 3; y++) {
                        for (int z = 0; z < 4; z++) {
                            Vector w = PreviewGeometry.localToWorld(pos, size, up, dir, x, y, z);
                            // The order list is read at PreviewGeometry.index with the y and z
                            // extents 3 and 4, so the placer and the preview must share one
                            // indexing.
                            Vector placed = order.get(PreviewGeometry.index(x, y, z, 3, 4));
                            assertEquals(key(w), key(placed), up + ">" + dir + " block " + x + y + z);
                            seen.add(key(w));
                            // Offset of the placed block from pos (10, 64, -20); a block at (11,
                            // 65, -18) gives (1, 1, 2).
                            int[] c = {placed.getBlockX() - 10, placed.getBlockY() - 64, placed.getBlockZ() + 20};
                            for (int i = 0; i < 3; i++) {
                                box[i] = Math.min(box[i], c[i]);
                                box[i + 3] = Math.max(box[i + 3], c[i]);
                            }
                        }
                    }
                }
                // If two local blocks mapped to one world block, the set would hold fewer than 24
                // keys.
                assertEquals(24, seen.size(), up + ">" + dir + ": blocks overlap");
                int[] bounds = PreviewGeometry.bounds(pos, size, up, dir);
                // Adding pos back turns the offsets into world coordinates, so bounds must be
                // {minX, minY, minZ, maxX, maxY, maxZ} of the placed blocks.
                assertArrayEquals(new int[] {box[0] + 10, box[1] + 64, box[2] - 20, box[3] + 10, box[4] + 64, box[5] - 20},
                        bounds, up + ">" + dir + ": outline differs from the pasted blocks");
            }
        }
    }

    @Test
    void heldClicksAreToldFromSingleClicks() {
        // With the other values fixed, a first argument of 6 passes and 5 fails, and a last
        // argument of 104 passes and 105 fails.
        assertTrue(BuildPlacerManager.isHeld(6, 100, 50, 104));
        assertFalse(BuildPlacerManager.isHeld(5, 100, 50, 104));
        assertFalse(BuildPlacerManager.isHeld(6, 100, 50, 105));
        // With a first argument of 0, a third argument of 103 passes and 102 fails.
        assertTrue(BuildPlacerManager.isHeld(0, 10, 103, 104));
        assertFalse(BuildPlacerManager.isHeld(0, 10, 102, 104));
        // Half of Long.MIN_VALUE keeps differences against 0 within long range (0 minus it is
        // 2^62), and the result must be false.
        assertFalse(BuildPlacerManager.isHeld(0, Long.MIN_VALUE / 2, Long.MIN_VALUE / 2, 0));
    }
}
