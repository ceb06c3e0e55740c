package de.peldenix.buildpaste.nbt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import net.kyori.adventure.nbt.TagStringIO;

/**
 * SNBT text, as in commands, to and from the plain Java values of NbtIo.
 */
public final class Snbt {

    private Snbt() {
    }

    /** Parses an SNBT compound. Throws IllegalArgumentException for anything else. */
    public static Map<String, Object> parseCompound(String snbt) {
        try {
            return NbtIo.fromCompound(TagStringIO.get().asCompound(snbt.trim()));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Not an SNBT compound: " + e.getMessage(), e);
        }
    }

    /** Writes a compound as SNBT. Throws IllegalArgumentException for values without an NBT type. */
    public static String write(Map<String, Object> tag) {
        try {
            return TagStringIO.get().asString(NbtIo.toCompound(tag));
        } catch (IOException e) {
            // Writing to a string does not fail.
            throw new UncheckedIOException(e);
        }
    }
}
