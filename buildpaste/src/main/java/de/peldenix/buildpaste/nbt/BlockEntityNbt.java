/*
 * Reads and writes block entity data through Bukkit's structure API. capture saves a one-block
 * structure, pulls the block's NBT compound out of the gzip NBT and returns it as SNBT tagged with
 * the data version. apply parses each Pending's SNBT, strips coordinates, fills in a missing id
 * and, for untrusted callers, drops op-only entries and the op flag. It upgrades older tags in one
 * data-fixer call per version, then writes them in one of two ways: one in-memory structure whose
 * loaded states are copied onto the targets, or one structure per 16-block section placed with
 * adjacent blocks temporarily turned into barriers. structureRoot, paletteIndexOf and paletteEntry
 * build the structure NBT that both paths load.
 */
package de.peldenix.buildpaste.nbt;

import de.peldenix.buildpaste.util.Compat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.structure.Palette;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;

/**
 * Captures and restores block entity data through Bukkit's structure API.
 */
public final class BlockEntityNbt {

    /** marks the data version in a block's stored NBT. */
    public static final String DATA_VERSION_KEY = "BuildPasteDataVersion";

    /** Flag that is removed from the data of untrusted callers. */
    static final String OP_FLAG = "allow_op_features";

    /**
     * Only static members are used, so no instance is ever created.
     */
    private BlockEntityNbt() {
    }

    /** Block entity ids that are only applied for trusted callers. */
    static final Set<String> OP_ONLY_IDS = new HashSet<>(Arrays.asList(
            "minecraft:command_block",
            "minecraft:mob_spawner",
            "minecraft:structure_block",
            "minecraft:jigsaw",
            "minecraft:trial_spawner",
            "minecraft:vault",
            "minecraft:test_block",
            "minecraft:test_instance_block"));

    /**
     * One target position with its SNBT text; apply silently skips a null, empty or "null" (any
     * case) snbt.
     */
    public static final class Pending {
        final int x;
        final int y;
        final int z;
        final String snbt;

