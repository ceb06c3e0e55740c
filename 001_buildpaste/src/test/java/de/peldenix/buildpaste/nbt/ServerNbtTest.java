package de.peldenix.buildpaste.nbt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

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
        return snbt == null ? Map.of() : Snbt.parseCompound(snbt);
    }

    @Test
    void opOnlyDataReachesTheWorldOnlyForTrustedPastes() {
        server.run("setblock 1 64 1 minecraft:command_block");
        server.run("setblock 2 64 1 minecraft:chest");
        server.run("setblock 3 64 1 minecraft:chest");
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
        assertFalse(chest.containsKey("allow_op_features"));

        assertEquals(0, BlockEntityNbt.apply(world, List.of(
                new BlockEntityNbt.Pending(1, 64, 1, "{Command:\"say hi\",allow_op_features:1b}")), true));
        assertEquals("say hi", tile(1).get("Command"));
        assertEquals((byte) 1, tile(1).get("allow_op_features"));
    }

    static JsonObject nbt(String... snbt) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < snbt.length; i++) {
            json.addProperty(String.valueOf(i), snbt[i]);
        }
        return json;
    }

    @Test
    void oldUnstampedDataIsGuessedOldAndUpgradedCurrentDataIsLeftAlone() {
        JsonObject old = nbt("{Text1:'{\"text\":\"hi\"}',Text2:'\"\"',Text3:'\"\"',Text4:'\"\"',x:5,y:64,z:5}");
        assertEquals(1, BlockDataUpgrade.upgrade(old, List.of("minecraft:oak_sign")));
        Map<String, Object> sign = Snbt.parseCompound(old.get("0").getAsString());
        assertEquals("minecraft:sign", sign.get("id"));
        assertEquals(4189, sign.get(BlockEntityNbt.DATA_VERSION_KEY));
        assertFalse(sign.containsKey("x"));
        JsonObject items = nbt("{CustomName:{'text':'Box','bold':1b},Items:[{Slot:0b,id:\"minecraft:stone\",Count:1b}]}");
        assertEquals(1, BlockDataUpgrade.upgrade(items, List.of("minecraft:chest")));
        Map<String, Object> chest = Snbt.parseCompound(items.get("0").getAsString());
        assertEquals("{\"text\":\"Box\",\"bold\":true}", chest.get("CustomName"));

        String current = "{CustomName:\"Box\",Items:[{Slot:0b,id:\"minecraft:stone\",count:1}]}";
        String stamped = "{BuildPasteDataVersion:4189,Text1:'\"a\"'}";
        JsonObject now = nbt(current, stamped);
        assertEquals(0, BlockDataUpgrade.upgrade(now, List.of("minecraft:chest", "minecraft:oak_sign")));
        assertEquals(current, now.get("0").getAsString());
        assertEquals(stamped, now.get("1").getAsString());
    }

    @Test
    void modContentIsDroppedAndVanillaContentKept() {
        JsonObject json = nbt("{Items:[{Slot:0b,id:\"minecraft:stone\",count:1},{Slot:1b,id:\"mymod:gear\",count:2},"
                + "{Slot:2b,id:\"minecraft:diamond_sword\",count:1,components:{\"minecraft:enchantments\":"
                + "{\"minecraft:sharpness\":5,\"mymod:zap\":2},\"mymod:energy\":100,\"!mymod:other\":{}}},"
                + "{Slot:3b,id:\"minecraft:shulker_box\",count:1,components:{\"minecraft:container\":"
                + "[{slot:0,item:{id:\"mymod:gear\",count:1}},{slot:1,item:{id:\"minecraft:stone\",count:1}}]}}]}");
        assertEquals(0, BlockDataUpgrade.upgrade(json, List.of("minecraft:chest")));
        List<?> items = (List<?>) Snbt.parseCompound(json.get("0").getAsString()).get("Items");
        assertEquals(3, items.size());
        Map<?, ?> sword = (Map<?, ?>) ((Map<?, ?>) items.get(1)).get("components");
        assertEquals(Map.of("minecraft:sharpness", 5), sword.get("minecraft:enchantments"));
        assertEquals(1, sword.size());
        Map<?, ?> box = (Map<?, ?>) ((Map<?, ?>) items.get(2)).get("components");
        List<?> content = (List<?>) box.get("minecraft:container");
        assertEquals(1, content.size());
        assertTrue(content.get(0).toString().contains("minecraft:stone"));
    }
}
