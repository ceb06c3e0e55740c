/*
 * Round-trips an NBT compound through Snbt.write and Snbt.parseCompound, and checks that every key
 * comes back with an equal value of the same Java class. The sample models NBT tags with
 * LinkedHashMap, lists, boxed numbers, strings and primitive arrays.
 */
package de.peldenix.buildpaste.nbt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NbtTest {

    /** Every value type, with keys and strings that need quoting and escaping. */
    static Map<String, Object> sample() {
        Map<String, Object> item = new LinkedHashMap<>();
        // The item mixes a byte slot, an int count and a component whose JSON text contains quotes
        // and an apostrophe that the writer must escape.
        item.put("Slot", (byte) 3);
        item.put("id", "minecraft:stone");
        item.put("count", 64);
        Map<String, Object> components = new LinkedHashMap<>();
        components.put("minecraft:custom_name", "{\"text\":\"Tom's \\\"box\\\"\"}");
        item.put("components", components);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("z", 1);
        root.put("id", "minecraft:chest");
        root.put("Items", new ArrayList<>(List.of(item)));
        root.put("short", (short) -2);
        root.put("long", 1L << 40);
        root.put("float", 0.1f);
        root.put("double", -0.1);
        // The key contains a space and must be quoted; the value holds a newline, a non-ASCII
        // letter, both quote kinds and a backslash.
        root.put("text with space", "line\nä ' \" \\");
        root.put("empty", "");
        root.put("bytes", new byte[] {1, -1});
        root.put("ints", new int[] {7, -7});
        root.put("longs", new long[] {1L << 50});
        root.put("lines", new ArrayList<>(List.of("a", "b")));
        // A list of lists, then an empty list whose element type cannot be told from its contents.
        root.put("nested", new ArrayList<>(List.of(new ArrayList<>(List.of(1)), new ArrayList<>(List.of(2)))));
        root.put("none", new ArrayList<>());
        return root;
    }

    static void assertSameNbt(Map<String, Object> expected, Map<String, Object> actual) {
        for (String key : expected.keySet()) {
            Object e = expected.get(key);
            Object a = actual.get(key);
            // Arrays are compared by contents; other values are also compared by class, so a short
            // that comes back as an int fails.
            if (e instanceof byte[]) {
                assertArrayEquals((byte[]) e, (byte[]) a, key);
            } else if (e instanceof int[]) {
                assertArrayEquals((int[]) e, (int[]) a, key);
            } else if (e instanceof long[]) {
                assertArrayEquals((long[]) e, (long[]) a, key);
            } else {
                assertEquals(e, a, key);
                assertEquals(e.getClass(), a.getClass(), key);
            }
        }
        // The key sets must match, so the parser may add no keys.
        assertEquals(expected.keySet(), actual.keySet());
    }

    @Test
    void snbtRoundTripKeepsValuesAndTypes() {
        Map<String, Object> root = sample();
        assertSameNbt(root, Snbt.parseCompound(Snbt.write(root)));
    }
}