        public Pending(int x, int y, int z, String snbt) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.snbt = snbt;
        }
    }

    /**
     * Working state for one parsed Pending; upgradeOld may replace tag and version, or remove the
     * whole entry from the list.
     */
    private static final class Entry {
        final Pending pending;
        /** the block entity compound without coordinates. */
        Map<String, Object> tag;
        /**
         * The data version the tag is at; apply caps it at the server's current version.
         */
        int version;

        Entry(Pending pending, Map<String, Object> tag, int version) {
            this.pending = pending;
            this.tag = tag;
            this.version = version;
        }
    }

    /**
     * Reads the block entity at the given position into SNBT. A block
     * without block entity data yields null without a warning.
     */
    @SuppressWarnings("unchecked")
    public static String capture(Block b) {
        try {
            // A structure can store a one-block volume and that block's
            // block entity.
            StructureManager mgr = Bukkit.getStructureManager();
            Structure structure = mgr.createStructure();
            // A 1x1x1 size limits the structure to this one block, and false leaves entities out.
            structure.fill(b.getLocation(), new BlockVector(1, 1, 1), false);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Structure files are gzip-compressed NBT, which is why the bytes are read back with
            // readCompressed.
            mgr.saveStructure(buffer, structure);
            Map<String, Object> root =
                    NbtIo.readCompressed(buffer.toByteArray());

            Object blocks = root.get("blocks");
            // A missing or empty list, a non-compound first entry, or a first entry with no
            // compound "nbt" all return null without logging; the last case is the normal result
            // for a block with no block entity.
            if (!(blocks instanceof List) || ((List<?>) blocks).isEmpty()) return null;
            Object first = ((List<?>) blocks).get(0);
            if (!(first instanceof Map)) return null;
            // the NBT compound that was saved, without the block position.
            Object nbt = ((Map<?, ?>) first).get("nbt");
            if (!(nbt instanceof Map)) return null;

            // store the data version; without one, the server's current
            // version is used.
            Map<String, Object> tag = new LinkedHashMap<>((Map<String, Object>) nbt);
            Object version = root.get("DataVersion");
            // A non-Integer or missing root DataVersion falls back to the server's version. For
            // example, DataVersion 3700 is stored as BuildPasteDataVersion 3700.
            tag.put(DATA_VERSION_KEY, version instanceof Integer ? version
                    : currentDataVersion());
            return Snbt.write(tag);
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.WARNING,
                    "[BuildPaste] Could not read the block entity at " + describe(b), e);
            return null;
        }
    }

    /**
     * Sets the block entity data of the listed positions. The blocks must
     * already be placed. Returns how many op-only entries were skipped
     * because the caller is not trusted.
     */
    public static int apply(World world, List<Pending> pending, boolean trusted) {
        // Read once so that upgrading and both write paths all use the same target version.
        int current = currentDataVersion();
        int declined = 0;
        List<Entry> entries = new ArrayList<>();
        for (Pending p : pending) {
            if (p.snbt == null || p.snbt.isEmpty()
                    || p.snbt.equalsIgnoreCase("null")) continue;
            Map<String, Object> tag;
            try {
                // A parse failure is logged and skipped, and it is not counted in the returned
                // number.
                tag = Snbt.parseCompound(p.snbt);
            } catch (IllegalArgumentException e) {
                Bukkit.getLogger().warning("[BuildPaste] Skipped unreadable block data at "
                        + p.x + ", " + p.y + ", " + p.z + ": " + e.getMessage());
                continue;
            }

            // The marker is removed so that it never reaches the server. Any Number is accepted; a
            // missing or non-numeric value counts as current, which means no upgrade.
            Object version = tag.remove(DATA_VERSION_KEY);
            int v = version instanceof Number ? ((Number) version).intValue()
                    : current;
            // drop the stored coordinates; the structure supplies the position.
            tag.remove("x");
            tag.remove("y");
            tag.remove("z");

            // an entry without id takes the id of the block at that position.
            String blockId = BlockEntityIds.forBlock(
                    world.getBlockAt(p.x, p.y, p.z).getType().getKey().getKey());
            // A String id already in the tag is kept even if it differs from the placed block's
            // id.
            if (!(tag.get("id") instanceof String) && blockId != null) {
                tag.put("id", blockId);
            }

            // Both the placed block's id and the tag's id are checked, so an op-only id on either
            // side declines the entry. contains(null) is simply false.
            if (!trusted && (OP_ONLY_IDS.contains(blockId)
                    || OP_ONLY_IDS.contains(tag.get("id")))) {
                declined++;
                continue;
            }
            // Capping means a tag from a newer version than the server is not upgraded and is
            // loaded as current. For example, v=4000 with current=3700 stores 3700.
            entries.add(new Entry(p, tag, Math.min(v, current)));
        }

        // upgrade older versions in one call per version.
        upgradeOld(entries, current);

        // untrusted callers may not enable op features.
        if (!trusted) {
            // Runs after upgradeOld, so it acts on the final tags that get loaded. It removes the
            // top-level key only.
            for (Entry e : entries) e.tag.remove(OP_FLAG);
        }

        // The declined count is still returned when nothing is left to write.
        if (entries.isEmpty()) return declined;
        if (Compat.canCopyBlockStates()) applyByCopy(world, entries, current);
        else applyByStructure(world, entries, current);
        return declined;
    }

    /**
     * Upgrades old stores to the current format. Entries the fixer could
     * not upgrade are dropped.
     */
    private static void upgradeOld(List<Entry> entries, int current) {
        // Insertion order keeps the batches in first-seen version order. Entries already at
        // current are never grouped or touched.
        Map<Integer, List<Entry>> byVersion = new LinkedHashMap<>();
        for (Entry e : entries) {
            if (e.version < current) {
                byVersion.computeIfAbsent(e.version, k -> new ArrayList<>()).add(e);
            }
        }
        for (Map.Entry<Integer, List<Entry>> batch : byVersion.entrySet()) {
            List<Entry> group = batch.getValue();
            List<Map<String, Object>> result = null;
            try {
                List<Map<String, Object>> tags = new ArrayList<>();
                for (Entry e : group) tags.add(e.tag);
                // The result is read by index, so result.get(i) must belong to group.get(i).
                result = BlockDataUpgrade.runDataFixer(tags, batch.getKey());
            } catch (IOException | RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING,
                        "[BuildPaste] Could not upgrade the block data of "
                                + group.size() + " blocks from data version "
                                + batch.getKey(), e);
            }
            for (int i = 0; i < group.size(); i++) {
                Entry e = group.get(i);
                // If the fixer threw, result is null and the whole batch is dropped; a null
                // element drops only that entry.
                Map<String, Object> updated = result == null ? null : result.get(i);
                if (updated == null) {
                    // Entry has no equals override, so this removes that exact object. Iteration
                    // is over group, so changing entries here is fine.
                    entries.remove(e);
                    continue;
                }
                // The fixed tags are stripped of coordinates just as apply strips them, so the
                // structure position decides placement.
                updated.remove("x");
                updated.remove("y");
                updated.remove("z");
                e.tag = updated;
                e.version = current;
            }
        }
    }

    /**
     * Loads all compounds through one structure and copies the resulting
     * states onto the placed blocks.
     */
    @SuppressWarnings("unchecked")
    private static void applyByCopy(World world, List<Entry> entries,
            int dataVersion) {
        List<Object> palette = new ArrayList<>();
        Map<String, Integer> paletteIndex = new HashMap<>();
        List<Object> blocks = new ArrayList<>();

        for (int i = 0; i < entries.size(); i++) {
            Pending p = entries.get(i).pending;
            // use the current state of the placed block as palette entry.
            String stateString = world.getBlockAt(p.x, p.y, p.z).getBlockData().getAsString();

            Map<String, Object> block = new LinkedHashMap<>();
            // Entry i sits at (i,0,0) in an entries.size() x 1 x 1 structure, which lets the x
            // coordinate of each loaded state identify its entry.
            block.put("pos", new ArrayList<>(Arrays.asList(i, 0, 0)));
            // Identical state strings share one palette index.
            block.put("state", paletteIndexOf(stateString, palette, paletteIndex));
            block.put("nbt", entries.get(i).tag);
            blocks.add(block);
        }

        List<BlockState> loaded;
        try {
            // the entries are already at this data version.
            Structure structure = Bukkit.getStructureManager().loadStructure(
                    new ByteArrayInputStream(NbtIo.writeCompressed(
                            structureRoot(dataVersion, entries.size(), 1, 1,
                                    palette, blocks))));
            // With no palette, loaded is empty and nothing is applied.
            loaded = structure.getPalettes().isEmpty() ? new ArrayList<>()
                    : structure.getPalettes().get(0).getBlocks();
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.WARNING,
                    "[BuildPaste] Could not read the data of " + entries.size()
                            + " block entities", e);
            // If loading fails, no entry gets its data, and the failure is only logged.
            return;
        }

        for (BlockState copy : loaded) {
            // the x coordinate of a loaded state is its entry index.
            int index = copy.getX();
            // A state whose x falls outside the entry range is skipped rather than indexed.
            if (index < 0 || index >= entries.size()) continue;
            Pending p = entries.get(index).pending;
            try {
                // update(true, false) forces the state onto the block without physics. A failure
                // is logged for that position only, and the loop continues.
                Compat.copyBlockState(copy, new Location(world, p.x, p.y, p.z))
                        .update(true, false);
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING,
                        "[BuildPaste] Could not load the block data at "
                                + p.x + ", " + p.y + ", " + p.z, e);
            }
        }
    }

    /**
     * The fallback path: places one structure per 16-block section. While
     * it is placed, neighbouring blocks without block entities are
     * temporarily replaced by barriers and restored afterwards.
     */
    private static void applyByStructure(World world, List<Entry> entries,
            int dataVersion) {
        // Holds every pending position across all sections, so no section ever turns another
        // pending block into a barrier, even one in a different section.
        Set<Long> coords = new HashSet<>();
        Map<String, List<Entry>> chunks = new LinkedHashMap<>();
        for (Entry e : entries) {
            Pending p = e.pending;
            coords.add(positionKey(p.x, p.y, p.z));
            // An arithmetic shift floors negative values, so each key is one 16-block cube. For
            // example, x=-1 gives -1 and x=15 gives 0.
            chunks.computeIfAbsent((p.x >> 4) + ":" + (p.y >> 4) + ":" + (p.z >> 4),
                    k -> new ArrayList<>()).add(e);
        }
        for (List<Entry> chunk : chunks.values()) {
            try {
                // A failure is logged per section, and the remaining sections are still placed.
                placeShielded(world, chunk, dataVersion, coords);
            } catch (IOException | RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING,
                        "[BuildPaste] Could not apply the data of "
                                + chunk.size() + " block entities", e);
            }
        }
    }

    /**
     * The six face-adjacent offsets checked around each target.
     */
    private static final int[][] NEIGHBOURS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private static void placeShielded(World world, List<Entry> entries,
            int dataVersion, Set<Long> pendingCoords) throws IOException {
        // This is the bounding box of one section's entries, so it spans at most 16 blocks per
        // axis.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Entry entry : entries) {
            Pending p = entry.pending;
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            minZ = Math.min(minZ, p.z);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
            maxZ = Math.max(maxZ, p.z);
        }

        List<Object> palette = new ArrayList<>();
        Map<String, Integer> paletteIndex = new HashMap<>();
        List<Object> blocks = new ArrayList<>();
        // Records each target's block data before placement; the finally block writes it back
        // without physics.
        Map<Block, BlockData> saved = new LinkedHashMap<>();
        for (Entry entry : entries) {
            Pending p = entry.pending;
            Block block = world.getBlockAt(p.x, p.y, p.z);
            BlockData data = block.getBlockData();
            saved.put(block, data);

            Map<String, Object> nbtBlock = new LinkedHashMap<>();
            // Positions are relative to the box's minimum corner, which is where the structure is
            // placed.
            nbtBlock.put("pos", new ArrayList<>(Arrays.asList(
                    p.x - minX, p.y - minY, p.z - minZ)));
            nbtBlock.put("state", paletteIndexOf(data.getAsString(), palette, paletteIndex));
            nbtBlock.put("nbt", entry.tag);
            blocks.add(nbtBlock);
        }
        Structure structure = Bukkit.getStructureManager().loadStructure(
                new ByteArrayInputStream(NbtIo.writeCompressed(structureRoot(
                        dataVersion, maxX - minX + 1, maxY - minY + 1,
                        maxZ - minZ + 1, palette, blocks))));

        Map<Block, BlockData> shielded = new LinkedHashMap<>();
        BlockData barrier = Material.BARRIER.createBlockData();
        for (Entry entry : entries) {
            Pending p = entry.pending;
            for (int[] d : NEIGHBOURS) {
                int nx = p.x + d[0];
                int ny = p.y + d[1];
                int nz = p.z + d[2];
                // Neighbours are skipped if they are outside the world height, are pending
                // targets, are in unloaded chunks, or are already recorded.
                if (ny < world.getMinHeight() || ny >= world.getMaxHeight()) continue;
                if (pendingCoords.contains(positionKey(nx, ny, nz))) continue;
                if (!world.isChunkLoaded(nx >> 4, nz >> 4)) continue;
                Block block = world.getBlockAt(nx, ny, nz);
                // The map is shared across this section's entries, so a block next to two targets
                // is recorded once, with its original data.
                if (shielded.containsKey(block)) continue;
                BlockData data = block.getBlockData();
                // Air and blocks that map to a block entity id are left unchanged.
                if (data.getMaterial().isAir()
                        || BlockEntityIds.forBlock(data.getMaterial().getKey().getKey()) != null) {
                    continue;
                }
                shielded.put(block, data);
            }
        }

        try {
            // Barriers are set without physics before placing.
            for (Block block : shielded.keySet()) block.setBlockData(barrier, false);
            // The structure is placed at the minimum corner with entities excluded, no rotation or
            // mirror, palette 0 and integrity 1.0, so every listed block is placed.
            structure.place(new Location(world, minX, minY, minZ), false,
                    StructureRotation.NONE, Mirror.NONE, 0, 1.0f, new Random());
        } finally {
            for (Map.Entry<Block, BlockData> e : saved.entrySet()) {
                e.getKey().setBlockData(e.getValue(), false);
            }
            for (Map.Entry<Block, BlockData> e : shielded.entrySet()) {
                e.getKey().setBlockData(e.getValue(), false);
            }
        }
    }

    /**
     * Returns the existing index for a known state. Otherwise it appends a palette entry; for
     * example, two chests with the same state both get 0 and the palette holds one entry.
     */
    private static int paletteIndexOf(String blockState, List<Object> palette,
            Map<String, Integer> paletteIndex) {
        Integer index = paletteIndex.get(blockState);
        if (index == null) {
            index = palette.size();
            palette.add(paletteEntry(blockState));
            paletteIndex.put(blockState, index);
        }
        return index;
    }

    /**
     * Builds the root compound that loadStructure reads. Every block pos must lie within size, and
     * the entities list is always empty.
     */
    private static Map<String, Object> structureRoot(int dataVersion, int sizeX,
            int sizeY, int sizeZ, List<Object> palette, List<Object> blocks) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("DataVersion", dataVersion);
        root.put("size", new ArrayList<>(Arrays.asList(sizeX, sizeY, sizeZ)));
        root.put("palette", palette);
        root.put("blocks", blocks);
        root.put("entities", new ArrayList<>());
        return root;
    }

    /**
     * Builds a palette entry from a block-state string, with both the
     * Name/Properties and the id/properties keys.
     */
    private static Map<String, Object> paletteEntry(String blockState) {
        Map<String, Object> entry = new LinkedHashMap<>();
        // For example, "minecraft:chest[facing=north,type=single]" gives the name
        // "minecraft:chest" and the properties facing=north and type=single.
        int bracket = blockState.indexOf('[');
        String name = bracket < 0 ? blockState : blockState.substring(0, bracket);
        entry.put("Name", name);
        entry.put("id", name);
        // Without a trailing ']', only the name is stored. Pairs with no '=' or a leading '=' are
        // skipped.
        if (bracket >= 0 && blockState.endsWith("]")) {
            Map<String, Object> props = new LinkedHashMap<>();
            for (String pair : blockState.substring(bracket + 1, blockState.length() - 1).split(",")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    props.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
            if (!props.isEmpty()) {
                entry.put("Properties", props);
                entry.put("properties", new LinkedHashMap<>(props));
            }
        }
        return entry;
    }

    /** 26-bit X/Z and 12-bit Y, as Minecraft's packed block position. */
    private static long positionKey(int x, int y, int z) {
        // Masking keeps negative values in range: y=-64 becomes 4032 and x=-1 becomes 0x3FFFFFF.
        // Values differing by a multiple of 2^26 in x or z, or of 4096 in y, share a key.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (y & 0xFFF);
    }

    private static int currentDataVersion() {
        // The server's own data version, used as the target version for upgrades and structures.
        return Bukkit.getUnsafe().getDataVersion();
    }

    private static String describe(Block b) {
        // Used only in capture's warning message.
        return b.getX() + ", " + b.getY() + ", " + b.getZ();
    }
}
