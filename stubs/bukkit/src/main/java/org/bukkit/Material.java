// Stand-in for the Bukkit API: only what the plugin calls. Flags: b block, i item, o occluding, a air,
// p passable, f fluid; "|" default states, "#" block entity id.
package org.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.bukkit.block.data.BlockData;
import standin.bukkit.SBlockData;

public enum Material {
    AIR("bia"), CAVE_AIR("ba"), VOID_AIR("ba"), WATER("bf|level=0"), LAVA("bf|level=0"),
    STONE("bio"), GRANITE("bio"), DIORITE("bio"), ANDESITE("bio"), COBBLESTONE("bio"), MOSSY_COBBLESTONE("bio"),
    DIRT("bio"), COARSE_DIRT("bio"), GRASS_BLOCK("bio|snowy=false"), PODZOL("bio|snowy=false"), SAND("bio"),
    RED_SAND("bio"), GRAVEL("bio"), CLAY("bio"), BEDROCK("bio"), OBSIDIAN("bio"), SANDSTONE("bio"), SMOOTH_STONE("bio"),
    OAK_PLANKS("bio"), SPRUCE_PLANKS("bio"), BIRCH_PLANKS("bio"), JUNGLE_PLANKS("bio"), ACACIA_PLANKS("bio"),
    DARK_OAK_PLANKS("bio"), OAK_LOG("bio|axis=y"), SPRUCE_LOG("bio|axis=y"), BIRCH_LOG("bio|axis=y"),
    STRIPPED_OAK_LOG("bio|axis=y"), OAK_LEAVES("bi|distance=7,persistent=false,waterlogged=false"),
    GLASS("bi"), WHITE_STAINED_GLASS("bi"), LIME_STAINED_GLASS("bi"),
    GLASS_PANE("bi|east=false,north=false,south=false,waterlogged=false,west=false"),
    WHITE_WOOL("bio"), RED_WOOL("bio"), BLUE_WOOL("bio"), WHITE_CONCRETE("bio"), GRAY_CONCRETE("bio"),
    BLACK_CONCRETE("bio"), TERRACOTTA("bio"), BRICKS("bio"), STONE_BRICKS("bio"), GLOWSTONE("bio"),
    BOOKSHELF("bio"), CRAFTING_TABLE("bio"), IRON_BLOCK("bio"), GOLD_BLOCK("bio"), DIAMOND_BLOCK("bio"),
    SNOW_BLOCK("bio"), ICE("bi"), SNOW("bi|layers=1"), FARMLAND("bi|moisture=0"),
    OAK_STAIRS("bi|facing=north,half=bottom,shape=straight,waterlogged=false"),
    COBBLESTONE_STAIRS("bi|facing=north,half=bottom,shape=straight,waterlogged=false"),
    STONE_BRICK_STAIRS("bi|facing=north,half=bottom,shape=straight,waterlogged=false"),
    OAK_SLAB("bi|type=bottom,waterlogged=false"), STONE_SLAB("bi|type=bottom,waterlogged=false"),
    OAK_FENCE("bi|east=false,north=false,south=false,waterlogged=false,west=false"),
    OAK_FENCE_GATE("bi|facing=north,in_wall=false,open=false,powered=false"),
    COBBLESTONE_WALL("bi|east=none,north=none,south=none,up=true,waterlogged=false,west=none"),
    OAK_DOOR("bi|facing=north,half=lower,hinge=left,open=false,powered=false"),
    OAK_TRAPDOOR("bi|facing=north,half=bottom,open=false,powered=false,waterlogged=false"),
    LADDER("bi|facing=north,waterlogged=false"), TORCH("bip"), WALL_TORCH("bp|facing=north"),
    LANTERN("bi|hanging=false,waterlogged=false"), LEVER("bip|face=wall,facing=north,powered=false"),
    CHEST("bi|facing=north,type=single,waterlogged=false#chest"),
    TRAPPED_CHEST("bi|facing=north,type=single,waterlogged=false#trapped_chest"),
    BARREL("bio|facing=north,open=false#barrel"), FURNACE("bio|facing=north,lit=false#furnace"),
    HOPPER("bi|enabled=true,facing=down#hopper"), OAK_SIGN("bip|rotation=0,waterlogged=false#sign"),
    OAK_WALL_SIGN("bp|facing=north,waterlogged=false#sign"), SPAWNER("bi#mob_spawner"),
    COMMAND_BLOCK("bio|conditional=false,facing=north#command_block"), OBSERVER("bio|facing=south,powered=false"),
    PISTON("bi|extended=false,facing=north"), REDSTONE_LAMP("bio|lit=false"),
    REDSTONE_WIRE("bp|east=none,north=none,power=0,south=none,west=none"), BARRIER("bi|waterlogged=false"),
    SHORT_GRASS("bip"), POPPY("bip"), DANDELION("bip"), OAK_SAPLING("bip|stage=0"), WHEAT("bip|age=0"),
    PAPER("i"), STICK("i"), BLAZE_ROD("i"), DIAMOND("i"), IRON_INGOT("i"), GOLD_INGOT("i"), COAL("i"), APPLE("i"),
    BREAD("i"), WHEAT_SEEDS("i"), REDSTONE("i"), SNOWBALL("i"), BOOK("i"), COMPASS("i"), ENDER_PEARL("i"),
    DIAMOND_SWORD("i"), DIAMOND_PICKAXE("i"), FLINT_AND_STEEL("i"), WATER_BUCKET("i"), LAVA_BUCKET("i");

