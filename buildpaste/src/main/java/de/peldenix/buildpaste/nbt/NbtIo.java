/*
 * Converts gzip-compressed binary NBT to nested Java values and back using the Adventure NBT
 * library. readCompressed parses the bytes into a CompoundBinaryTag, and fromCompound and fromTag
 * walk it recursively into maps, lists and boxed values. writeCompressed runs the reverse walk
 * through toCompound and toTag before gzip-encoding. Each tag type handled maps to one Java type
 * and back, so the two walks mirror each other.
 */
package de.peldenix.buildpaste.nbt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.DoubleBinaryTag;
import net.kyori.adventure.nbt.FloatBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Gzip binary NBT, the form of structure files, to and from plain Java values: a compound is a
 * LinkedHashMap, a list an ArrayList, and numbers, strings and arrays their boxed Java types.
 */
public final class NbtIo {

    private NbtIo() {
    }

    /** Reads a gzip NBT file with a compound root. */
    public static Map<String, Object> readCompressed(byte[] bytes) throws IOException {
        // The data comes from the server itself, so no size limit is set.
        CompoundBinaryTag root = BinaryTagIO.unlimitedReader()
                .read(new ByteArrayInputStream(bytes), BinaryTagIO.Compression.GZIP);
        // The root's name is not kept; only its entries are returned.
        return fromCompound(root);
    }

    /** Writes a compound as a gzip NBT file with an empty root name. */
    public static byte[] writeCompressed(Map<String, Object> root) throws IOException {
        // Bytes are gathered in memory and returned whole once the gzip stream is written.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryTagIO.writer().write(toCompound(root), out, BinaryTagIO.Compression.GZIP);
        return out.toByteArray();
    }

    /**
     * Package-private so Snbt can reuse the same tag-to-value mapping.
     */
    static Map<String, Object> fromCompound(CompoundBinaryTag tag) {
        // LinkedHashMap keeps the keys in the order the tag yields them, so a later toCompound
        // writes them back in that order.
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : tag.keySet()) {
            map.put(key, fromTag(tag.get(key)));
        }
        return map;
    }

    /**
     * Recurses into compounds and list elements, so nesting depth follows the data.
     */
    private static Object fromTag(BinaryTag tag) {
        if (tag instanceof CompoundBinaryTag) return fromCompound((CompoundBinaryTag) tag);
        if (tag instanceof ListBinaryTag) {
            List<Object> list = new ArrayList<>();
            for (BinaryTag element : (ListBinaryTag) tag) {
                list.add(fromTag(element));
            }
            return list;
        }
        // Each numeric value() is autoboxed to its wrapper, which toTag maps back to the same tag
        // type.
        if (tag instanceof ByteBinaryTag) return ((ByteBinaryTag) tag).value();
        if (tag instanceof ShortBinaryTag) return ((ShortBinaryTag) tag).value();
        if (tag instanceof IntBinaryTag) return ((IntBinaryTag) tag).value();
        if (tag instanceof LongBinaryTag) return ((LongBinaryTag) tag).value();
        if (tag instanceof FloatBinaryTag) return ((FloatBinaryTag) tag).value();
        if (tag instanceof DoubleBinaryTag) return ((DoubleBinaryTag) tag).value();
        if (tag instanceof StringBinaryTag) return ((StringBinaryTag) tag).value();
        if (tag instanceof ByteArrayBinaryTag) return ((ByteArrayBinaryTag) tag).value();
        if (tag instanceof IntArrayBinaryTag) return ((IntArrayBinaryTag) tag).value();
        if (tag instanceof LongArrayBinaryTag) return ((LongArrayBinaryTag) tag).value();
        // A tag type not matched above throws rather than being dropped silently.
        throw new IllegalArgumentException("Unknown NBT tag type " + tag.type());
    }

    /** Throws IllegalArgumentException for values that have no NBT type and for mixed lists. */
    static CompoundBinaryTag toCompound(Map<?, ?> map) {
        CompoundBinaryTag.Builder builder = CompoundBinaryTag.builder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys pass through String.valueOf, so a non-String key is written as its text and a
            // null key as "null".
            builder.put(String.valueOf(entry.getKey()), toTag(entry.getValue()));
        }
        return builder.build();
    }

    private static BinaryTag toTag(Object value) {
        // Maps and lists are checked first and recurse. Scalars are matched by exact wrapper
        // class, so an Integer 5 becomes an int tag and a Long 5L a long tag, while a Character or
        // BigInteger falls through to the exception.
        if (value instanceof Map) return toCompound((Map<?, ?>) value);
        if (value instanceof List) {
            List<BinaryTag> tags = new ArrayList<>();
            for (Object element : (List<?>) value) {
                tags.add(toTag(element));
            }
            // ListBinaryTag.from throws for elements of different types.
            return ListBinaryTag.from(tags);
        }
        if (value instanceof Byte) return ByteBinaryTag.byteBinaryTag((Byte) value);
        if (value instanceof Short) return ShortBinaryTag.shortBinaryTag((Short) value);
        if (value instanceof Integer) return IntBinaryTag.intBinaryTag((Integer) value);
        if (value instanceof Long) return LongBinaryTag.longBinaryTag((Long) value);
        if (value instanceof Float) return FloatBinaryTag.floatBinaryTag((Float) value);
        if (value instanceof Double) return DoubleBinaryTag.doubleBinaryTag((Double) value);
        if (value instanceof String) return StringBinaryTag.stringBinaryTag((String) value);
        // Only primitive arrays match here; a List<Byte> becomes a list of byte tags, not a
        // byte-array tag.
        if (value instanceof byte[]) return ByteArrayBinaryTag.byteArrayBinaryTag((byte[]) value);
        if (value instanceof int[]) return IntArrayBinaryTag.intArrayBinaryTag((int[]) value);
        if (value instanceof long[]) return LongArrayBinaryTag.longArrayBinaryTag((long[]) value);
        // A null value also throws here, so maps passed in must not hold nulls.
        throw new IllegalArgumentException("No NBT type for "
                + (value == null ? "null" : value.getClass().getName()));
    }
}
