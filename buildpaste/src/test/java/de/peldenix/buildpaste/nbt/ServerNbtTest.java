/*
 * Runs BlockEntityNbt against a world of a test server. apply writes pending block entity data to
 * blocks and returns how many entries it declined; capture reads a block's data back as SNBT. The
 * test applies command-block data and op-only flags with the last argument false, then with true,
 * and checks what reached the world each time.
 */
package de.peldenix.buildpaste.nbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.bukkit.StandInServer;

class ServerNbtTest {

    static StandInServer server;
    static World world;

    @BeforeAll
    static void start() {
        server = StandInServer.start(ServerNbtTest.class.getClassLoader());
        world = server.world("world");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static Map<String, Object> tile(int x) {
        String snbt = BlockEntityNbt.capture(world.getBlockAt(x, 64, 1));
        // capture can give null; the empty map lets get return null for any key.
        return snbt == null ? Map.of() : Snbt.parseCompound(snbt);
    }

    @Test
    void opOnlyDataReachesTheWorldOnlyForTrustedPastes() {
        server.run("setblock 1 64 1 minecraft:command_block");
        server.run("setblock 2 64 1 minecraft:chest");
        server.run("setblock 3 64 1 minecraft:chest");
        // With false, the command block's command and the chest claiming to be a command block are
        // both declined, giving 2, while the chest's plain items still go through.
        int declined = BlockEntityNbt.apply(world, List.of(
                new BlockEntityNbt.Pending(1, 64, 1, "{Command:\"op Alex\"}"),
                new BlockEntityNbt.Pending(2, 64, 1, "{Items:[{Slot:0b,id:\"minecraft:stone\",count:3}],allow_op_features:1b}"),
                new BlockEntityNbt.Pending(3, 64, 1, "{id:\"minecraft:command_block\",Command:\"op Alex\"}")), false);
        assertEquals(2, declined);
        assertNull(tile(1).get("Command"));
        assertNull(tile(3).get("Command"));
        Map<String, Object> chest = tile(2);
        assertEquals("minecraft:chest", chest.get("id"));
        assertEquals(1, ((List<?>) chest.get("Items")).size());
        // allow_op_features is stripped from data applied with false.
        assertFalse(chest.containsKey("allow_op_features"));

        // With true, nothing is declined, and both the command and the flag are written.
        assertEquals(0, BlockEntityNbt.apply(world, List.of(
                new BlockEntityNbt.Pending(1, 64, 1, "{Command:\"say hi\",allow_op_features:1b}")), true));
        assertEquals("say hi", tile(1).get("Command"));
        assertEquals((byte) 1, tile(1).get("allow_op_features"));
    }
}