    private final String flags;
    private final Map<String, String> defaults = new TreeMap<>();
    private final String tileId;

    Material(String spec) {
        int hash = spec.indexOf('#');
        tileId = hash < 0 ? null : "minecraft:" + spec.substring(hash + 1);
        String s = hash < 0 ? spec : spec.substring(0, hash);
        int bar = s.indexOf('|');
        flags = bar < 0 ? s : s.substring(0, bar);
        if (bar >= 0) {
            for (String kv : s.substring(bar + 1).split(",")) defaults.put(kv.split("=")[0], kv.split("=")[1]);
        }
    }

    public boolean isBlock() { return flags.contains("b"); }
    public boolean isItem() { return flags.contains("i"); }
    public boolean isAir() { return flags.contains("a"); }
    public boolean isOccluding() { return flags.contains("o"); }
    /**
     * Fixed false; Bukkit returns true for its LEGACY_ constants, which this stub lacks.
     */
    public boolean isLegacy() { return false; }
    /**
     * Only swords, pickaxes and buckets get 1; Bukkit gives 16 for SNOWBALL, ENDER_PEARL and
     * OAK_SIGN and 1 for FLINT_AND_STEEL, all of which get 64 here.
     */
    public int getMaxStackSize() { return name().contains("SWORD") || name().contains("PICKAXE") || name().endsWith("BUCKET") ? 1 : 64; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** Stand-in only: passable (ray traces that ignore passable blocks go through), fluid, the default states, the block entity id. */
    public boolean isPassable() { return flags.matches(".*[apf].*"); }
    public boolean isFluid() { return flags.contains("f"); }
    public Map<String, String> defaultStates() { return defaults; }
    public String blockEntityId() { return tileId; }

    public BlockData createBlockData() {
        return SBlockData.of(this, new TreeMap<>(defaults));
    }

    /** Takes "[k=v,...]", optionally after this material's name. */
    public BlockData createBlockData(String data) {
        if (data == null) return createBlockData();
        String s = data.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        if (!name.isEmpty() && matchMaterial(name) != this) throw new IllegalArgumentException("Could not parse data: " + data);
        TreeMap<String, String> states = new TreeMap<>(defaults);
        if (open < 0) {
            if (name.isEmpty()) throw new IllegalArgumentException("Could not parse data: " + data);
            return SBlockData.of(this, states);
        }
        if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + data);
        String inner = s.substring(open + 1, s.length() - 1).trim();
        for (String kv : inner.isEmpty() ? new String[0] : inner.split(",", -1)) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? "" : kv.substring(0, eq).trim(), v = eq < 0 ? "" : kv.substring(eq + 1).trim();
            if (k.isEmpty() || v.isEmpty() || !k.matches("[a-z0-9_]+") || !v.matches("[a-z0-9_]+")) {
                throw new IllegalArgumentException("Could not parse data: " + data);
            }
            String def = defaults.get(k);
            if (def == null) throw new IllegalArgumentException("Block " + getKey() + " has no property " + k);
            if (def != null && !validValue(k, def, v)) throw new IllegalArgumentException("Invalid value " + v + " for " + k);
            states.put(k, v);
        }
        return SBlockData.of(this, states);
    }

    /**
     * Checks only booleans, digit strings and facing, with no ranges or block-specific values, so
     * level=99 or facing=up on a chest pass here, though Bukkit rejects them.
     */
    private static boolean validValue(String key, String def, String v) {
        if (def.equals("true") || def.equals("false")) return v.equals("true") || v.equals("false");
        if (def.matches("\\d+")) return v.matches("\\d+");
        if (key.equals("facing")) return v.matches("north|south|east|west|up|down");
        return true;
    }

    public static Material matchMaterial(String name) {
        // A null name gives null here; Bukkit throws IllegalArgumentException for a null name.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
