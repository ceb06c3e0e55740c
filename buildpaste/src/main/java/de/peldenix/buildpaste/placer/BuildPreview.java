package de.peldenix.buildpaste.placer;

import de.peldenix.buildpaste.util.Compat;
import de.peldenix.buildpaste.util.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Ghost preview pinned to a block-snapped <em>anchor</em> position. All displays are spawned hidden
 * ({@code setVisibleByDefault(false)}) and shown only to the owning player.
 *
 * <p>It has two renders:
 * <ul>
 *   <li>with {@link #BLOCK_PREVIEW} on and at most {@link #MAX_PREVIEW_BLOCKS} visible blocks, the
 *     blocks themselves as glowing {@link BlockDisplay}s. Air, non-renderable types and blocks enclosed
 *     on all six sides are skipped.</li>
 *   <li>otherwise a frame outlining the build volume: a glass bottom, thin faces and edge rails.</li>
 * </ul>
 */
public class BuildPreview implements PreviewRenderer {

        /**
         * Whether the build's blocks are previewed as ghost {@link BlockDisplay}s when no more than
         * {@link #MAX_PREVIEW_BLOCKS} of them are visible. Otherwise the frame is shown.
         */
        public static boolean BLOCK_PREVIEW = false;

        /** Maximum block displays per preview; beyond this only the frame is shown. */
        public static final int MAX_PREVIEW_BLOCKS = 2000;
        /** Above this many block displays, anchor moves are throttled and interpolated longer. */
        private static final int LARGE_BUILD_BLOCKS = 800;

        private static final Material EDGE_MATERIAL = Material.WHITE_CONCRETE;
        private static final Material FACE_MATERIAL = Material.GLASS;
        private static final Material BOTTOM_MATERIAL = Material.WHITE_STAINED_GLASS;
        static final float EDGE_THICKNESS = 0.06f;
        static final float EDGE_OUTSET = 0.03f;

        private static final float FACE_THICKNESS = 0.01f;
        private static final float FACE_INSET = 0.02f;

        /** Scale for block displays, centred in their cell, leaving a small gap to the neighbours. */
        private static final float BLOCK_SCALE = 0.9f;
        /** Glow colour of the block displays. */
        private static final Color GLOW_COLOR = Color.fromRGB(90, 230, 255);

        private final Plugin plugin;
        private final Player player;
        private final List<Display> displays = new ArrayList<>();
        private World world;
        private Vector builtAnchor;
        private Vector builtOffset;
        private String builtDirection;
        private List<Object> builtIds;
        /** Whether the current render is the frame only. */
        private boolean outlineOnly;
        /** Whether the displays exceed {@link #LARGE_BUILD_BLOCKS} - decides the interpolation handling. */
        private boolean large;
        /** Set when a spawn fails mid-build; {@link #build} cleans up instead of keeping a partial ghost. */
        private boolean spawnFailed;
        private int moveCooldown;
        /** Visible blocks counted by the last build (capped just above {@link #MAX_PREVIEW_BLOCKS}). */
        private int visibleBlocks;

        public BuildPreview(Plugin plugin, Player player) {
            this.plugin = plugin;
            this.player = player;
        }

        /**
         * Moves or rebuilds the ghost. {@code pos} is where the build sits in the world, {@code anchor}
         * where its displays are pinned. Rebuilds when the displays are gone or invalid, or the direction,
         * the id list or the offset of {@code pos} from {@code anchor} changed; otherwise only teleports
         * the displays when the anchor moved.
         */
        @Override
        public void update(Vector anchor, Vector pos, String direction, Vector size, String uploadDirection, List<Object> ids,
                           List<String> data) {
            Vector offset = pos.clone().subtract(anchor);
            // The id list is compared by identity, so passing a new list instance forces a
            // rebuild, while changes made inside the same list do not.
            boolean rebuild = displays.isEmpty() || !isIntact() || !direction.equals(builtDirection)
                    || ids != builtIds || !offset.equals(builtOffset);
            if (rebuild)
                build(anchor, pos, direction, size, uploadDirection, ids, data);
            else if (!anchor.equals(builtAnchor))
                moveTo(anchor, pos, direction, size, uploadDirection, ids, data);
        }

        public boolean isOutlineOnly() {
            return outlineOnly;
        }

        /** Visible blocks counted by the last build. */
        public int getVisibleBlocks() {
            return visibleBlocks;
        }

        @Override
        public void clear() {
            for (Display display : displays) display.remove();
            displays.clear();
            world = null;
            builtAnchor = null;
            builtOffset = null;
            builtDirection = null;
            builtIds = null;
        }

        /** Whether all displays still exist in the player's current world. */
        private boolean isIntact() {
            if (displays.isEmpty() || !player.getWorld().equals(world)) return false;
            for (Display display : displays)
                if (!display.isValid()) return false;
            return true;
        }

        /** Whether the chunk containing the given block column is loaded. */
        static boolean canHoldEntities(World world, int blockX, int blockZ) {
            // Arithmetic shift gives the chunk coordinate, also for negatives: block -17 is in
            // chunk -2, block 15 in chunk 0.
            return world.isChunkLoaded(blockX >> 4, blockZ >> 4);
        }

        private void build(Vector anchor, Vector pos, String direction, Vector size, String uploadDirection,
                List<Object> ids, List<String> data) {
            // A failed build leaves nothing rather than a partial ghost.
            clear();
            World currentWorld = player.getWorld();
            // Returning here leaves no displays and no built state, so every later update tries a
            // full build again until the chunk is loaded.
            if (!canHoldEntities(currentWorld, anchor.getBlockX(), anchor.getBlockZ())) return;
            // Must be set before blockLocation and the spawns, which read this field.
            world = currentWorld;
            Location base = blockLocation(anchor);
            // Frame only unless the block render below takes over.
            outlineOnly = true;
            large = false;
            visibleBlocks = 0;
            spawnFailed = false;
            if (BLOCK_PREVIEW) {
                int sizeX = size.getBlockX(), sizeY = size.getBlockY(), sizeZ = size.getBlockZ();
                // Cells beyond the shorter of the two lists count as empty. For example, a 4x2x3
                // cuboid (24 cells) with 20 ids gives 20. This also keeps data.get(index) in range
                // for every collected index.
                int total = Math.min(sizeX * sizeY * sizeZ, Math.min(ids.size(), data.size()));
                Material[] materials = resolveMaterials(ids, total);
                List<int[]> visible = collectVisible(materials, sizeX, sizeY, sizeZ, total);
                visibleBlocks = visible.size();
                // collectVisible stops at MAX_PREVIEW_BLOCKS + 1, so the count is exact only up to
                // the cap, and anything above it selects the frame.
                if (visible.size() <= MAX_PREVIEW_BLOCKS) {
                    outlineOnly = false;
                    // Must be set before spawning, because add reads it for the teleport duration.
                    large = visible.size() > LARGE_BUILD_BLOCKS;
                    spawnBlocks(base, anchor, pos, size, uploadDirection, direction, visible, materials, data);
                }
            }
            if (outlineOnly) spawnOutline(base, anchor, pos, size, uploadDirection, direction);
            // Any failed spawn discards everything, including a frame drawn after it. The cleared
            // state makes the next update rebuild.
            if (spawnFailed) {
                clear();
                return;
            }
            // A fresh build may move on the very next update.
            moveCooldown = 0;
            builtAnchor = anchor.clone();
            builtOffset = pos.clone().subtract(anchor);
            builtDirection = direction;
            // Kept as the same instance for the identity check in update.
            builtIds = ids;
        }

        private void moveTo(Vector anchor, Vector pos, String direction, Vector size, String uploadDirection,
                List<Object> ids, List<String> data) {
            // Large renders teleport on at most every other call. A skipped call leaves
            // builtAnchor unchanged, so the next update still sees the move and applies it.
            if (large && moveCooldown > 0) {
                moveCooldown--;
                return;
            }
            // Uses the world of the build. Clearing here makes the next update rebuild, and that
            // rebuild waits until the anchor's chunk is loaded.
            if (!canHoldEntities(world, anchor.getBlockX(), anchor.getBlockZ())) {
                clear();
                return;
            }
            Location target = blockLocation(anchor);
            boolean ok = true;
            for (Display display : displays) {
                // One failed teleport abandons the move and rebuilds at the new anchor, so
                // displays are never split between two anchors.
                if (!display.teleport(target)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                builtAnchor = anchor.clone();
                moveCooldown = large ? 1 : 0;
            } else {
                build(anchor, pos, direction, size, uploadDirection, ids, data);
            }
        }

        private Location blockLocation(Vector blockPos) {
            // Integer block corner. All display translations are measured from this point.
            return new Location(world, blockPos.getBlockX(), blockPos.getBlockY(), blockPos.getBlockZ());
        }

        /**
         * One preview display at the anchor block, translation in block offsets from it. Large renders
         * use a teleport duration of 2 ticks, others 1.
         */
        private void add(Location base, BlockData blockData, Transformation transformation, boolean glow) {
            // After the first failure, the remaining parts are not spawned.
            if (spawnFailed) return;
            BlockDisplay display = spawnDisplay(plugin, player, world, base, blockData, transformation,
                    large ? 2 : 1, glow);
            if (display == null) spawnFailed = true;
            else displays.add(display);
        }

        /**
         * Spawns one {@link BlockDisplay} visible only to {@code player}. Returns {@code null} when the
         * spawned entity is not valid; it is removed then.
         *
         * @param teleportDuration how many ticks the client interpolates teleports over
         */
        static BlockDisplay spawnDisplay(Plugin plugin, Player player, World world, Location location,
                BlockData blockData, Transformation transformation, int teleportDuration, boolean glow) {
            BlockDisplay display = Compat.spawn(world, location, BlockDisplay.class, e -> {
                // Hidden from everyone; only the owning player gets it shown.
                e.setVisibleByDefault(false);
                // Not saved with the chunk, so previews never outlive the session.
                e.setPersistent(false);
                e.setInvulnerable(true);
                e.setSilent(true);
                e.setGravity(false);
                e.addScoreboardTag(PreviewRenderer.TAG);
                e.setBlock(blockData);
                e.setTransformation(transformation);
                Compat.setTeleportDuration(e, teleportDuration);
                // Full block and sky light, so the ghost looks the same in dark places.
                e.setBrightness(new Display.Brightness(15, 15));
                e.setShadowStrength(0);
                e.setViewRange(10f);
                if (glow) {
                    e.setGlowing(true);
                    e.setGlowColorOverride(GLOW_COLOR);
                }
            });
            // Callers treat null as a failed spawn.
            if (!display.isValid()) {
                display.remove();
                return null;
            }
            // Required, because the display is hidden from everyone by default.
            player.showEntity(plugin, display);
            return display;
        }

        /**
         * Frame around the build's bounds: a glass bottom and thin faces inset by {@link #FACE_INSET},
         * plus twelve edge rails outset by {@link #EDGE_OUTSET}. Coordinates are relative to the anchor block.
         */
        private void spawnOutline(Location base, Vector anchor, Vector pos, Vector size, String uploadDirection, String direction) {
            int[] bounds = PreviewGeometry.bounds(pos, size, uploadDirection, direction);
            // Offset of the bounds' minimum corner from the anchor block.
            float ox = bounds[0] - anchor.getBlockX(), oy = bounds[1] - anchor.getBlockY(), oz = bounds[2] - anchor.getBlockZ();
            // Bounds are inclusive block coordinates, hence +1. For example, x from 10 to 14 gives
            // lx = 5.
            float lx = bounds[3] - bounds[0] + 1, ly = bounds[4] - bounds[1] + 1, lz = bounds[5] - bounds[2] + 1;
            // Faces: glass bottom, the others of FACE_MATERIAL.
            float inset = FACE_INSET, thin = FACE_THICKNESS;
            BlockData face = FACE_MATERIAL.createBlockData(), bottom = BOTTOM_MATERIAL.createBlockData();
            // Each face lies 0.02 inside the volume and is 0.01 thick.
            part(base, bottom, ox + inset, oy + inset, oz + inset, lx - 2 * inset, thin, lz - 2 * inset);     // bottom
            part(base, face, ox + inset, oy + ly - inset - thin, oz + inset, lx - 2 * inset, thin, lz - 2 * inset); // top
            part(base, face, ox + inset, oy + inset, oz + inset, lx - 2 * inset, ly - 2 * inset, thin);        // north
            part(base, face, ox + inset, oy + inset, oz + lz - inset - thin, lx - 2 * inset, ly - 2 * inset, thin); // south
            part(base, face, ox + inset, oy + inset, oz + inset, thin, ly - 2 * inset, lz - 2 * inset);        // west
            part(base, face, ox + lx - inset - thin, oy + inset, oz + inset, thin, ly - 2 * inset, lz - 2 * inset); // east
            // Edges: per axis 4 rails parallel to it, at the corners of the outset cuboid.
            float edge = EDGE_THICKNESS, outset = EDGE_OUTSET;
            // EDGE_OUTSET is half of EDGE_THICKNESS, so every rail is centred on a volume edge.
            // For example, with ox = 0 the near rail spans -0.03 to 0.03, and with lx = 5 the far
            // rail spans 4.97 to 5.03.
            float ex = ox - outset, ey = oy - outset, ez = oz - outset;
            float elx = lx + 2 * outset, ely = ly + 2 * outset, elz = lz + 2 * outset;
            BlockData edgeFace = EDGE_MATERIAL.createBlockData();
            float[] xs = {ex, ex + elx - edge}, ys = {ey, ey + ely - edge}, zs = {ez, ez + elz - edge};
            // Four rails along x, then four along y, then four along z: twelve edges in all.
            for (float y : ys) for (float z : zs) part(base, edgeFace, ex, y, z, elx, edge, edge);
            for (float x : xs) for (float z : zs) part(base, edgeFace, x, ey, z, edge, ely, edge);
            for (float x : xs) for (float y : ys) part(base, edgeFace, x, y, ez, edge, edge, elz);
        }

        private void part(Location base, BlockData blockData, float tx, float ty, float tz, float sx, float sy, float sz) {
            // The block model fills one unit cube, so with no rotation the translation is the
            // part's minimum corner and the scale is its size.
            Transformation transformation = new Transformation(new Vector3f(tx, ty, tz), new Quaternionf(),
                    new Vector3f(sx, sy, sz), new Quaternionf());
            add(base, blockData, transformation, false);
        }

        /**
         * The block render: every visible block as a glowing {@link BlockDisplay} at its rotated world
         * position. {@code visible} lists entries as {@code {index, x, y, z}}: the original index for
         * material and block data, plus the cuboid-local position.
         */
        private void spawnBlocks(Location base, Vector anchor, Vector pos, Vector size, String uploadDirection,
                String direction, List<int[]> visible, Material[] materials, List<String> data) {
            Map<String, BlockData> dataCache = new HashMap<>();
            // 0.9 scale leaves 0.05 on each side, which centres the block in its cell.
            float pad = (1f - BLOCK_SCALE) / 2f;
            for (int[] entry : visible) {
                int index = entry[0];
                Vector worldPos = PreviewGeometry.localToWorld(pos, size, uploadDirection, direction, entry[1], entry[2], entry[3]);
                // The same index selects material and data, because both lists are read in cuboid
                // order.
                BlockData blockData = blockDataFor(materials[index], data.get(index), uploadDirection, direction, dataCache);
                Vector3f translation = new Vector3f(
                        worldPos.getBlockX() - anchor.getBlockX() + pad,
                        worldPos.getBlockY() - anchor.getBlockY() + pad,
                        worldPos.getBlockZ() - anchor.getBlockZ() + pad);
                Transformation transformation = new Transformation(translation, new Quaternionf(),
                        new Vector3f(BLOCK_SCALE, BLOCK_SCALE, BLOCK_SCALE), new Quaternionf());
                add(base, blockData, transformation, true);
                // Stops early; build discards the partial render.
                if (spawnFailed) return;
            }
        }

        /** One material lookup per distinct block id. */
        private static Material[] resolveMaterials(List<Object> ids, int total) {
            Material[] materials = new Material[total];
            Map<String, Material> cache = new HashMap<>();
            for (int i = 0; i < total; i++) {
                String name = Functions.getBlockByIdOrName(ids.get(i));
                Material material = cache.get(name);
                // containsKey tells a cached unknown id (null) apart from a name not seen yet.
                if (material == null && !cache.containsKey(name)) {
                    // Names with the "minecraft:" prefix are looked up without it.
                    String key = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
                    // Null stays cached too - an unknown id is not looked up again.
                    material = Material.matchMaterial(key);
                    cache.put(name, material);
                }
                materials[i] = material;
            }
            return materials;
        }

        /**
         * Renderable blocks with at least one non-occluding neighbour. Stops after
         * {@link #MAX_PREVIEW_BLOCKS} + 1 entries, which is enough to decide whether the block render fits.
         */
        private static List<int[]> collectVisible(Material[] materials, int sizeX, int sizeY, int sizeZ, int total) {
            List<int[]> visible = new ArrayList<>();
            for (int x = 0; x < sizeX; x++)
                for (int y = 0; y < sizeY; y++)
                    for (int z = 0; z < sizeZ; z++) {
                        int i = PreviewGeometry.index(x, y, z, sizeY, sizeZ);
                        // The id list may be shorter than the cuboid - missing positions count as air.
                        if (i >= total) continue;
                        Material material = materials[i];
                        // A null material means the id matched no known type.
                        if (material == null || !material.isBlock() || material.isAir()) continue;
                        if (!isRenderable(material)) continue;
                        if (!isEnclosed(materials, x, y, z, sizeX, sizeY, sizeZ, total)) {
                            visible.add(new int[]{i, x, y, z});
                            // One entry past the cap is enough to show the render won't fit.
                            if (visible.size() > MAX_PREVIEW_BLOCKS) return visible;
                        }
                    }
            return visible;
        }

        /** Whether all six neighbours occlude the cell. */
        private static boolean isEnclosed(Material[] materials, int x, int y, int z, int sizeX, int sizeY, int sizeZ,
                                          int total) {
            return occludes(materials, x - 1, y, z, sizeX, sizeY, sizeZ, total)
                    && occludes(materials, x + 1, y, z, sizeX, sizeY, sizeZ, total)
                    && occludes(materials, x, y - 1, z, sizeX, sizeY, sizeZ, total)
                    && occludes(materials, x, y + 1, z, sizeX, sizeY, sizeZ, total)
                    && occludes(materials, x, y, z - 1, sizeX, sizeY, sizeZ, total)
                    && occludes(materials, x, y, z + 1, sizeX, sizeY, sizeZ, total);
        }

        /** Whether the cell holds an occluding block; positions outside the cuboid or the id list do not. */
        private static boolean occludes(Material[] materials, int x, int y, int z, int sizeX, int sizeY, int sizeZ, int total) {
            // Outside cells never occlude, so blocks on the cuboid's surface are always visible.
            if (x < 0 || y < 0 || z < 0 || x >= sizeX || y >= sizeY || z >= sizeZ) return false;
            int i = PreviewGeometry.index(x, y, z, sizeY, sizeZ);
            if (i >= total) return false;
            Material material = materials[i];
            return material != null && material.isOccluding();
        }

        /** Whether a block type is shown in the block render; signs, banners, heads, beds, fluids and others are not. */
        private static boolean isRenderable(Material material) {
            String n = material.name();
            // "SHULKER_BOX" without a leading underscore matches both the plain box and the
            // coloured variants.
            if (n.endsWith("_SIGN") || n.endsWith("_BANNER") || n.endsWith("_SKULL")
                    || n.endsWith("_BED") || n.endsWith("SHULKER_BOX")) return false;
            // PISTON_HEAD ends in "_HEAD" but stays renderable.
            if (n.endsWith("_HEAD") && !n.equals("PISTON_HEAD")) return false;
            switch (n) {
                case "CHEST":
                case "TRAPPED_CHEST":
                case "ENDER_CHEST":
                case "CONDUIT":
                case "END_GATEWAY":
                case "END_PORTAL":
                case "BARRIER":
                case "LIGHT":
                case "STRUCTURE_VOID":
                case "MOVING_PISTON":
                case "DECORATED_POT":
                case "BELL":
                case "WATER":
                case "LAVA":
                case "BUBBLE_COLUMN": return false;
                default: return true;
            }
        }

        /**
         * Block data rotated from {@code uploadDirection} to {@code direction} (see
         * {@link Functions#rotateBlock}), cached per type and rotated state. Missing or unparseable data
         * falls back to the type's default data.
         */
        private static BlockData blockDataFor(Material material, String data, String uploadDirection,
                String direction, Map<String, BlockData> cache) {
            String rotated = Functions.rotateBlock(data, uploadDirection, direction);
            // The material is part of the key, because the same state string can belong to
            // different types.
            String key = material.name() + '|' + rotated;
            BlockData blockData = cache.get(key);
            if (blockData != null) return blockData;
            // Null, empty or "null" data falls back to the type's default data.
            if (rotated != null && !rotated.isEmpty() && !"null".equalsIgnoreCase(rotated)) {
                try {
                    blockData = material.createBlockData(rotated);
                } catch (IllegalArgumentException ignored) {
                    blockData = null;
                }
            }
            if (blockData == null) blockData = material.createBlockData();
            // Fallbacks are cached too, so bad data is parsed only once per type.
            cache.put(key, blockData);
            return blockData;
        }
}
