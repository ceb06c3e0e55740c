/*
 * Turns a block id, with or without the minecraft namespace and with any block-state brackets,
 * into the namespaced id of its tile entity. The exact-name table is checked first, and the suffix
 * rules are tried only if that lookup misses. Null means no tile entity id is known.
 */
package de.peldenix.buildpaste.nbt;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps block ids to the ids of the tile entities they carry, used to restore a missing "id"
 * of saved tile entity data.
 */
final class BlockEntityIds {

    /**
     * Keys and values are unprefixed names. The table is filled once in the static initializer and
     * is only read after that.
     */
    private static final Map<String, String> SPECIAL = new HashMap<>();

    static {
        // Blocks whose tile entity id matches the block id
        final String[] sameName = {"barrel", "beacon", "beehive", "bell", "blast_furnace",
                "brewing_stand", "calibrated_sculk_sensor", "campfire", "chest",
                "chiseled_bookshelf", "command_block", "comparator", "conduit", "crafter",
                "creaking_heart", "daylight_detector", "decorated_pot", "dispenser", "dropper",
                "enchanting_table", "end_gateway", "end_portal", "ender_chest", "furnace", "hopper",
                "jigsaw", "jukebox", "lectern", "potent_sulfur", "sculk_catalyst", "sculk_sensor",
                "sculk_shrieker", "smoker", "structure_block", "test_block", "test_instance_block",
                "trapped_chest", "trial_spawner", "vault"};
        for (String name : sameName) {
            SPECIAL.put(name, name);
        }

        SPECIAL.put("bee_nest", "beehive");
        SPECIAL.put("chain_command_block", "command_block");
        SPECIAL.put("repeating_command_block", "command_block");
        SPECIAL.put("soul_campfire", "campfire");
        SPECIAL.put("spawner", "mob_spawner");
        SPECIAL.put("moving_piston", "piston");
        SPECIAL.put("suspicious_sand", "brushable_block");
        SPECIAL.put("suspicious_gravel", "brushable_block");
        SPECIAL.put("sign", "sign");
        SPECIAL.put("wall_sign", "sign");
    }

    private BlockEntityIds() {
        // Utility class
    }

    /**
     * Gets the tile entity id for the block, or null if none is known.
     */
    static String forBlock(final String block) {
        if (block == null) {
            return null;
        }
        // For minecraft:oak_sign[rotation=4], these steps leave oak_sign. No exact entry holds
        // that name, so the suffix rule returns sign and the result is minecraft:sign.
        String name = block.startsWith("minecraft:") ? block.substring("minecraft:".length()) : block;
        final int bracket = name.indexOf('[');
        if (bracket >= 0) {
            name = name.substring(0, bracket);
        }
        // Exact names take priority over suffixes, so entries such as wall_sign resolve here
        // before any suffix rule runs.
        String id = SPECIAL.get(name);
        if (id == null) {
            id = bySuffix(name);
        }
        return id == null ? null : "minecraft:" + id;
    }

    private static String bySuffix(final String name) {
        // This check must come before _sign, because every name ending in _hanging_sign also ends
        // in _sign.
        if (name.endsWith("_hanging_sign")) {
            return "hanging_sign";
        }
        if (name.endsWith("_sign")) {
            return "sign";
        }
        if (name.endsWith("_banner")) {
            return "banner";
        }
        // There is no leading underscore, so the plain shulker_box matches as well as the coloured
        // ones.
        if (name.endsWith("shulker_box")) {
            return "shulker_box";
        }
        if ((name.endsWith("_head") || name.endsWith("_skull")) && !name.equals("piston_head")) {
            return "skull";
        }
        if (name.endsWith("_shelf")) {
            return "shelf";
        }
        if (name.endsWith("copper_golem_statue")) {
            return "copper_golem_statue";
        }
        if (name.endsWith("copper_chest")) {
            return "chest";
        }
        // A null here makes forBlock return null instead of a prefixed id.
        return null;
    }

}
