/*
 * Draws a selected cuboid for one player as a wireframe of twelve thin block display edges. update
 * turns the two corners into a min/max block box, drops the outline when the corners can't be
 * used, and rebuilds only when the box changed or a spawned display became invalid. build always
 * clears first, records the box and world, then spawns each edge through edge. One failed spawn
 * sets spawnFailed, skips the remaining edges and clears what was spawned, so the outline is
 * either complete or absent.
 */
package de.peldenix.buildpaste.placer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class SelectionOutline implements SelectionRenderer {

    /** The material the edges are drawn with. */
    private static final Material EDGE_MATERIAL = Material.LIME_STAINED_GLASS;

    /** The alpha of the faces. */
    private static final int FACE_ALPHA = 0;

    /** The color the faces are tinted with. */
    private static final Color FACE_COLOR = Color.fromRGB(128, 199, 31);

    /** How far, in blocks, the faces are pushed out in front of the blocks they cover. */
    private static final float FACE_OUTSET = 0.02f;

    private final Plugin plugin;
    private final Player player;
    /**
     * Every display of the current outline; clear removes them all and empties the list.
     */
    private final List<Display> displays = new ArrayList<>();

    /**
     * World of the last build; clear sets it to null, which makes isIntact fail and forces the
     * next update to rebuild.
     */
    private World world;
    private int minX, minY, minZ, maxX, maxY, maxZ;
    private int builtAlpha;
    /**
     * Set by edge when a spawn returns null and reset at the start of each build.
     */
    private boolean spawnFailed;

    public SelectionOutline(final Plugin plugin, final Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    @Override
    public void update(final Location pos1, final Location pos2) {
        // Null corners, unloaded worlds, corners in different worlds or a player in another world
        // all remove the outline instead of drawing it.
        if (pos1 == null || pos2 == null || !pos1.isWorldLoaded() || !pos2.isWorldLoaded()
                || !pos1.getWorld().equals(pos2.getWorld()) || !player.getWorld().equals(pos1.getWorld())) {
            clear();
            return;
        }

        // Corners may come in any order: pos1 x 12 and pos2 x 10 give minX 10 and maxX 12.
        final int nMinX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        final int nMinY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        final int nMinZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        final int nMaxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        final int nMaxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        final int nMaxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());

        // Only the column of the min corner is checked; if it can't hold entities, nothing is
        // drawn.
        if (!BuildPreview.canHoldEntities(pos1.getWorld(), nMinX, nMinZ)) {
            clear();
            return;
        }

        final boolean same = nMinX == minX && nMinY == minY && nMinZ == minZ && nMaxX == maxX && nMaxY == maxY
                && nMaxZ == maxZ && builtAlpha == FACE_ALPHA;
        // The stored box starts at zeros, so a new renderer can match a box at the origin.
        // isIntact then fails on the empty list, and it also fails when any display was removed,
        // so the outline is rebuilt.
        if (same && isIntact()) {
            return;
        }

        build(pos1.getWorld(), nMinX, nMinY, nMinZ, nMaxX, nMaxY, nMaxZ);
    }

    @Override
    public void clear() {
        for (final Display display : displays) {
            display.remove();
        }
        displays.clear();
        world = null;
    }

    private boolean isIntact() {
        if (displays.isEmpty() || world == null || !world.equals(player.getWorld())) {
            return false;
        }
        for (final Display display : displays) {
            if (!display.isValid()) {
                return false;
            }
        }
        return true;
    }

    private void build(final World world, final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) {
        // Removes the previous frame, so two outlines never exist at once.
        clear();

        this.world = world;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        builtAlpha = FACE_ALPHA;
        spawnFailed = false;

        final Location base = new Location(world, minX, minY, minZ);
        // Sizes count blocks inclusively, so minX 10 to maxX 12 gives lx 3.
        final float lx = maxX - minX + 1;
        final float ly = maxY - minY + 1;
        final float lz = maxZ - minZ + 1;

        final float outset = BuildPreview.EDGE_OUTSET;
        final float thickness = BuildPreview.EDGE_THICKNESS;

        // Each edge reaches outset past both ends, so the frame sits just outside the blocks.
        final float elx = lx + 2 * outset;
        final float ely = ly + 2 * outset;
        final float elz = lz + 2 * outset;

        // Every edge is drawn as its own block: twelve thin cuboids that together
        // trace the frame of the area.
        final BlockData edge = EDGE_MATERIAL.createBlockData();

        // There are two offsets per axis. The near edge starts at -outset, and the far edge is
        // placed so that its outer face ends at l + outset; with lx 3 it ends at 3 + outset.
        final float[] xs = {-outset, -outset + elx - thickness};
        final float[] ys = {-outset, -outset + ely - thickness};
        final float[] zs = {-outset, -outset + elz - thickness};

        // This loop makes four edges along x, one for each pair of y and z offsets; the next two
        // loops add four along y and four along z.
        for (final float y : ys) {
            for (final float z : zs) {
                edge(base, edge, -outset, y, z, elx, thickness, thickness);
            }
        }
        for (final float x : xs) {
            for (final float z : zs) {
                edge(base, edge, x, -outset, z, thickness, ely, thickness);
            }
        }
        for (final float x : xs) {
            for (final float y : ys) {
                edge(base, edge, x, y, -outset, thickness, thickness, elz);
            }
        }

        // If spawning failed, leave nothing behind for isIntact to misjudge.
        if (spawnFailed) {
            clear();
        }
    }

    private void edge(final Location base, final BlockData blockData, final float tx, final float ty, final float tz, final float sx, final float sy, final float sz) {
        // After the first failure the remaining edges are skipped, and build then clears the
        // partial frame.
        if (spawnFailed) {
            return;
        }

        // The translation places the edge relative to base, the corner of the min block, and the
        // scale stretches the unit block to the edge's length and thickness, with no rotation.
        final Transformation transformation = new Transformation(
                new Vector3f(tx, ty, tz),
                new Quaternionf(),
                new Vector3f(sx, sy, sz),
                new Quaternionf());

        final BlockDisplay display = BuildPreview.spawnDisplay(plugin, player, world, base, blockData, transformation, 1, false);
        if (display == null) {
            spawnFailed = true;
        } else {
            displays.add(display);
        }
    }

    private void face(final Location base, final Color color, final float ox, final float oy, final float oz, final float ux, final float uy, final float uz, final float vx, final float vy, final float vz) {
        if (spawnFailed) {
            return;
        }
        if (!FaceQuad.spawn(displays, plugin, player, world, base, new Vector3f(ox, oy, oz), new Vector3f(ux, uy, uz), new Vector3f(vx, vy, vz), color, 1, true)) {
            spawnFailed = true;
        }
    }
}
