/*
 * Checks BlockEntityIds.forBlock, which maps a block name to the block entity ID its data uses.
 * The name may come with or without the minecraft: namespace and a [state] suffix; blocks without
 * a block entity, and null, give null.
 */
package de.peldenix.buildpaste.nbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class BlockEntityIdsTest {

    @Test
    void blocksMapToTheirTileEntityIds() {
        assertEquals("minecraft:chest", BlockEntityIds.forBlock("minecraft:chest"));
        // Some IDs differ from the block name: spawner maps to mob_spawner.
        assertEquals("minecraft:mob_spawner", BlockEntityIds.forBlock("spawner"));
        // Chain command blocks share command_block, and the state suffix is ignored.
        assertEquals("minecraft:command_block", BlockEntityIds.forBlock("minecraft:chain_command_block[conditional=false]"));
        assertEquals("minecraft:sign", BlockEntityIds.forBlock("sign"));
        // Wall signs of any wood map to sign, while hanging ones map to hanging_sign.
        assertEquals("minecraft:sign", BlockEntityIds.forBlock("minecraft:oak_wall_sign[facing=north]"));
        assertEquals("minecraft:hanging_sign", BlockEntityIds.forBlock("minecraft:birch_wall_hanging_sign"));
        assertEquals("minecraft:banner", BlockEntityIds.forBlock("red_wall_banner"));
        assertEquals("minecraft:shulker_box", BlockEntityIds.forBlock("shulker_box"));
        // Wall skulls and player heads share skull.
        assertEquals("minecraft:skull", BlockEntityIds.forBlock("wither_skeleton_wall_skull"));
        assertEquals("minecraft:skull", BlockEntityIds.forBlock("player_head"));
        assertEquals("minecraft:shelf", BlockEntityIds.forBlock("oak_shelf"));
        assertEquals("minecraft:copper_golem_statue", BlockEntityIds.forBlock("weathered_copper_golem_statue"));
        // The copper chest maps to chest.
        assertEquals("minecraft:chest", BlockEntityIds.forBlock("oxidized_copper_chest"));
        // piston_head has no entry and maps to null.
        assertNull(BlockEntityIds.forBlock("piston_head"));
        assertNull(BlockEntityIds.forBlock("minecraft:stone"));
        assertNull(BlockEntityIds.forBlock(null));
    }
}
